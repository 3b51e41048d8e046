package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's SKU query parameters.
 */
public class SkuDetailsParams {
    String type;
    List<String> skus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        /**
         * No checks here; Play Billing's build throws when the type or SKU list is missing.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
