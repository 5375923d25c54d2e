/*
 * Stand-in for Google Mobile Ads' Pangle mediation adapter (com.google.ads.mediation:pangle, an ad SDK
 * not served here): it only keeps the consent values it is given.
 */
package com.google.ads.mediation.pangle;

public class PangleMediationAdapter {
    private static int paConsent = -1;
    private static int gdprConsent = -1;

    /** 1 for consent to personalised ads, 0 for none. */
    public static void setPAConsent(int consent) {
        paConsent = consent;
    }

    /** 1 for GDPR consent, 0 for none. */
    public static void setGDPRConsent(int consent) {
        gdprConsent = consent;
    }

    public static int getPAConsent() {
        return paConsent;
    }

    public static int getGDPRConsent() {
        return gdprConsent;
    }
}
