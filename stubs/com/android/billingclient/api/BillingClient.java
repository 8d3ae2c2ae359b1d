/*
 * Unlike Play Billing, which talks to the Play Store service, every answer here comes from the
 * in-process PlayStore catalogue and purchases, and is delivered by posting to the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for Google Play Billing (billing is not rebuilt here): the members the purchase library
 * calls. It answers unpaid: a billing flow ends cancelled and nothing is owned, unless a test pays
 * through PlayStore. Its products come from catalogue.json.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<BillingClient> CONNECTED = new ArrayList<>();
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Accepts a null listener and works without enablePendingPurchases, which does nothing
         * here; Play Billing's build() throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * A test hook with no counterpart in Play Billing: the listener of every connected client is
     * told of the purchase on the main looper.
     */
    static void notifyConnected(Purchase purchase) {
        List<BillingClient> clients;
        synchronized (CONNECTED) {
            clients = new ArrayList<>(CONNECTED);
        }
        for (BillingClient client : clients) {
            client.main.post(() -> client.listener.onPurchasesUpdated(OK, new ArrayList<>(Collections.singletonList(purchase))));
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // No CONNECTING state exists here, so getConnectionState stays DISCONNECTED until this
        // posted task runs. onBillingServiceDisconnected is never called.
        main.post(() -> {
            if (PlayStore.isBillingAvailable()) {
                connectionState = ConnectionState.CONNECTED;
                synchronized (CONNECTED) {
                    CONNECTED.add(this);
                }
                stateListener.onBillingSetupFinished(OK);
            } else {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
        synchronized (CONNECTED) {
            CONNECTED.remove(this);
        }
    }

    private BillingResult check() {
        return connectionState == ConnectionState.CONNECTED ? OK
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected.");
    }

    public BillingResult isFeatureSupported(String feature) {
        return FeatureType.PRODUCT_DETAILS.equals(feature) ? check()
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature.");
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (check() != OK) {
            return check();
        }
        if (PlayStore.product(params.productId) == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available.");
        }
        main.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            BillingResult result = PlayStore.completeFlow(params, purchases);
            listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases);
        });
        return OK;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener response) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = PlayStore.product(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                list.add(details);
            }
        }
        main.post(() -> response.onProductDetailsResponse(check(), check() == OK ? list : new ArrayList<>()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener response) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            ProductDetails details = PlayStore.product(sku);
            if (details != null && details.getProductType().equals(params.type)) {
                list.add(new SkuDetails(details));
            }
        }
        main.post(() -> response.onSkuDetailsResponse(check(), check() == OK ? list : null));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener response) {
        main.post(() -> response.onQueryPurchasesResponse(check(),
                check() == OK ? PlayStore.owned(params.productType) : new ArrayList<>()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener response) {
        main.post(() -> response.onConsumeResponse(settle(params.purchaseToken, true), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener response) {
        main.post(() -> response.onAcknowledgePurchaseResponse(settle(params.purchaseToken, false)));
    }

    private BillingResult settle(String purchaseToken, boolean consume) {
        if (check() != OK) {
            return check();
        }
        return PlayStore.settle(purchaseToken, consume) ? OK
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
    }
}
