package com.taldavo.android.member.entities.provider.reviewConnection;

/**
 * A disclaimer the member accepts before connecting to a provider: the same text, with its id,
 * as the engagement's disclaimers.
 */
public class Disclaimer extends com.taldavo.android.member.entities.engagement.Disclaimer {
}
