package com.taldavo.android.member.util;

public class USPhoneNumberFormatter extends PhoneNumberFormatter {

    // Should this phone number formatter permit the "1" prefix, as in 1-800-555-9999
    final boolean INCLUDE_1_PREFIX_IN_EXTERNAL_FORM = false;
    final boolean INCLUDE_1_PREFIX_IN_FORMATTED_FORM = false;

    final int PHONE_NUMBER_LENGTH_WITHOUT_1_PREFIX = 10;

    final String PHONE_NUMBER_MASK = "(###)-###-####";

    @Override
    public boolean isValidPhoneNumber(final String digits,
            final boolean partial) {
        boolean bCheckLength;
        boolean retVal = true;

        // The input is rejected here before any normalization, so characters outside digits and
        // formatting never reach the length checks.
        final boolean invalidChars = this
                .constainsNonDigitNonFormattingCharacters(digits);
        if (invalidChars == true) {
            // The String contains invalid characters, we are finished
            retVal = false;
        } else {
            final String phoneNumberStr = this
                    .normalizedRawPhoneNumberForDigits(digits);
            // Lengths are counted after normalization, which drops one leading "1", so
            // "1-555-123-4567" counts as 10 digits. A partial number may have 0 to 10 digits.
            if (partial) {
                // The String must simply be a maximum of the phone number length
                bCheckLength = PHONE_NUMBER_LENGTH_WITHOUT_1_PREFIX < phoneNumberStr
                        .length();
            } else {
                // The String length must be perfect
                bCheckLength = 10 != phoneNumberStr.length();
            }
            if (bCheckLength) {
                // The length of the String is wrong, we are finished
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Returns the number digits that will be present in the formatted version
     * of the phone number.
     *
     * @return the number of digits
     */
    @Override
    public Integer countDigitsInFormat() {
        int digitCount;
        digitCount = 0;
        // Counts the '#' slots, so "(###)-###-####" gives 10.
        for (int i = 0; i < PHONE_NUMBER_MASK.length(); i++) {
            final char c = PHONE_NUMBER_MASK.charAt(i);
            if (c == '#') {
                digitCount++;
            }
        }
        return digitCount;
    }

    @Override
    public String displayStringForDigits(final String digits) {
        return this.maskedStringForDigits(digits, ' ', null);
    }

    @Override
    public String editorDisplayStringForDigits(final String digits,
            final Integer cursorLocation) {
        return this.maskedStringForDigits(digits, ' ', cursorLocation);
    }

    @Override
    public String normalizedRawPhoneNumberForDigits(final String digits) {
        return this.normalizedRawPhoneNumberForDigits(digits,
                this.INCLUDE_1_PREFIX_IN_EXTERNAL_FORM);
    }

    @Override
    public String getMask() {
        return PHONE_NUMBER_MASK;
    }

    private String normalizedRawPhoneNumberForDigits(String phoneNumber,
            final boolean bUse1Prefix) {

        phoneNumber = this.stripNonDigitCharacters(phoneNumber);
        Character firstCharacter;

        // Get the first character
        if (phoneNumber.length() > 0) {
            firstCharacter = phoneNumber.charAt(0);
        } else {
            firstCharacter = '\0'; // placeholder, never matches '1'
        }

        // Determine whether it matches "1"
        final boolean contains1 = firstCharacter.equals('1');

        // The length check keeps empty input empty instead of turning it into "1". With both
        // prefix flags false, only the removal branch can run, and it removes at most one leading
        // "1".
        if (bUse1Prefix == true && contains1 == false
                && phoneNumber.length() > 0) {
            // It should contain the "1" prefix but it is lacking;
            // add the "1" prefix to the beginning of the String
            phoneNumber = "1" + phoneNumber;
        } else if (bUse1Prefix == false && contains1 == true) {
            // The "1" prefix should not be present but it does exist;
            // remove it from the string
            phoneNumber = phoneNumber.substring(1);
        }
        return phoneNumber;
    }

    private String maskedStringForDigits(String maskedPhoneNumber,
            final char masking,
            final Integer cursorLocation) {

        maskedPhoneNumber = this.normalizedRawPhoneNumberForDigits(
                maskedPhoneNumber,
                this.INCLUDE_1_PREFIX_IN_FORMATTED_FORM);

        final int numberOfDigitsPresent = maskedPhoneNumber.length();

        // Empty input is returned as the empty string, with no parentheses.
        if (numberOfDigitsPresent != 0) {

            final StringBuilder formattedPhoneNumber = new StringBuilder();

            int formatStringIdx;

            // This builds the result digit by digit, so partial input formats too. For example,
            // "555" becomes "(555) ", "5551" becomes "(555) 1", and "5551234567" becomes "(555)
            // 123-4567". Digits past the tenth are appended after the last group.
            for (int iCurrentUnformattedPhoneNumberDigitIndex = 0; iCurrentUnformattedPhoneNumberDigitIndex < numberOfDigitsPresent; ++iCurrentUnformattedPhoneNumberDigitIndex) {

                final Character digit =
                        maskedPhoneNumber.charAt(iCurrentUnformattedPhoneNumberDigitIndex);
                // Add the next digit to the formatted String
                formattedPhoneNumber.append(digit.toString());
                formatStringIdx = iCurrentUnformattedPhoneNumberDigitIndex;
                // After the area code, wrap it in parentheses followed by a space
                if (formatStringIdx == 2) {
                    // Inserting at position 0 is correct only because the builder holds exactly
                    // the three area-code digits at this point.
                    formattedPhoneNumber.insert(0, '(');
                    formattedPhoneNumber.append(") ");
                }
                // After the exchange, add the '-' separator
                if (formatStringIdx == 5) {
                    formattedPhoneNumber.append('-');
                }
            }
            maskedPhoneNumber = formattedPhoneNumber.toString();
        }
        return maskedPhoneNumber;
    }

}
