// Stand-in for Google Play Billing's BillingClient (no registry here serves it): answers as a store where nothing has been paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    private static final Object LOCK = new Object();
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<BillingClient> connected = new LinkedHashSet<>();
    private static boolean productDetailsSupported = true;
    private static boolean nextFlowPaid = false;

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private volatile boolean ready;
    private volatile BillingClientStateListener stateListener;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Pending purchases must be enabled.");
            return new BillingClient(context, listener);
        }
    }

    // Test controls: the store's state is shared by all clients.

    public static void addTestProduct(String productId, long priceAmountMicros, String currencyCode, String formattedPrice) {
        synchronized (LOCK) {
            catalogue.put(productId, new ProductDetails(productId, ProductType.INAPP,
                    new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, currencyCode, formattedPrice)));
        }
    }

    public static void setProductDetailsSupported(boolean supported) {
        synchronized (LOCK) {
            productDetailsSupported = supported;
        }
    }

    public static void setNextFlowPaid(boolean paid) {
        synchronized (LOCK) {
            nextFlowPaid = paid;
        }
    }

    public static void disconnect() {
        List<BillingClient> clients;
        synchronized (LOCK) {
            clients = new ArrayList<>(connected);
            connected.clear();
        }
        for (BillingClient client : clients) {
            client.ready = false;
            final BillingClientStateListener listener = client.stateListener;
            if (listener != null) post(listener::onBillingServiceDisconnected);
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            catalogue.clear();
            owned.clear();
            connected.clear();
            productDetailsSupported = true;
            nextFlowPaid = false;
        }
    }

    // Client calls.

    public void startConnection(final BillingClientStateListener listener) {
        synchronized (LOCK) {
            connected.add(this);
        }
        stateListener = listener;
        // The client is ready at once and setup always reports OK, whereas the Play library
        // connects to the store service asynchronously and can report a failed setup.
        ready = true;
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        synchronized (LOCK) {
            connected.remove(this);
        }
        ready = false;
        stateListener = null;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) return notReady();
        synchronized (LOCK) {
            // Only PRODUCT_DETAILS can be reported as supported here; every other feature,
            // subscriptions included, gives FEATURE_NOT_SUPPORTED, while the Play library answers
            // according to the store on the device.
            if (FeatureType.PRODUCT_DETAILS.equals(feature) && productDetailsSupported) {
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature is not supported: " + feature);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params == null ? null : params.productId();
        // The activity is ignored and no purchase screen appears: the outcome comes only from
        // setNextFlowPaid, which each flow clears. In the Play library, the user decides in the
        // store's own screen.
        if (!ready) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Client is not ready.");
        if (productId == null) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "The flow params name no product.");
        BillingResult outcome;
        List<Purchase> purchases = null;
        synchronized (LOCK) {
            boolean paid = nextFlowPaid;
            nextFlowPaid = false;
            if (ownedProduct(productId)) {
                outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (paid) {
                Purchase purchase = newPurchase(productId, params.obfuscatedAccountId);
                owned.put(purchase.getPurchaseToken(), purchase);
                purchases = new ArrayList<>();
                purchases.add(purchase);
                outcome = new BillingResult(BillingResponseCode.OK, "");
            } else {
                outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "The user canceled the purchase.");
            }
        }
        final BillingResult result = outcome;
        final List<Purchase> list = purchases;
        post(() -> purchasesListener.onPurchasesUpdated(result, list));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        BillingResult result = notReady();
        if (ready) {
            synchronized (LOCK) {
                if (!productDetailsSupported) {
                    result = new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Product details are not supported.");
                } else {
                    for (QueryProductDetailsParams.Product product : params.productList) {
                        ProductDetails details = catalogue.get(product.productId);
                        if (details != null && details.productType.equals(product.productType) && !found.contains(details)) {
                            found.add(details);
                        }
                    }
                    result = new BillingResult(BillingResponseCode.OK, "");
                }
            }
        }
        final BillingResult answer = result;
        post(() -> listener.onProductDetailsResponse(answer, found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        BillingResult result = notReady();
        if (ready) {
            synchronized (LOCK) {
                for (String sku : new LinkedHashSet<>(params.skusList)) {
                    ProductDetails details = catalogue.get(sku);
                    if (details != null && details.productType.equals(params.type)) {
                        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                        found.add(new SkuDetails(sku, offer.getPriceAmountMicros(), offer.getPriceCurrencyCode(), offer.getFormattedPrice()));
                    }
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        final BillingResult answer = result;
        post(() -> listener.onSkuDetailsResponse(answer, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> found = new ArrayList<>();
        BillingResult result = notReady();
        if (ready) {
            if (ProductType.INAPP.equals(params.productType)) {
                synchronized (LOCK) {
                    found.addAll(owned.values());
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        final BillingResult answer = result;
        post(() -> listener.onQueryPurchasesResponse(answer, found));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.purchaseToken;
        BillingResult result = notReady();
        if (ready) {
            synchronized (LOCK) {
                result = owned.remove(token) != null
                        ? new BillingResult(BillingResponseCode.OK, "")
                        : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has this token.");
            }
        }
        final BillingResult answer = result;
        post(() -> listener.onConsumeResponse(answer, token));
    }

    private static BillingResult notReady() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready.");
    }

    private static boolean ownedProduct(String productId) {
        for (Purchase purchase : owned.values()) {
            if (productId.equals(purchase.productId())) return true;
        }
        return false;
    }

    private Purchase newPurchase(String productId, String obfuscatedAccountId) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        String token = UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d",
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", token);
            json.put("obfuscatedAccountId", obfuscatedAccountId);
            json.put("quantity", 1);
            String text = json.toString();
            // The signature is the SHA-256 hex of the purchase JSON, not a Base64 signature made
            // with the app's license key as real Play purchases carry, so a check against that key
            // would reject it.
            return new Purchase(text, sha256Hex(text));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
