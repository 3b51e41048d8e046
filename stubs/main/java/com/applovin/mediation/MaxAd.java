package com.applovin.mediation;

/**
 * Stand-in for AppLovin MAX's ad: what the stand-in ads report to their listeners.
 */
public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private final String networkName;
    private final String placement;

    /**
     * AppLovin MAX has MaxAd as an interface the SDK implements; this stub is a class callers
     * construct.
     */
    public MaxAd(String adUnitId, MaxAdFormat format, double revenue, String networkName, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
        this.networkName = networkName;
        this.placement = placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getPlacement() {
        return placement;
    }

    @Override
    public String toString() {
        return "MaxAd{" + format.getDisplayName() + " " + adUnitId + " " + networkName + " " + revenue + " " + placement + "}";
    }
}
