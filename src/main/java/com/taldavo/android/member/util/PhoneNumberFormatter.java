package com.taldavo.android.member.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A base class used for formatting phone numbers
 *
 */

public abstract class PhoneNumberFormatter {

    /**
     * Used for dealing with inputted digits from an EditText. Takes a string of user input and the previous stored string value and attempts
     * to append the digits from user input to the previous value. It stops when the string fails validation.
     *
     * @param newInput    - String of user input
     * @param inputBuffer - String of the previous buffer
     * @param isBuilding  {@code boolean} to pass
     *
     * @return String representing the new buffer after inclusion or failure to include new input
     */
    public String inputBuffersByAppendingInput(String newInput, String inputBuffer, boolean isBuilding) {
        //Strip all the non digit characters
        inputBuffer = stripNonDigitCharacters(inputBuffer);

        //This result will be built upon by verifying that the input field can be added until the newInput is exhausted or the
        //new number fails our test for validity
        String newBuffer = new String(inputBuffer);
        // inputBuffer may be null, because stripping turns it into "". newInput must not be null.
        List<Character> digitChars = getFormattingDigitsAsList();

        for (int i = 0; i < newInput.length(); i++) {
            Character ch = newInput.charAt(i);
            if (digitChars.contains(ch)) {
                newBuffer += ch.toString();
            }

            //Validate that our new phone number is valid now (it could be an incomplete number)
            boolean allowIncompleteNumbers = true;
            // Validation runs after every character, including skipped non-digits. The first
            // failure ends the loop, and the rest of newInput is dropped. Example: with a
            // formatter allowing at most 10 digits, buffer "555123456" plus input "78" gives
            // "5551234567".
            if (!isValidPhoneNumber(newBuffer, allowIncompleteNumbers)) {
                //Remove that last digit that was added as it caused the number to fail validation
                newBuffer = newBuffer.substring(0, newBuffer.length() - 1);
                break;
            }
        }
        return newBuffer;

    }

    /**
     * Strips all non-digits out of the input string
     *
     * @param input the input string to strip non-digit characters
     * @return the string without non digit characters
     */
    public String stripNonDigitCharacters(String input) {
        String result = "";
        List<Character> digitChars = getFormattingDigitsAsList();

        // A null input gives "".
        if (input != null) {
            for (int i = 0; i < input.length(); i++) {
                Character ch = input.charAt(i);
                if (digitChars.contains(ch)) {
                    result += ch.toString();
                }
            }
        }
        return result;
    }

    /**
     * Checks if {@code input} contains any non digit or non formatting characters
     *
     * @param input - the inputted text
     * @return whether there are other characters apart from digits and formatting characters
     */
    public boolean constainsNonDigitNonFormattingCharacters(String input) {

        boolean containsInvalid = false;

        List<Character> digitChars = getFormattingDigitsAsList();
        List<Character> formattingChars = getFormattingCharactersAsList();

        // input must not be null. An empty string gives false.
        for (int i = 0; i < input.length(); i++) {
            Character ch = input.charAt(i);
            // Example: "+1 (555) 123-4567" gives false, while any letter gives true.
            if (!digitChars.contains(ch) && !formattingChars.contains(ch)) {
                containsInvalid = true;
                break;
            }
        }

        return containsInvalid;
    }

    /**
     * Formats the raw digits into the normalized phone number format of this formatter.
     *
     * @param input the raw digits
     * @return the normalized phone number
     */
    public abstract String normalizedRawPhoneNumberForDigits(String input);

    /**
     * Formats the phone number from its raw string to match the mask of this formatter.
     *
     * @param input - String of digits
     * @return String of formatted phone number
     */
    public abstract String displayStringForDigits(String input);

    /**
     * Takes in {@code input} and returns it formatted for an EditText showing the number in the
     * appropriate format based upon this formatter's mask information
     *
     * @param input        - String of digits
     * @param insertDigits {@code Integer} number of digits
     * @return String of formatted phone number
     */
    public abstract String editorDisplayStringForDigits(String input, Integer insertDigits);

    /**
     * Counts the numbers of digits present in the format. Formatting characters
     * are not included in the count
     *
     * @return The total number of digits in the phone number format.
     */
    public abstract Integer countDigitsInFormat();

    /**
     * Checks if the phone number is valid
     *
     * @param number               - String of raw phone number
     * @param allowIncompleteMatch whether to allow incomplete matches, i.e. "6" could be the first digit in a number
     * @return whether the phone number is valid
     */
    public abstract boolean isValidPhoneNumber(String number, boolean allowIncompleteMatch);

    /**
     * Returns the formatter for a given Locale. Currently an instance of the USPhoneNumberFormatter
     * class is returned for every locale.
     */
    public static PhoneNumberFormatter getInstanceForLocale(Locale currentLocale) {
        return new USPhoneNumberFormatter();

    }

    /**
     * Returns a list of all the allowed formatting characters.
     */
    public List<Character> getFormattingCharactersAsList() {
        // The list is rebuilt on every call, and contains on it is a linear scan of six entries.
        List<Character> digitChars = new ArrayList<>();
        for (char ch : FORMATTING_CHARACTERS.toCharArray()) {
            digitChars.add(ch);

        }
        return digitChars;
    }

    /**
     * Returns a list of all the allowed digit characters.
     */
    public List<Character> getFormattingDigitsAsList() {
        List<Character> digitChars = new ArrayList<>();
        for (char ch : RAW_DIGITS.toCharArray()) {
            digitChars.add(ch);

        }
        return digitChars;
    }

    /**
     * Returns a mask in the form of a string matching the mask for the given formatter instance.
     *
     * @return String representation of the mask.
     */
    public abstract String getMask();

    /**
     * Only ASCII 0-9 count as digits. Digits from other scripts are stripped as non-digits and
     * count as invalid characters.
     */
    private static final String RAW_DIGITS = "0123456789";
    //Characters allowed for formatting a phone number
    private static final String FORMATTING_CHARACTERS = "() -.+";
}
