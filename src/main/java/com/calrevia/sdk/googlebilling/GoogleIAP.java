/*
 * Wraps Google Play Billing as the Payment channel, with one eager singleton holding the shared
 * state. init loads or stores the comma-separated product id list and builds a BillingClient that
 * reports flow results to this object, then connects. Once setup succeeds it fetches product
 * details and any unconsumed purchases. A purchase launches the billing flow with the order id
 * attached, and onPurchasesUpdated then verifies each result through Calrevia.checkOrder, consumes
 * it and reports through Calrevia.purchaseClose. Product detail responses are cached in one of two
 * maps, picked by the PRODUCT_DETAILS feature check, and reported as JSON through
 * Calrevia.SetSkusListClose. init must run before any other call, since billingClient is only
 * built there.
 */
package com.calrevia.sdk.googlebilling;

import android.app.Activity;
import android.content.Intent;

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
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calrevia.sdkbase.Calrevia;
import com.calrevia.sdkbase.define.HttpDataEntity;
import com.calrevia.sdkbase.define.CalreviaListener;
import com.calrevia.sdkbase.define.Payment;
import com.calrevia.sdkbase.lang.LanguageManager;
import com.calrevia.sdkbase.util.JoyLogger;
import com.calrevia.sdkbase.util.SharedPreferencesUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the Payment entry point and as the listener for consumes, product and SKU
 * detail queries and purchase updates, so every billing callback lands in the methods below.
 */
