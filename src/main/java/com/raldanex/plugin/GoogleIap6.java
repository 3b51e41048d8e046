/*
 * Wraps the Play Billing client for one-time (INAPP) products and reports every outcome through
 * onCallback with one of the result codes declared below. The constructor connects the client.
 * When setup succeeds, unconsumed purchases are queried and restored. A purchase starts in pay,
 * which records the pending product and order id in shared fields. If the product's details are
 * not cached yet, pay fetches them and onProductDetailsResponse calls pay again. The result
 * arrives in onPurchasesUpdated, which acknowledges purchases and reports the pending one through
 * dispatchPurchase. mState tracks the connection so that onStart reconnects only from a
 * disconnected or initial state.
 */
package com.raldanex.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIap6 extends Plugin implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, AcknowledgePurchaseResponseListener, PluginListener {

    private static final String TAG = "GoogleIap6";


    /**
     * Result codes passed as the first argument of onCallback; the second argument is a JSON
     * string, a purchase token or a debug message, depending on the code.
     */
    public static final int PURCHASE_SUCCESS = 0;
    public static final int CONSUME_SUCCESS = 1;
    public static final int PURCHASE_FAILED = 2;
    public static final int CONSUME_FAILED = 3;
    public static final int QUERY_SKU_INFO = 4;
    public static final int INIT_SUCCESS = 5;
    public static final int QUERY_HISTORY = 6;
    public static final int PURCHASE_RESTORE = 7;
    public static final int USER_CANCELED = 8;
    public static final int INIT_FAILED = 9;

    /**
     * Connection states held in mState, set on the UI thread and compared atomically in onStart.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_DISCONNECTED = 3;

    private BillingClient billingClient;
    /**
     * Number of consecutive failed setups, used as the backoff exponent; reset to 0 when setup
     * succeeds.
     */
    private int reconnect_count = 0;
    /**
     * Cache of fetched product details keyed by product id; filled only by
     * onProductDetailsResponse and never cleared.
     */
    private final HashMap<String, ProductDetails> productMap = new HashMap<>();
    /**
     * Replaced by each queryPurchases result and used by onPurchasesUpdated when
     * ITEM_ALREADY_OWNED arrives without a list.
     */
    private List<Purchase> history_purchase = new ArrayList<>();
    /**
     * Non-null while a purchase started by pay is unresolved; success, cancellation or failure
     * sets it back to null.
     */
    private String mPurchaseProductID = null;
    private String mOrderID = null;
    private Handler mHandler;
    private final AtomicInteger mState = new AtomicInteger(STATE_NONE);


    public GoogleIap6(Context context) {
        super(context);
        Log.e(TAG, "INIT");
        mHandler = new Handler(Looper.getMainLooper());
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built on the UI thread, so billingClient stays null until this runnable runs,
                // and methods that dereference it must not be called before then.
                billingClient = BillingClient.newBuilder(mActivity)
                        .setListener(GoogleIap6.this)
                        .enablePendingPurchases()
                        .build();

                if (!billingClient.isReady()) {
                    mState.set(STATE_CONNECTING);
                    Log.d(TAG, "BillingClient: Start connection...");
                    billingClient.startConnection(GoogleIap6.this);
                }
            }
        });
    }

    public void reconnect() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the reconnect when the client is already ready, so repeated backoff posts
                // do not open a second connection.
                if (!billingClient.isReady()) {
                    mState.set(STATE_CONNECTING);
                    billingClient.startConnection(GoogleIap6.this);
                }
            }
        });
    }


    /**
     * Expects a JSON object with string keys "pid" and "oid"; malformed JSON or a missing key
     * returns false without starting anything.
     */
    public boolean pay(String payStr) {
        try {
            JSONObject jsonObject = new JSONObject(payStr);
            return pay(jsonObject.getString("pid"), jsonObject.getString("oid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean pay(String productID, String orderId) {
        Log.e(TAG, "product id:" + productID);
        // True below only means the flow was scheduled; the outcome arrives later through
        // onCallback.
        if (!billingClient.isReady()) return false;
        // Set before posting because the runnable reads these fields when it runs, and
        // onProductDetailsResponse reads them if the details have to be fetched first.
        mPurchaseProductID = productID;
        mOrderID = orderId;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProductDetails productDetails = getProductFromCache(mPurchaseProductID);
                if (productDetails == null) {
                    // Defers the purchase: onProductDetailsResponse sees the pending id, caches
                    // the details and calls pay again, which then reaches the launch below.
                    queryProductDetail(Collections.singletonList(mPurchaseProductID));
                    return;
                }
                BillingFlowParams.ProductDetailsParams productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
                BillingFlowParams billingFlowParams =
                        BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                                .setObfuscatedAccountId(mOrderID)
                                .build();
                BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);
                int responseCode = billingResult.getResponseCode();
                // A launch failure ends as the purchase result would.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, billingResult.getDebugMessage());
                    // The null list means OK cannot resolve anything here; ITEM_ALREADY_OWNED
                    // falls back to history_purchase, and other codes report PURCHASE_FAILED or
                    // USER_CANCELED.
                    onPurchasesUpdated(billingResult, null);
                }
            }
        });
        return true;
    }

    public void consume(String purchaseToken) {
        // When the client is not ready, this returns with no callback at all.
        if (!billingClient.isReady()) return;
        // 参数是Purchase内的token
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "成功消耗");
                    // On success the token is reported; on failure the debug message is reported.
                    onCallback(CONSUME_SUCCESS, purchaseToken);
                } else {
                    onCallback(CONSUME_FAILED, billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * 查询缓存的消耗型商品
     */
    public void queryPurchases() {
        if (billingClient == null) {
            return;
        }
        if (billingClient.isReady()) {
            Log.e(TAG, "purchase history------->");
            billingClient.queryPurchasesAsync(
                    BillingClient.ProductType.INAPP,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            // Each call replaces the whole list, and every purchased entry is
                            // acknowledged if needed and reported as PURCHASE_RESTORE.
                            history_purchase = list;

                            for (Purchase purchase : history_purchase) {
                                restorePurchase(purchase);
                            }
                            Log.e(TAG, "<-------purchase history");
                        }
                    });
        }
    }

    public void queryProductDetail(String skuArrayJson) {
        try {
            // Only ids missing from the cache are requested; for example, ["a","b"] with "a"
            // cached queries only "b". If all are cached, no query runs and no QUERY_SKU_INFO
            // callback follows.
            JSONArray jsonArray = new JSONArray(skuArrayJson);
            ArrayList<String> skuArray = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String productID = jsonArray.getString(i);
                if (getProductFromCache(productID) == null) {
                    skuArray.add(productID);
                }
            }
            if (skuArray.size() > 0) {
                queryProductDetail(skuArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void queryProductDetail(List<String> skuArray) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : skuArray) {
            // Every id is queried as INAPP, and the response goes to this object's
            // onProductDetailsResponse.
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
        }

        // 构建QueryProductDetailsParams
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(params, this);
    }

    public ProductDetails getProductFromCache(String pid) {
        // Returns null for an id never fetched or not returned by the store.
        if (productMap.containsKey(pid)) return productMap.get(pid);
        return null;
    }

    public String getProductDetail() {
        // Builds a JSON array by hand: division is empty before the first element and "," after,
        // so two products give "[{...},{...}]" and an empty cache gives "[]".
        StringBuilder builder = new StringBuilder("[");
        String division = "";
        for (ProductDetails pd : productMap.values()) {
            JSONObject object = new JSONObject();
            try {
                String type = pd.getProductType();
                object.put("productId", pd.getProductId());
                object.put("title", pd.getTitle());
                object.put("type", pd.getProductType());
                object.put("description", pd.getDescription());
                // Price fields are added only for INAPP; SUBS entries carry just id, title, type
                // and description.
                if (type.equals(BillingClient.ProductType.INAPP)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = pd.getOneTimePurchaseOfferDetails();
                    object.put("price", offerDetails.getFormattedPrice());
                    object.put("price_amount_micros", offerDetails.getPriceAmountMicros());
                    object.put("price_currency_code", offerDetails.getPriceCurrencyCode());
                } else if (type.equals(BillingClient.ProductType.SUBS)) {

                }
                builder.append(division).append(object);
                division = ",";
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        builder.append("]");
        return builder.toString();
    }

    public void dispatchPurchase(Purchase item) {
        // Only the pending product is reported, and clearing the id afterwards stops a second
        // dispatch of the same purchase. For example, with "a" pending, a purchase of ["a"] gives
        // PURCHASE_SUCCESS, while ["b"] is ignored.
        if (mPurchaseProductID == null) return;
        List<String> productIds = item.getProducts();
        if (productIds.contains(mPurchaseProductID)) {
            purchaseCallback(PURCHASE_SUCCESS, item);
            mPurchaseProductID = null;
        }
    }

    private void handlePurchase(final Purchase purchase) {
        // Purchases in any other state, such as pending payment, are neither acknowledged nor
        // reported.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Dispatches after the acknowledge call returns, whatever its result code.
                        dispatchPurchase(purchase);
                    }
                });
            } else {
                dispatchPurchase(purchase);
            }
        }
    }

    private void restorePurchase(final Purchase purchase) {
        // Same acknowledge-then-report flow as handlePurchase, but it reports PURCHASE_RESTORE and
        // does not require a pending product.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        purchaseCallback(PURCHASE_RESTORE, purchase);
                    }
                });
            } else {
                purchaseCallback(PURCHASE_RESTORE, purchase);
            }
        }
    }

    private void purchaseCallback(int result, Purchase purchase) {
        // Sends oid, token, pid (the first product only) and tid. If any step throws, the fields
        // gathered so far are still sent.
        JSONObject object = new JSONObject();
        try {
            List<String> productIds = purchase.getProducts();
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                object.put("oid", accountIdentifiers.getObfuscatedAccountId());
            }
            object.put("token", purchase.getPurchaseToken());
            if (productIds.size() > 0) object.put("pid", productIds.get(0));
            object.put("tid", purchase.getOrderId());
        } catch (Exception ignore) {

        }

        onCallback(result, object.toString());
    }

    // 内购后会触发的回调
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Updates that arrive with no purchase started through pay are ignored here;
        // queryPurchases restores them later.
        if (mPurchaseProductID == null) return;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Uses the last queryPurchases result so an already-owned item can still be
                // acknowledged and dispatched; the matching product id in dispatchPurchase selects
                // the right entry.
                if (list == null) list = history_purchase;
                // falls through
            case BillingClient.BillingResponseCode.OK:
                if (list != null) {
                    for (Purchase item : list) {
                        handlePurchase(item);
                    }
                }
                // OK returns without a callback when nothing matches; mPurchaseProductID stays set
                // until a matching purchase is dispatched.
                return;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                Log.e(TAG, "当前物品尚未获得");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.e(TAG, "用户取消");
                mPurchaseProductID = null;
                onCallback(USER_CANCELED, billingResult.getDebugMessage());
                return;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.e(TAG, "与支付服务的链接已断开");
                reconnect();
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.e(TAG, "服务不可用");
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Log.e(TAG, "版本不支持");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Log.e(TAG, "商品不可用");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Log.e(TAG, "支付不可用");
                break;
            default:
                break;
        }
        // Every case that breaks out of the switch, including SERVICE_DISCONNECTED after its
        // reconnect, ends here as PURCHASE_FAILED with the pending id cleared.
        mPurchaseProductID = null;
        onCallback(PURCHASE_FAILED, billingResult.getDebugMessage());
    }

    // 初始化的回调
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.e(TAG, billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            reconnect_count = 0;
            // INIT_SUCCESS is reported before the state becomes READY, and queryPurchases then
            // restores owned purchases.
            onCallback(INIT_SUCCESS, "");
            mState.set(STATE_READY);
            // 查询未消耗的 消耗型商品
            queryPurchases();
        } else {
            try {
                // Failure is reported on each attempt, so the listener can receive INIT_FAILED
                // several times before an INIT_SUCCESS.
                onCallback(INIT_FAILED, billingResult.getDebugMessage());
            } catch (Exception ignore) {

            }
            // Exponential backoff before reconnecting
            long delayMillis = (long) (Math.pow(2.0d, ++reconnect_count) * 1000.0d);
            // The count is incremented before use: the first failure waits 2^1*1000 = 2000 ms, the
            // second 4000 ms, the third 8000 ms, and so on until a setup succeeds.
            mHandler.postDelayed(this::reconnect, delayMillis);
        }
    }

    // 断开链接的回调
    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "onBillingServiceDisconnected");
        // No reconnect here; onStart restarts the connection from the DISCONNECTED state.
        mState.set(STATE_DISCONNECTED);
        // Try to restart the connection on the next request to
        // Google Play by calling the startConnection() method.

    }


    @Override
    public void onStart() {
        if (billingClient == null) {
            return;
        }
        // The atomic compare-and-set starts a connection only from DISCONNECTED or NONE, so
        // CONNECTING or READY never triggers a second startConnection.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING) || mState.compareAndSet(STATE_NONE, STATE_CONNECTING)) {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

        // Checks for unconsumed purchases on every resume; queryPurchases does nothing while the
        // client is null or not ready.
        queryPurchases();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        if (billingClient != null && billingClient.isReady()) {
            // Runs only when the client is ready, so a client still connecting is not ended here.
            mState.set(STATE_DISCONNECTED);
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();

        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }


    /**
     * 查询商品详情的回调
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, billingResult.getDebugMessage());
        }
        // A pending purchase whose product was cached has its flow launched already.
        boolean waiting = mPurchaseProductID != null && getProductFromCache(mPurchaseProductID) == null;
        // A non-OK result is only logged, and whatever list arrived is still cached.
        for (ProductDetails pd : productDetailsList) {
            productMap.put(pd.getProductId(), pd);
        }
        // Resumes the purchase waiting for these details; a product still missing fails and
        // clears it.
        if (waiting) {
            ProductDetails productDetails = getProductFromCache(mPurchaseProductID);
            if (productDetails == null) {
                mPurchaseProductID = null;
                onCallback(PURCHASE_FAILED, "product not found");
                return;
            }
            // Calls pay again, which now finds the cached details and launches the billing flow.
            pay(mPurchaseProductID, mOrderID);
        }
        // QUERY_SKU_INFO carries "{}"; callers read the cached details through getProductDetail.
        onCallback(QUERY_SKU_INFO, "{}");
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }
}
