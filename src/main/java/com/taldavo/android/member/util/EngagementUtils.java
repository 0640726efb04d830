/*
 * Finds a credit card in a list by resource name or by matching its number against each card's
 * regex. It also maps a card name to a card image and reads the limited-bandwidth video flag from
 * MemberAppData's installation configuration.
 */
package com.taldavo.android.member.util;

import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngagementUtils {

    /**
     * The names are compared through toString with card name strings, so they must match those
     * strings exactly.
     */
    enum cardName {
        Visa, MasterCard, Discover, AmericanExpress
    }

    /**
     * Returns the first card with an equal resource name, or null when none matches. resourceName
     * must not be null, since equals is called on it.
     */
    public static CreditCard getCreditCardByResourceName(final List<CreditCard> formCCards, final String resourceName){

        for (final CreditCard ccard : formCCards) {
            if (resourceName.equals(ccard.getResourceName())) {
                return ccard;
            }
        }

        return null;
    }

    /**
     * The first card in list order whose regex matches wins, so order matters when patterns
     * overlap. An empty number, or a card with an empty regex, never matches.
     */
    public static CreditCard getCreditCardByNumber(final List<CreditCard> formCCards, final String ccNumber){
        for (final CreditCard ccard : formCCards) {
            if (ccNumMatchesRegex(ccNumber, ccard.getRegex())) {
                return ccard;
            }
        }
        return null;
    }

    /**
     * A null name gives 0. Any other name that is not Visa, MasterCard or Discover gets the Amex
     * image, for example "Diners".
     */
    public static int getCreditCardImageByName(String cardName){
        int imageId = 0;
        if (cardName != null) {

            if (cardName.equals(EngagementUtils.cardName.Visa.toString())) {
                imageId = R.drawable.ic_ccard_visa;
            } else if (cardName.equals(EngagementUtils.cardName.MasterCard.toString())) {
                imageId = R.drawable.ic_ccard_mastercard;
            } else if (cardName.equals(EngagementUtils.cardName.Discover.toString())) {
                imageId = R.drawable.ic_ccard_disc;
            } else {
                imageId = R.drawable.ic_ccard_amex;
            }
        }
        return imageId;
    }

    private static boolean ccNumMatchesRegex(final String input, final String regex){
        if (!TextUtils.isEmpty(input) && !TextUtils.isEmpty(regex)){
            // The pattern is compiled on each call, and matches() needs the whole trimmed number
            // to fit it, not just a part.
            final  Pattern p = Pattern.compile(regex);
            final Matcher m = p.matcher(input.trim());
            return m.matches();
        }
        return false;
    }

    public static boolean isAllowLimitedBandwidthVideo(){
        // Assumes the app data and its installation configuration are both already set; there is
        // no null check.
        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();
        return config.isAllowLimitedBandwidthVideo();
    }
}