public class GoogleIAP implements
        ConsumeResponseListener,
        ProductDetailsResponseListener,
        PurchasesUpdatedListener,
        SkuDetailsResponseListener,
        Payment
{
    /**
     * Built eagerly when the class loads; getInstance returns this same object, so the caches and
     * the client are shared by every caller.
     */
    private static final GoogleIAP instance = new GoogleIAP();
    /**
     * Null until init runs. queryPurchases, doPurchase and onDestroy call it directly, so they
     * need init to have run first.
     */
    private BillingClient billingClient;
    /**
     * Product ids sent in each detail query. doPurchase may append an id that is missing while the
     * cache is empty, so this must stay a growable list.
     */
    private List<String> skusList;                  //Google商品ID
    /**
     * ProductDetails cache keyed by product id, filled only by onProductDetailsResponse. The first
     * entry stored for an id is kept.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * SkuDetails cache used when the PRODUCT_DETAILS feature is unsupported, filled only by
     * onSkuDetailsResponse with the same first-entry-wins rule.
     */
    private Map<String, SkuDetails> skusDetailList = new HashMap<>();
    /**
     * Set true only by a successful setup and false on disconnect or end. startConnection checks it
     * so a second connect is not started.
     */
    private static boolean mIsConnect = false;

    /**
     * Preference table and key under which the raw comma-separated id string is kept, so a later
     * init with empty data can reuse it.
     */
    private static final String SKUS_TABLE = "skusTable";
    private static final String SKUS_LIST = "skusList";

    public static GoogleIAP getInstance(){
        return instance;
    }

    @Override
    public void init(Activity act, String data){
        //初始化
        JoyLogger.i(GoogleIAP.class, "init with data：" + data);
        // The list is set before the client exists. On a first init mIsConnect is false, so no
        // query is sent here, and the first detail query comes from onBillingSetupFinished
        // instead.
        setSkusList(act,data);
        // setListener(this) sends every billing flow outcome to onPurchasesUpdated.
        billingClient = BillingClient
                .newBuilder(act)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Connection is asynchronous. Queries and purchases only work after onBillingSetupFinished
        // reports OK.
        startConnection();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void purchase(Activity activity, String productId, String orderId) {
        // This overload already has an order id; the other purchase overload first requests one
        // through Calrevia.getOrder.
        doPurchase(activity,productId,orderId);
    }

    /**
     * An empty data string restores the persisted list. Any other value is split on commas and
     * persisted; for example "gem_1,gem_2" gives two ids and is stored as is.
     */
    private void setSkusList(Activity act,String data){
        if("".equals(data)){
            String skusListStr = SharedPreferencesUtils.readString(act,SKUS_TABLE,SKUS_LIST);
            JoyLogger.i(this.getClass(),"get skusList from Preferences:"+skusListStr);
            // Wrapped in an ArrayList because Arrays.asList is fixed-size and doPurchase later
            // adds to skusList.
            skusList = new ArrayList<>(Arrays.asList(skusListStr.split(",")));
        }else {
            skusList = new ArrayList<>(Arrays.asList(data.split(",")));
            if(skusList.size() != 0){
                SharedPreferencesUtils.writeString(act,SKUS_TABLE,SKUS_LIST,data);
                JoyLogger.i(this.getClass(),"set skusList to Preferences:"+data);
            }
        }
        // If the client is already connected, a changed list is queried at once. Otherwise the
        // query waits for setup to finish.
        if(mIsConnect)
            querySkuDetails();
    }

    private void startConnection(){
        // A live connection is not restarted, so reConnect does nothing while mIsConnect is true.
        if(billingClient != null && !mIsConnect){
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    JoyLogger.i(GoogleIAP.class,"onBillingSetupFinished: " + responseCode + " " + debugMessage);
                    // On any non-OK code the flag stays false, so a later reConnect retries the
                    // connection.
                    if(responseCode == BillingClient.BillingResponseCode.OK){
                        mIsConnect = true;
                        //OK后查询商品信息及未被消耗订单
                        querySkuDetails();
                        // Querying purchases after setup picks up purchases that were paid but
                        // never verified or consumed, such as ones left after an earlier
                        // verification network error.
                        queryPurchases();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    JoyLogger.e(GoogleIAP.class,"BillingServiceDisconnected");
                    // Clearing the flag lets startConnection run again from reConnect.
                    mIsConnect = false;
                }
            });

        }
    }

    /**
     * Only in-app (consumable) products are queried. Purchases found here go through the same
     * verifyPurchase path as fresh ones. This runs after setup, on reVerifyPurchas and when a flow
     * reports ITEM_ALREADY_OWNED.
     */
    private void queryPurchases(){
        if (!billingClient.isReady()) {
            JoyLogger.e(getClass(),"queryPurchases: BillingClient is not ready");
            return;
        }
        JoyLogger.i(this.getClass(), "send queryPurchases request");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        JoyLogger.i(GoogleIAP.class,"queryPurchases() result code:" + responseCode + " message:" + debugMessage);
                        // An empty result returns with no callback to Calrevia.
                        if(list.size() == 0)return;
                        verifyPurchase(list);
                    }
                });
    }

    /**
     * Each purchase has three outcomes. A server OK consumes it and reports SUCCESS with the order
     * id. A network error reports VERIFY_PURCHASE_ERROR and leaves it unconsumed. Any other error
     * reports ERROR and consumes it unless the error is a token error.
     */
    private void verifyPurchase(List<Purchase> list) {
        JoyLogger.i(this.getClass(), "queryPurchases list size:" + list.size());

        for (final Purchase purchase : list) {
            // Each purchase is checked on its own thread because Calrevia.checkOrder returns its
            // result synchronously, and the billing callback should not wait on it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String orderId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                    JoyLogger.i(GoogleIAP.class, " verifyPurchase orderID:" + orderId);
                    // The raw purchase JSON and its signature go to the server under the pay type
                    // "google". The returned code decides which branch below runs.
                    HttpDataEntity httpDataEntity = Calrevia.checkOrder("google",purchase.getOriginalJson(),purchase.getSignature());

                    // consumeAsync is started before reporting success but is not awaited; its
                    // result is only logged in onConsumeResponse.
                    if(httpDataEntity.getCode() == HttpURLConnection.HTTP_OK){
                        //验证成功 消耗包
                        consumePurchase(purchase);
                        //通知渠道侧发货
                        Calrevia.purchaseClose(CalreviaListener.ResultDefine.SUCCESS, orderId);
                    }else {
                        JoyLogger.e(GoogleIAP.class," verifyPurchase() error:"+httpDataEntity);
                        //网络错误时通知渠道重新验证，订单不消耗
                        if(httpDataEntity.isNetworkError()){
                            Calrevia.purchaseClose(CalreviaListener.ResultDefine.VERIFY_PURCHASE_ERROR, httpDataEntity.getMessage());
                            return;
                        }
                        //验证失败通知渠道侧
                        Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR, httpDataEntity.getMessage());
                        //验证失败需要消耗，若失败原因为token问题则不消耗
                        if(httpDataEntity.isTokenError())return;
                        JoyLogger.i(GoogleIAP.class," verifyPurchase() failed , consume now");
                        // Consuming a purchase that failed verification frees the product for a
                        // new purchase instead of leaving it stuck as already owned.
                        consumePurchase(purchase);
                    }
                }
            }).start();
        }

    }

    /**
     * Not-ready clients fail at once with ERROR. When the PRODUCT_DETAILS feature is supported the
     * work moves to purchaseWithProduct; otherwise the SkuDetails cache is used.
     */
    void doPurchase(final Activity activity,String productId,String orderId){
        JoyLogger.i(GoogleIAP.class,"start doPurchase productID:"+productId+" orderID:"+orderId);
        if (!billingClient.isReady()) {
            JoyLogger.e(this.getClass(),"launchBillingFlow: BillingClient is not ready");
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
            return;
        }

        if (isProductDetailsSupported()) {
            purchaseWithProduct(activity,productId,orderId);
            return;
        }

        // An empty cache fails this attempt with SKUS_DETAILS_LIST_EMTPY but sends a fresh query
        // that includes the requested id, so a retry after the response arrives can succeed.
        if(skusDetailList.size() == 0){
            JoyLogger.e(this.getClass(),"skusDetailList is empty, need to querySkuDetails again");
            //内部缓存SkuDetails商品列表为空，则把商品加入查询列表并向Google申请一次查询，
            //Google返回结果更新SkuDetails，下次调用支付流程时即可使用
            if (skusList != null && !skusList.contains(productId)) {
                skusList.add(productId);
            }
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.SKUS_DETAILS_LIST_EMTPY,LanguageManager.getInstance().purchaseFailed());
            //向Google申请一次查询，Google返回结果更新SkuDetails
            querySkuDetails();
            return;
        }

        // A non-empty cache without this id also fails. Here no query is sent and the id is not
        // added to skusList.
        SkuDetails skuDetails = skusDetailList.get(productId);
        if(skuDetails == null) {
            JoyLogger.i(GoogleIAP.class,"doPurchase error, can not find this product Id");
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.SKUS_DETAILS_LIST_EMTPY,LanguageManager.getInstance().purchaseFailed());
            return;
        }

        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(orderId)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        JoyLogger.i(this.getClass(),"launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        // OK only means the flow was launched. The actual outcome arrives later in
        // onPurchasesUpdated.
        if(responseCode != BillingClient.BillingResponseCode.OK){
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
        }
    }

    /**
     * Mirrors the SkuDetails path with ProductDetails. A missing id here reports ERROR rather than
     * SKUS_DETAILS_LIST_EMTPY, and an empty cache is handled the same way.
     */
    private void purchaseWithProduct(final Activity activity,String productId,String orderId){
        if(productDetailsMap.size() == 0){
            JoyLogger.e(this.getClass(),"skusDetailList is empty, need to querySkuDetails again");
            //内部缓存ProductDetails商品列表为空，则把商品加入查询列表并向Google申请一次查询，
            //Google返回结果更新ProductDetails，下次调用支付流程时即可使用
            if (skusList != null && !skusList.contains(productId)) {
                skusList.add(productId);
            }
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.SKUS_DETAILS_LIST_EMTPY,LanguageManager.getInstance().purchaseFailed());
            //向Google申请一次查询，Google返回结果更新ProductDetails
            querySkuDetails();
            return;
        }

        ProductDetails productDetails = productDetailsMap.get(productId);
        if(productDetails == null) {
            JoyLogger.e(this.getClass(),"can not find this product with id = " + productId);
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
            return;
        }

        // Exactly one product goes into each billing flow.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(orderId)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, purchaseParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        JoyLogger.i(this.getClass(),"launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        if(responseCode != BillingClient.BillingResponseCode.OK){
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
        }
    }
    @Override
    public void purchase(Activity activity, String productId, int amount, String currencyType, String extend) {
        Map<String, Object> params = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(extend);
            //解析获取jsonObject的所有key
            Iterator<String> iterator = jsonObject.keys();
            //遍历放到HashMap
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                params.put(key, jsonObject.getString(key));
            }

            // product_id 商品ID
            params.put("product_id", productId);
            params.put("amount", amount);
            // currency，货币类型
            params.put("currency", currencyType);
            // pay_type，支付渠道类型
            params.put("pay_type", "google");
            // The assembled params are handed to Calrevia.getOrder. This method launches no
            // billing flow itself.
            Calrevia.getOrder(params,new GoogleGetOrderListener(activity, productId));
        }catch (JSONException e){
            JoyLogger.e(GoogleIAP.class,"purchase() ",e);
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,"JSONException");
        }
    }

    @Override
    public void reVerifyPurchas() {
        queryPurchases();
    }

    @Override
    public void onDestroy() {
        JoyLogger.i(this.getClass(),"ON_DESTROY");
        // Only a ready client is closed, and the flag is cleared with it. A new client is only
        // built by init.
        if (billingClient.isReady()) {
            JoyLogger.i(this.getClass(),"BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
            mIsConnect = false;
        }
    }

    @Override
    public void reConnect(Activity activity) {
        startConnection();
    }

    @Override
    public void sendExtData(Activity activity, String key, String param) {
        JoyLogger.i(this.getClass(),"sendExtData type:"+ key + " data:" +param);
        if("set_skusList".equals(key))
            setSkusList(activity, param);

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if(billingResult == null){
            JoyLogger.e(this.getClass(), "onPurchasesUpdated: null BillingResult");
            Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        JoyLogger.i(this.getClass(), "onPurchasesUpdated code:"+responseCode+" msg:"+debugMessage);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // 购买成功
                if (list == null) {
                    JoyLogger.e(getClass(),"onPurchasesUpdated: null purchase list");
                    Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
                } else {
                    // The list may hold several purchases. Each is verified on its own thread and
                    // reports separately.
                    verifyPurchase(list);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // 用户取消购买
                JoyLogger.i(this.getClass(), "onPurchasesUpdated: User canceled the purchase");
                Calrevia.purchaseClose(CalreviaListener.ResultDefine.CANCER,LanguageManager.getInstance().purchaseCancelled());
            break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // 向此方法传入无效的参数,无效的商品ID
                JoyLogger.e(this.getClass(), "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys." );
                Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // 已经拥有该款商品，说明有未被消耗的商品
                // 重新查询用户的购买信息并验证
                JoyLogger.i(this.getClass(),"onPurchasesUpdated: The user already owns this item");
                // An owned item means an earlier purchase is still unconsumed. Verifying it
                // through queryPurchases consumes it, so a later attempt can buy again.
                queryPurchases();
                break;
            default:
                // Every other code, for example SERVICE_UNAVAILABLE, is reported as a generic
                // purchase failure.
                Calrevia.purchaseClose(CalreviaListener.ResultDefine.ERROR,LanguageManager.getInstance().purchaseFailed());
        }
    }

    /**
     * Consuming the purchase token releases the in-app product so it can be bought again.
     */
    private void consumePurchase(Purchase purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        JoyLogger.i(this.getClass(),"start consumePurchase:"+purchase);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // The result comes back to onConsumeResponse on this instance.
        billingClient.consumeAsync(consumeParams,this);
    }
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        JoyLogger.i(this.getClass(),"onConsumeResponse token:"+purchaseToken);
        // Failures are only logged and not retried here. The purchase stays owned, so a later
        // queryPurchases returns it and verifies it again.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            JoyLogger.i(this.getClass(),"onConsumeResponse success");
        }else {
            JoyLogger.e(this.getClass(),"onConsumeResponse error code:"+billingResult.getResponseCode()+" msg:"+billingResult.getDebugMessage());
        }
    }

    /**
     * Decides between the ProductDetails and SkuDetails APIs. querySkuDetails and doPurchase both
     * use this check, so a purchase looks up the same map that the query filled. It returns false
     * before init.
     */
    private boolean isProductDetailsSupported() {
        if (billingClient == null) {
            return false;
        }
        BillingResult billingResult =
                billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private void querySkuDetails(){
        // With no ids there is nothing to query, and no detail callback is sent to Calrevia.
        if(skusList == null || skusList.size() == 0){
            JoyLogger.e(this.getClass(),"skusList is null,please check your params while calling CalreviaProxy.getInstance().init（……）");
            return;
        }
        if (isProductDetailsSupported()){
            JoyLogger.i(this.getClass(),"send queryProductDetailsAsync request:"+skusList.toString());
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // One INAPP Product entry is built per id. Duplicate ids are passed as they are.
            for (String skuId: skusList) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,this);
            return;
        }

        JoyLogger.w(this.getClass(),"low google play version, do not support PRODUCT_DETAILS");

        JoyLogger.i(this.getClass(),"send querySkuDetailsAsync request:"+skusList.toString());
        // The SkuDetails request takes the id list directly. Its response goes to
        // onSkuDetailsResponse.
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setType(BillingClient.ProductType.INAPP).setSkusList(skusList);
        billingClient.querySkuDetailsAsync(
                params.build(), this
        );
    }

    /**
     * Builds one JSON object per cached SkuDetails. The price is micros divided by one million as
     * a float, so 1990000 becomes "1.99". The symbol is the text before the first digit of the
     * formatted price, so "$1.99" gives "$".
     */
    private void SetSkusListClose(){
        JSONArray array = new JSONArray();
        for (SkuDetails skuDetails : skusDetailList.values()) {
            JSONObject json = new JSONObject();
            try {
                json.put("productId", skuDetails.getSku());
                json.put("price", String.valueOf(skuDetails.getPriceAmountMicros() / 1000000f));
                json.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                // The extracted prefix is trimmed and has no-break spaces removed, so a formatted
                // price whose symbol is followed by such a space still yields just the symbol.
                String sym = getCurrencySymbol(skuDetails.getPrice()).trim().replace("\u00A0", "");
                json.put("priceCurrencySymbol", sym);
            } catch (JSONException e) {
                JoyLogger.e(GoogleIAP.class,"SetSkusListClose() json error:"+e.getLocalizedMessage());
            }
            array.put(json);
        }
        // The whole cache is reported, not only this response, so ids cached by earlier queries
        // appear again.
        Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.SUCCESS,array.toString());
    }

    /**
     * Products without one-time offer details, which are not priced as one-time purchases, are
     * skipped. The rest are serialized like SetSkusListClose, with price micros divided by one
     * million.
     */
    private void SetProductListClose(){
        JSONArray array = new JSONArray();
        for (ProductDetails productDetails : productDetailsMap.values()) {
            ProductDetails.OneTimePurchaseOfferDetails purchaseDetails = productDetails.getOneTimePurchaseOfferDetails();
            if(purchaseDetails == null){
                continue;
            }

            JSONObject json = new JSONObject();
            try {
                json.put("productId", productDetails.getProductId());
                json.put("price", String.valueOf(purchaseDetails.getPriceAmountMicros() / 1000000f));
                json.put("priceCurrencyCode", purchaseDetails.getPriceCurrencyCode());

                String price = purchaseDetails.getFormattedPrice();
                // Here no-break spaces are removed from the whole formatted price before the
                // prefix is taken, and the prefix itself is not trimmed.
                String sym = getCurrencySymbol(price.trim().replace("\u00A0", ""));
                json.put("priceCurrencySymbol", sym);
            } catch (JSONException e) {
                JoyLogger.e(GoogleIAP.class,"SetSkusListClose() json error:"+e.getLocalizedMessage());
            }
            array.put(json);
        }
        Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.SUCCESS,array.toString());
    }

    /**
     * Returns everything before the first ASCII digit. A null price or one with no digit gives "".
     * A price that starts with its digits, such as "1,99 €", also gives "" because the prefix is
     * empty.
     */
    private String getCurrencySymbol(String price){
        if(price == null) return "";
        int idx = -1;
        for (int i = 0, len = price.length(); i < len; i++) {
            if (price.charAt(i) >= '0' && price.charAt(i) <= '9') {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
           return price.substring(0, idx);
        }
        return "";
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if(billingResult == null){
            JoyLogger.e(this.getClass(), "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                JoyLogger.i(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (list == null) {
                    JoyLogger.i(this.getClass(),"onSkuDetailsResponse: null SkuDetails list");

                } else {
                    for (SkuDetails skuDetails : list) {
                        JoyLogger.i(this.getClass(),"onSkuDetailsResponse:"+skuDetails.toString());
                        String sku = skuDetails.getSku();
                        // An id already cached keeps its first SkuDetails, so a later query does
                        // not replace stored prices.
                        if(!skusDetailList.containsKey(sku)){
                            skusDetailList.put(sku,skuDetails);
                        }
                    }
                }
                //SKUS列表查询结果返回 调用close接口
                SetSkusListClose();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.CANCER,debugMessage);
                JoyLogger.i(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // A disconnected service falls through to the unavailable case, and both report ERROR.
            // mIsConnect is not changed here.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // 服务断开
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                // 网络错误
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // 计费不可用
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                // 商品不可用
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // 向此方法传入无效的参数,无效的商品ID
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                // 查询商品失败
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // Codes not listed above are only logged, so no SetSkusListClose callback is sent for
            // them.
            default:
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                JoyLogger.i(this.getClass(),"onSkuDetailsResponse: " + responseCode + " debugMessage:" + debugMessage);
                for (ProductDetails productDetails: list) {
                    JoyLogger.i(this.getClass(),"onSkuDetailsResponse:"+productDetails.toString());
                    String productId = productDetails.getProductId();
                    // As with SkuDetails, the first ProductDetails stored for an id is kept.
                    if(!productDetailsMap.containsKey(productId)){
                        productDetailsMap.put(productId,productDetails);
                    }
                }
                //SKUS列表查询结果返回 调用close接口
                SetProductListClose();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.CANCER,debugMessage);
                JoyLogger.i(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // 服务断开
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                // 网络错误
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                // 计费不可用
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                // 商品不可用
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                // 向此方法传入无效的参数,无效的商品ID
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ERROR:
                // 查询商品失败
                Calrevia.SetSkusListClose(CalreviaListener.ResultDefine.ERROR,debugMessage);
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // Unlisted codes end with a log entry only, and no callback is sent.
            default:
                JoyLogger.e(this.getClass(),"onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }
}
