/*
 * Mutable holder pairing an ad unit name with one of the TYPE_ codes and a replace flag; it has
 * getters and setters and no other logic.
 */
package com.raldanex.plugin;

public class AdPlayInfo {
    int adType;
    String adUnitName;
    boolean replace;
    /**
     * These three codes are the values AdUnit.hasAdUnitId returns and getMsg writes as the tp
     * field.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_INTERSTITIAL = 1;
    public static final int TYPE_REWARDED = 2;
    public AdPlayInfo() {
    }
    public String getAdUnitName() {
        return adUnitName;
    }

    public void setAdUnitName(String adUnitName) {
        this.adUnitName = adUnitName;
    }
    public int getAdType() {
        return adType;
    }
    public void setAdType(int adType) {
        this.adType = adType;
    }
    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }
}
