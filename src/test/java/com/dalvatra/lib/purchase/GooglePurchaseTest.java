/*
 * Exercises GooglePurchase's product queries, purchase flow, owned-purchase query, consume and
 * common callback against PlayStore. PlayStore.reset() runs before each test, and tests call other
 * PlayStore methods to set up what the store does next. Every call reports through a Recorder, and
 * the test polls until the expected number of callbacks have arrived. Within a test, every call
 * goes through the one GooglePurchase instance.
 */
package com.dalvatra.lib.purchase;

import static com.dalvatra.lib.AndroidAnswers.runUntil;
import static com.dalvatra.lib.AndroidAnswers.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.dalvatra.lib.api.ICallback;
import com.dalvatra.lib.purchase.google.GoogleBillingCode;
import com.dalvatra.lib.purchase.google.GoogleProductType;
import com.dalvatra.lib.purchase.google.GooglePurchase;
import com.dalvatra.lib.purchase.google.ProductQuery;
import com.dalvatra.lib.purchase.google.ProductQueryResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The Play billing client of the purchase library against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {

    static class Recorder<T> implements ICallback<T> {
        /**
         * Parallel lists, with one code and one result added per callback in arrival order.
         */
        final List<Integer> codes = new ArrayList<>();
        final List<T> results = new ArrayList<>();

        @Override
        public void onCallback(int apiCode, String message, T result) {
            codes.add(apiCode);
            results.add(result);
        }
    }

    private Activity game;
    /**
     * JUnit builds a new test instance per test, so each test gets its own GooglePurchase.
     */
    private final GooglePurchase purchase = new GooglePurchase();

    @Before
    public void setUp() {
        PlayStore.reset();
        game = startGame();
    }

    private ProductDetails details(String productId, GoogleProductType type) throws Exception {
        Recorder<ProductQueryResult> found = new Recorder<>();
        purchase.queryProductDetail(game, productId, type, found);
        runUntil(() -> !found.codes.isEmpty());
        // A null result means the product was not found, and that case returns null, as "unknown"
        // shows below.
        return found.results.get(0) == null ? null : found.results.get(0).getProductDetails();
    }

    private Recorder<Purchase> buy(ProductDetails product) throws Exception {
        Recorder<Purchase> bought = new Recorder<>();
        purchase.purchase(game, product, "account-1", "profile-1", bought);
        runUntil(() -> !bought.codes.isEmpty());
        return bought;
    }

    @Test
    public void productDetailsComeFromTheStore() throws Exception {
        ProductDetails gems = details("gem_60", GoogleProductType.CONSUME);
        // The price is in micros: 990000 micros is 0.99 of the currency.
        assertEquals(990000, gems.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
        assertEquals("vip-pass-offer",
                details("vip_pass", GoogleProductType.SUBSCRIBE).getSubscriptionOfferDetails().get(0).getOfferToken());
        assertNull(details("unknown", GoogleProductType.CONSUME));

        Recorder<List<ProductQueryResult>> both = new Recorder<>();
        purchase.queryProductDetail(game, List.of(new ProductQuery("gem_60", GoogleProductType.CONSUME),
                new ProductQuery("gem_300", GoogleProductType.CONSUME)), both);
        runUntil(() -> !both.codes.isEmpty());
        // Two queries in one call give a single callback whose result is a list of two.
        assertEquals(2, both.results.get(0).size());
    }

    @Test
    public void aFlowNobodyPaysEndsCancelled() throws Exception {
        // Nothing called payNextFlow, so the flow ends with BILLING_USER_CANCELED and no purchase
        // is owned afterwards.
        Recorder<Purchase> bought = buy(details("gem_60", GoogleProductType.CONSUME));

        assertEquals(List.of(GoogleBillingCode.BILLING_USER_CANCELED.code()), bought.codes);
        Recorder<Purchase> owned = new Recorder<>();
        purchase.queryPurchase(game, owned);
        // queryPurchase reports twice per call, so the test waits for both reports, and with
        // nothing owned both are QUERY_BILLING_EMPTY.
        runUntil(() -> owned.codes.size() == 2);
        assertEquals(List.of(GoogleBillingCode.QUERY_BILLING_EMPTY.code(), GoogleBillingCode.QUERY_BILLING_EMPTY.code()), owned.codes);
    }

    @Test
    public void aPaidFlowIsOwnedUntilConsumed() throws Exception {
        PlayStore.payNextFlow();
        Recorder<Purchase> bought = buy(details("gem_60", GoogleProductType.CONSUME));
        assertEquals(List.of(GoogleBillingCode.SUCCESS.code()), bought.codes);
        Purchase paid = bought.results.get(0);
        // The profile id passed to purchase comes back on the purchase's account identifiers.
        assertEquals("profile-1", paid.getAccountIdentifiers().getObfuscatedProfileId());

        // buying it again hands back the unconsumed purchase, to be verified and consumed
        Recorder<Purchase> again = buy(details("gem_60", GoogleProductType.CONSUME));
        // The cast picks the primitive assertEquals, because codes holds Integer values.
        assertEquals(GoogleBillingCode.SUCCESS.code(), (int) again.codes.get(0));
        assertEquals(paid.getPurchaseToken(), again.results.get(0).getPurchaseToken());

        Recorder<Purchase> owned = new Recorder<>();
        purchase.queryPurchase(game, owned);
        runUntil(() -> owned.codes.size() == 2);
        // One of the two reports is SUCCESS, for the purchase still owned.
        assertTrue(owned.codes.contains(GoogleBillingCode.SUCCESS.code()));

        List<Integer> consumed = new ArrayList<>();
        purchase.consumePurchase(game, paid, (code, message, result) -> consumed.add(code));
        runUntil(() -> !consumed.isEmpty());
        // The first consume reports 0. Consuming the same purchase again reports 8, as checked
        // below.
        assertEquals(List.of(0), consumed);
        purchase.consumePurchase(game, paid, (code, message, result) -> consumed.add(code));
        runUntil(() -> consumed.size() == 2);
        assertEquals(8, (int) consumed.get(1));
    }

    @Test
    public void aPurchaseFinishedOutsideTheFlowReachesTheCommonCallback() throws Exception {
        details("gem_60", GoogleProductType.CONSUME);
        Recorder<Purchase> common = new Recorder<>();
        purchase.setCommonPurchaseCallback(common);
        PlayStore.payOutsideTheApp("gem_300", "account-1", "profile-1", true);
        runUntil(() -> !common.codes.isEmpty());

        assertEquals(List.of(GoogleBillingCode.SUCCESS.code()), common.codes);
        // The common callback gets the gem_300 purchase made outside the flow, not the gem_60
        // product queried first.
        assertEquals(List.of("gem_300"), common.results.get(0).getProducts());
    }

    @Test
    public void billingUnavailableOnTheDevice() throws Exception {
        PlayStore.setBillingAvailable(false);
        Recorder<ProductQueryResult> found = new Recorder<>();
        purchase.queryProductDetail(game, "gem_60", GoogleProductType.CONSUME, found);
        runUntil(() -> !found.codes.isEmpty());

        // With billing unavailable, a details query reports PURCHASE_UNAVAILABLE.
        assertEquals(List.of(GoogleBillingCode.PURCHASE_UNAVAILABLE.code()), found.codes);
    }
}
