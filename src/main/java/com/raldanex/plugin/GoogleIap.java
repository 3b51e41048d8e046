/*
 * Wraps the Google Play Billing client so that a host can sell one-time in-app products and report
 * each outcome as an integer code plus a text payload through onCallback. The client is built and
 * connected on the UI thread, and the connection phase is tracked in mState. A payment goes from
 * pay, through a SKU-details lookup when the product is not cached, to launchBillingFlow. The
 * result comes back in onPurchasesUpdated, which acknowledges the purchase and reports it. The
 * mPurchaseSku and mOrderID fields hold the one purchase in progress between these asynchronous
 * callbacks. Separately, queryPurchases runs after setup and on every resume, and it reports owned
 * purchases as restores.
 */
package com.raldanex.plugin;

import android.content.Context;
import android.content.Intent;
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
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object is itself the listener for purchase updates, connection state and SKU-details
 * responses, so those results all arrive in the overrides below.
 */
public class GoogleIap extends Plugin implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener, PluginListener {

    private static final String TAG = "GoogleIap";

    private BillingClient billingClient;
    /**
     * Caches SKU details by product id. Only onSkuDetailsResponse fills it, and nothing removes
     * entries. A billing flow is launched only from a cached entry.
     */
    private HashMap<String, SkuDetails> skuMap = new HashMap<>();
    /**
     * Holds the last list from queryPurchasesAsync. onPurchasesUpdated uses it in place of a null
     * list when the result is ITEM_ALREADY_OWNED.
     */
    private List<Purchase> history_purchase = new ArrayList<>();
    /**
     * A non-null value marks a purchase in progress. A second pay overwrites it. It is cleared on
     * a dispatched success, on a cancel and on every failure path.
     */
    private String mPurchaseSku = null;
    private String mOrderID = null;

