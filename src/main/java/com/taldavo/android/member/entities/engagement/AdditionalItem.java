package com.taldavo.android.member.entities.engagement;

/**
 * An additional item of a visit summary. The app receives these with the wrap-up but shows none
 * of their content.
 */
public class AdditionalItem {
}
