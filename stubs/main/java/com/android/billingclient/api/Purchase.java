package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing's purchase: a paid purchase of one product, with a token and an
 * order id of its own.
 */
public class Purchase {
    private final ArrayList<String> products = new ArrayList<>();
    private final AccountIdentifiers accountIdentifiers;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String orderId = "GPA." + UUID.randomUUID().toString().substring(0, 18);
    boolean acknowledged = false;

    Purchase(String productId, String obfuscatedAccountId) {
        products.add(productId);
        accountIdentifiers = obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    public ArrayList<String> getSkus() {
        return products;
    }

    public List<String> getProducts() {
        return products;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Always PURCHASED here; Play Billing also reports pending and unspecified states.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
