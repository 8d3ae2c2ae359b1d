package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Stand-in for Google Play Billing (billing is not rebuilt here): the members the purchase library
 * calls. It answers unpaid: a billing flow ends cancelled and nothing is owned, unless a test pays
 * through PlayStore. Its products come from catalogue.json.
 */
public final class PlayStore {

    private static Map<String, ProductDetails> catalogue;
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean payNextFlow;
    private static boolean billingAvailable = true;
    private static int orders;

    private PlayStore() {
    }

    /** Test hook: the next billing flow ends paid instead of cancelled. */
    public static synchronized void payNextFlow() {
        payNextFlow = true;
    }

    /** Test hook: whether this device can bill at all. */
    public static synchronized void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    /**
     * Test hook: a purchase paid outside the app's flow (e.g. a pending payment that cleared). A
     * running app hears of it; one that was not running finds it when it queries its purchases.
     */
    public static Purchase payOutsideTheApp(String productId, String accountId, String profileId, boolean appRunning) {
        Purchase purchase;
        synchronized (PlayStore.class) {
            purchase = buy(product(productId), accountId, profileId);
        }
        if (appRunning) {
            BillingClient.notifyConnected(purchase);
        }
        return purchase;
    }

    /** Forgets what was bought and the test hooks. */
    public static synchronized void reset() {
        owned.clear();
        payNextFlow = false;
        billingAvailable = true;
    }

    static synchronized boolean isBillingAvailable() {
        return billingAvailable;
    }

    static synchronized ProductDetails product(String productId) {
        if (catalogue == null) {
            catalogue = new LinkedHashMap<>();
            try (InputStream in = PlayStore.class.getResourceAsStream("catalogue.json")) {
                JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.getJSONObject(i);
                    catalogue.put(p.getString("productId"), new ProductDetails(p.getString("productId"),
                            p.getString("type"), p.getString("price"),
                            p.getLong("priceMicros"), p.getString("currency"), p.optString("offerToken", null)));
                }
            } catch (Exception e) {
                throw new IllegalStateException("billing catalogue unreadable", e);
            }
        }
        return catalogue.get(productId);
    }

    private static Purchase buy(ProductDetails product, String accountId, String profileId) {
        orders++;
        Purchase purchase = new Purchase("GPA.0000-" + orders, product.getProductId(), product.getProductType(),
                UUID.randomUUID().toString(), new AccountIdentifiers(accountId, profileId));
        owned.add(purchase);
        return purchase;
    }

    /** The end of a billing flow: owned already, paid (when a test said so) or cancelled. */
    static synchronized BillingResult completeFlow(BillingFlowParams params, List<Purchase> purchases) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(params.productId)) {
                return new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            }
        }
        if (!payNextFlow) {
            return new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled.");
        }
        payNextFlow = false;
        purchases.add(buy(product(params.productId), params.obfuscatedAccountId, params.obfuscatedProfileId));
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.productType.equals(productType)) {
                list.add(purchase);
            }
        }
        return list;
    }

    /** Consumes (removes) or acknowledges the purchase with that token; false when none is owned. */
    static synchronized boolean settle(String purchaseToken, boolean consume) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                if (consume) {
                    owned.remove(purchase);
                } else {
                    purchase.acknowledged = true;
                }
                return true;
            }
        }
        return false;
    }
}
