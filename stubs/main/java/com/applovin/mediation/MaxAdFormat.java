package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX's ad formats.
 */
public class MaxAdFormat {
    /**
     * AppLovin MAX has more formats; here only two.
     */
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String displayName;

    private MaxAdFormat(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