    public GoogleIap(Context context) {
        super(context);
        Log.e(TAG, "INIT");
        // The client is built inside a posted runnable, so billingClient stays null until the UI
        // thread runs it. The null checks in later methods cover that gap.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingClient = BillingClient.newBuilder(mActivity).setListener(GoogleIap.this).build();
                // A freshly built client is not ready, so the state moves to CONNECTING. The
                // outcome then arrives in onBillingSetupFinished or onBillingServiceDisconnected.
                if (!billingClient.isReady()) {
                    mState.set(STATE_CONNECTING);
                    Log.d(TAG, "BillingClient: Start connection...");
                    billingClient.startConnection(GoogleIap.this);
                }
            }
        });
    }

    /**
     * Called from the SERVICE_DISCONNECTED branch of onPurchasesUpdated. It does nothing if the
     * client is already ready.
     */
    public void reconnect() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!billingClient.isReady()) {
                    mState.set(STATE_CONNECTING);
                    billingClient.startConnection(GoogleIap.this);
                }
            }
        });
    }

    /**
     * Expects JSON such as {"pid":"gem_100","oid":"A12"}. Malformed JSON or a missing key returns
     * false, with no callback.
     */
    public boolean pay(String ext) {
        try {
            JSONObject object = new JSONObject(ext);
            String pid = object.getString("pid");
            String oid = object.getString("oid");
            return pay(pid, oid);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A true result only means the request was posted while the client was ready; the real outcome
     * arrives later through onCallback. A false result leaves the pending fields untouched.
     */
    public boolean pay(String productId, String orderId) {
        Log.e(TAG, "product id:" + productId);
        if (billingClient.isReady()) {
            mPurchaseSku = productId;
            mOrderID = orderId;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads the field rather than the parameter, so a later pay call made before
                    // this runnable runs changes which product is launched.
                    SkuDetails detail = getSkuFromCache(mPurchaseSku);
                    if (detail == null) {
                        // On a cache miss, onSkuDetailsResponse either calls pay again with the
                        // stored product and order or reports PURCHASE_FAILED "sku not found".
                        querySkuDetail(Arrays.asList(mPurchaseSku));
                    } else {
                        BillingFlowParams params = BillingFlowParams.newBuilder()
                                .setSkuDetails(detail)
                                .setObfuscatedAccountId(mOrderID)
                                .build();
                        BillingResult billingResult = billingClient.launchBillingFlow(mActivity, params);
                        // A launch failure goes through onPurchasesUpdated with a null list, so
                        // the same switch reports it and clears the pending SKU. For
                        // ITEM_ALREADY_OWNED, that path handles history_purchase instead.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, billingResult.getDebugMessage());
                            onPurchasesUpdated(billingResult, null);
                        }
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing and sends no callback when the client is not ready. Success reports the token
     * and failure reports the debug message.
     */
    public void consume(String purchaseToken) {
        if (billingClient.isReady()) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        Log.e(TAG, "成功消耗");
                        onCallback(CONSUME_SUCCESS, purchaseToken);
                    } else {
                        onCallback(CONSUME_FAILED, billingResult.getDebugMessage());
                    }
                }
            });
        }
    }

    /**
     * Queries in-app products only. Each purchased entry is reported as PURCHASE_RESTORE on every
     * call, so a purchase still returned by the query is reported again on each resume.
     */
    public void queryPurchases() {
        if (billingClient == null) {
            return;
        }
        if (billingClient.isReady()) {
            Log.e(TAG, "purchase history------->");
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
                    (billingResult, list) -> {
                        if (list == null) {
                            Log.e(TAG, "list is null \n<-------purchase history");
                            return;
                        } else {
                            // The list is replaced as a whole. On a null list, the previous
                            // contents stay.
                            history_purchase = list;
                        }
                        for (Purchase purchase : history_purchase) {
                            restorePurchase(purchase);
                        }
                        Log.e(TAG, "<-------purchase history");
                    });
        }
    }

    /**
     * Takes a JSON array of ids and queries only the uncached ones. For example, ["a","b"] with
     * "a" cached queries just ["b"]. If every id is cached, no query is made and no QUERY_SKU_INFO
     * callback follows.
     */
    public void querySkuDetail(String skus) {
        try {
            JSONArray productIds = new JSONArray(skus);
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < productIds.length(); i++) {
                String productId = productIds.getString(i);
                if (getSkuFromCache(productId) == null) {
                    ids.add(productId);
                }
            }
            if (ids.size() > 0) {
                querySkuDetail(ids);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not check readiness. The response goes to onSkuDetailsResponse on this object.
     */
    public void querySkuDetail(List<String> productIds) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                .setSkusList(productIds)
                .build();
        // Results arrive in onSkuDetailsResponse, which fills the cache and resumes a pending payment.
        if (billingClient != null) {
            billingClient.querySkuDetailsAsync(params, this);
        }
    }

    /**
     * Returns null for an unknown id, which callers treat as "needs a query".
     */
    public SkuDetails getSkuFromCache(String productId) {
        if (skuMap.containsKey(productId)) {
            return skuMap.get(productId);
        }
        return null;
    }

    /**
     * Joins the raw JSON of each cached entry into one array text in HashMap iteration order. An
     * empty cache gives "[]" and two entries give "[{…},{…}]".
     */
    public String getSkusDetail() {
        StringBuilder sb = new StringBuilder("[");
        String prefix = "";
        for (SkuDetails details : skuMap.values()) {
            sb.append(prefix);
            sb.append(details.getOriginalJson());
            prefix = ",";
        }
        return sb.append("]").toString();
    }

    /**
     * Reports success only when the purchase contains the pending SKU, then clears it so a second
     * matching purchase is not reported. Purchases for other products are dropped silently.
     */
    public void dispatchPurchase(Purchase purchase) {
        if (mPurchaseSku == null) return;
        List<String> skus = purchase.getSkus();
        if (skus.contains(mPurchaseSku)) {
            purchaseCallback(GoogleIap.PURCHASE_SUCCESS, purchase);
            mPurchaseSku = null;
        }
    }

    /*
     * 购买回来初始化订单
     * */
    private void handlePurchase(Purchase purchase) {
        // Any state other than PURCHASED, such as pending, gets no callback and leaves
        // mPurchaseSku set. After an acknowledge, dispatch runs whatever the acknowledge result.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        dispatchPurchase(purchase);
                    }
                });
            } else {
                dispatchPurchase(purchase);
            }
        }
    }

    /*
     * 恢复订单
     * */
    private void restorePurchase(Purchase purchase) {
        // Works like handlePurchase, but it reports PURCHASE_RESTORE without checking for a
        // pending SKU.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        purchaseCallback(GoogleIap.PURCHASE_RESTORE, purchase);
                    }
                });
            } else {
                purchaseCallback(GoogleIap.PURCHASE_RESTORE, purchase);
            }
        }
    }

    /**
     * Builds {"oid","token","pid","tid"}, where pid is the first SKU and oid is present only when
     * account identifiers exist. A JSONException is swallowed, so a partly filled object is still
     * sent.
     */
    private void purchaseCallback(int code, Purchase purchase) {
        JSONObject data = new JSONObject();
        try {
            ArrayList<String> products = purchase.getSkus();
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                data.put("oid", accountIdentifiers.getObfuscatedAccountId());
            }

            data.put("token", purchase.getPurchaseToken());
            if (products != null && products.size() > 0) {
                data.put("pid", products.get(0));
            }
            // googleplay orderid
            data.put("tid", purchase.getOrderId());
        } catch (Exception e) {

        }
        onCallback(code, data.toString());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Updates that arrive with no purchase in progress are ignored, so owned purchases surface
        // only through queryPurchases.
        if (mPurchaseSku == null)
            return;
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            // Returns before the shared failure path, so a cancel is reported as USER_CANCELED
            // rather than PURCHASE_FAILED.
            case BillingClient.BillingResponseCode.USER_CANCELED:// 用户取消
                Log.e(TAG, "用户取消");
                mPurchaseSku = null;
                onCallback(USER_CANCELED, billingResult.getDebugMessage());
                return;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:// 当前物品尚未获得
                Log.e(TAG, "当前物品尚未获得");
                break;
            // Falls through to OK with no break. A null list is replaced by the last queried
            // purchases.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                if (purchases == null) purchases = history_purchase;
            case BillingClient.BillingResponseCode.OK:
                // Returns without clearing mPurchaseSku; dispatchPurchase clears it once a
                // matching purchase is reported.
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                return;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:// 支付不可用
                Log.e(TAG, "支付不可用");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:// 服务不可用
                Log.e(TAG, "服务不可用");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:// 商品不可用
                Log.e(TAG, "商品不可用");
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT://超时
                Log.e(TAG, "服务超时");
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED://当前版本不支持
                Log.e(TAG, "版本不支持");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED://与Google play服务断开连接
                Log.e(TAG, "与支付服务的链接已断开");
                // Reconnects, but the current attempt still ends as PURCHASE_FAILED below.
                reconnect();
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR://商户异常
            case BillingClient.BillingResponseCode.ERROR:
            default:
                // Handle any other error codes.
                break;
        }
        // Every branch that breaks ends here. The pending purchase is abandoned and the debug
        // message becomes the payload.
        mPurchaseSku = null;
        onCallback(PURCHASE_FAILED, billingResult.getDebugMessage());
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.e(TAG, billingResult.getDebugMessage());
        // Sets READY and reports INIT_SUCCESS whatever response code the setup returned, then
        // reports restorable purchases.
        mState.set(STATE_READY);
        onCallback(INIT_SUCCESS, "");
        queryPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(TAG, "onBillingServiceDisconnected");
        // DISCONNECTED is one of the two states from which onStart starts a new connection.
        mState.set(STATE_DISCONNECTED);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, billingResult.getDebugMessage());
        }

        // A pending purchase whose SKU was cached has its flow launched already.
        boolean waiting = mPurchaseSku != null && getSkuFromCache(mPurchaseSku) == null;
        // waiting is computed before the cache is filled, so only a payment that was missing its
        // SKU resumes. A payment whose flow was already launched is not launched twice.
        if (list != null) {
            for (SkuDetails detail : list) {
                skuMap.put(detail.getSku(), detail);
            }
        }
        if (waiting) {
            // 商品信息未找到
            if (getSkuFromCache(mPurchaseSku) == null) {
                // Fires when the response still lacks the pending SKU, for example when the id is
                // unknown to the store.
                mPurchaseSku = null;
                onCallback(PURCHASE_FAILED, "sku not found");
                return;
            }
            // 继续支付
            pay(mPurchaseSku, mOrderID);
        }
        // Sent even after a resumed pay or an error code. Callers read the details through
        // getSkusDetail, not this payload.
        onCallback(QUERY_SKU_INFO, "{}");
    }

    @Override
    public void onStart() {
        if (billingClient == null) return;
        // compareAndSet allows a new connection only from DISCONNECTED or NONE, so a connection in
        // progress or a ready one is never started twice.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)
                || mState.compareAndSet(STATE_NONE, STATE_CONNECTING)) {
            // 回调接口
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onResume() {
        // Each resume repeats the purchase query and its restore callbacks.
        queryPurchases();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Ends the connection only when ready. Setting DISCONNECTED lets a later onStart connect
        // again.
        if (billingClient != null && billingClient.isReady()) {
            mState.set(STATE_DISCONNECTED);
            billingClient.endConnection();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Stays empty because the acknowledgements use their own anonymous listeners.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    /**
     * Connection phases stored in mState.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_DISCONNECTED = 3;
    /**
     * Callback codes passed to onCallback. They share numbers with the states but are never
     * compared to them.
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

    /**
     * Declared last, but field initializers run before the constructor body, so the posted
     * runnable can use it.
     */
    private AtomicInteger mState = new AtomicInteger(STATE_NONE);
}
