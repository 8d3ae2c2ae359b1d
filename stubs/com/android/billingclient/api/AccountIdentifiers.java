package com.android.billingclient.api;

/*
 * Stand-in for Google Play Billing (billing is not rebuilt here): the members the purchase library
 * calls. It answers unpaid: a billing flow ends cancelled and nothing is owned, unless a test pays
 * through PlayStore. Its products come from catalogue.json.
 */
public final class AccountIdentifiers {

    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
