package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing (billing service); no store is reached, and it answers unpaid.
 * It connects at once; product details come from the catalog billing/products.json; a purchase
 * flow starts the purchase screen and ends USER_CANCELED, or returns SERVICE_DISCONNECTED once the
 * connection has ended; the account owns nothing, so queries find no purchase and consume and
 * acknowledge answer ITEM_NOT_OWNED. Only a test's own call to payForNextPurchase makes the next
 * flow for a product end paid, with a purchase that the account then owns until it is consumed.
 * Results reach the listeners on the main looper, as the library delivers them.
 */
public class BillingClient {
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Set<String> paid = new HashSet<>();
    private static Context application;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        // Owned purchases and paid marks are shared by all clients of one application context and
        // wiped when a client is built for another, so each new application starts owning nothing;
        // in the library, ownership belongs to the Play account.
        if (application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            owned.clear();
            paid.clear();
        }
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only: the next purchase flow for this product ends paid.
     */
    public static void payForNextPurchase(String productId) {
        paid.add(productId);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
        }
        String productId = params.getProductId();
        activity.startActivity(new Intent("com.android.billingclient.PURCHASE").putExtra("productId", productId));
        handler.post(() -> {
            if (ownedPurchase(productId, null) != null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null);
            } else if (paid.remove(productId)) {
                Purchase purchase = new Purchase(productId, params.obfuscatedAccountId);
                owned.add(purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        queryPurchasesAsync(params.productType, responseListener);
    }

    /**
     * The product type is ignored, so every owned purchase comes back whatever type is asked; the
     * library returns only purchases of that type.
     */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(owned);
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    /**
     * Neither this nor the other queries, consumeAsync or acknowledgePurchase checks ready, so
     * they answer OK even after endConnection, where the library answers SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        handler.post(() -> {
            List<SkuDetails> details = new ArrayList<>();
            for (JSONObject product : catalog(params.skus, params.type)) {
                details.add(new SkuDetails(product));
            }
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        handler.post(() -> {
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.products) {
                List<String> id = new ArrayList<>();
                id.add(product.productId);
                for (JSONObject found : catalog(id, product.productType)) {
                    details.add(new ProductDetails(found));
                }
            }
            responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        handler.post(() -> {
            Purchase purchase = ownedPurchase(null, params.purchaseToken);
            owned.remove(purchase);
            responseListener.onConsumeResponse(result(purchase), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> {
            Purchase purchase = ownedPurchase(null, params.purchaseToken);
            if (purchase != null) {
                purchase.acknowledged = true;
            }
            responseListener.onAcknowledgePurchaseResponse(result(purchase));
        });
    }

    private static BillingResult result(Purchase owned) {
        return owned == null ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")
                : new BillingResult(BillingResponseCode.OK, "");
    }

    private static Purchase ownedPurchase(String productId, String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().get(0).equals(productId) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * The catalog's products of that type whose ids are asked, in catalog order.
     */
    private static List<JSONObject> catalog(List<String> productIds, String type) {
        List<JSONObject> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing/products.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (productIds.contains(product.getString("productId")) && product.getString("type").equals(type)) {
                    found.add(product);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("billing/products.json", e);
        }
        return found;
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The library's build throws unless this was called; here the call changes nothing.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike the library's build, which throws when no listener was set, this accepts a null
         * listener.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
