/*
 * Covers purchases, product lookups and order queries through the bridge with a guest logged in,
 * and PlayStore decides how each billing flow ends. setUp resets PlayStore before start, then
 * initializes and logs in. So each test begins with a logged-in guest and a store whose next flow
 * ends cancelled unless payNextFlow is called first. Payments made outside the flow arrive through
 * payOutsideTheApp, and the tests poll UnityPlayer.messages for the notices the SDK sends
 * unprompted.
 */
package com.lannorio.unity3dAndroid_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;
import com.dalvatra.lib.purchase.google.GoogleBillingCode;
import com.dalvatra.voyage.enums.BusinessCode;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchases, products and orders through VoyageUnityBridge, with the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoyagePurchaseTest {

    private UnityGame game;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so that availability or payments set by an earlier test do not carry
        // into this one.
        PlayStore.reset();
        game = UnityGame.start().initialized();
        game.bridge.guestLogin("guest", false);
        assertEquals(0, game.reply("guest").getInt("code"));
    }

    private JSONObject buy(String id, String cpOrderNo, String productId) throws Exception {
        // Every purchase sends the same extra JSON, and the bridge answers under the given id once
        // the flow ends.
        game.bridge.purchase(id, cpOrderNo, productId, "{\"server\":\"s1\"}");
        return game.reply(id);
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndConsumed() throws Exception {
        PlayStore.payNextFlow();
        JSONObject paid = buy("buy", "cp-1001", "gem.60");
        assertEquals(paid.toString(), 0, paid.getInt("code"));
        assertTrue(paid.getBoolean("result"));

        // orderQuery answers true for an order that was paid and verified.
        game.bridge.orderQuery("query", "cp-1001");
        assertTrue(game.reply("query").getBoolean("result"));
        // consumed: the same product can be bought again
        PlayStore.payNextFlow();
        assertEquals(0, buy("again", "cp-1002", "gem.60").getInt("code"));
    }

    @Test
    public void aPurchaseLeftUnpaidIsCancelledAndItsOrderStaysOpen() throws Exception {
        // Without payNextFlow the flow ends as a user cancel, and the order stays open, so
        // orderQuery answers code 0 with result false.
        assertEquals(GoogleBillingCode.BILLING_USER_CANCELED.code(), buy("buy", "cp-2001", "gem.300").getInt("code"));
        game.bridge.orderQuery("query", "cp-2001");
        JSONObject query = game.reply("query");
        assertEquals(0, query.getInt("code"));
        assertEquals(false, query.getBoolean("result"));
    }

    @Test
    public void purchaseRulesAndRefusals() throws Exception {
        // An order number containing the Ω character is refused with PARAMETER_INVALID; the same
        // character separates the fields in the payloads given to payOutsideTheApp below.
        assertEquals(BusinessCode.PARAMETER_INVALID.getCode(), buy("reserved", "cp-\u03a9-1", "gem.60").getInt("code"));
        // An unknown product gives 40001, and with billing unavailable the store's
        // PURCHASE_UNAVAILABLE code comes back.
        assertEquals(40001, buy("unknown", "cp-3001", "gem.999").getInt("code"));
        PlayStore.setBillingAvailable(false);
        assertEquals(GoogleBillingCode.PURCHASE_UNAVAILABLE.code(), buy("unavailable", "cp-3002", "gem.60").getInt("code"));

        game.bridge.logout("logout");
        game.reply("logout");
        assertEquals(BusinessCode.NOT_LOGIN.getCode(), buy("logged out", "cp-3003", "gem.60").getInt("code"));
    }

    @Test
    public void aPurchaseFinishedOutsideTheFlowReachesTheGlobalCallback() throws Exception {
        // The global callback is registered so that a payment completing outside the flow can be
        // reported on OnSDKNotificationCallback.
        game.bridge.registerGlobalCallback();
        // This purchase ends unpaid but leaves an order on the backend, whose order number the
        // later payment payload carries.
        buy("unpaid", "cp-4001", "gem.60");
        // the payment clears later, outside the flow, for the order the game created
        PlayStore.payOutsideTheApp("gem_60", "gem.60\u03a90\u03a9cp-4001",
                UnityGame.backend().orderNo("cp-4001") + "\u03a9USD\u03a90.99", true);
        JSONObject notice = null;
        // notice keeps the last OnSDKNotificationCallback message found, with the main looper
        // idled between scans; if none arrives within 10 seconds, notice stays null and the assert
        // below throws.
        for (long end = System.currentTimeMillis() + 10_000; notice == null && System.currentTimeMillis() < end; ) {
            game.reply("unpaid");
            for (String[] message : UnityPlayer.messages.toArray(new String[0][])) {
                if (message[1].equals("OnSDKNotificationCallback")) {
                    notice = new JSONObject(message[2]);
                }
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(String.valueOf(notice), 0, notice.getInt("code"));
        // The notice names the game's own order number, so the outside payment was matched to the
        // order created above.
        assertEquals("cp-4001", notice.getJSONObject("result").getJSONObject("cpRecord").getString("cpOrderNo"));
    }

    @Test
    public void anUnhandledPurchaseIsFoundAndVerified() throws Exception {
        // Unlike the previous test, this payment is passed with false and is found only when
        // checkUnhandledPurchase runs, which reports on OnCheckUnhandledPurchaseCallback.
        buy("unpaid", "cp-5001", "gem.60");
        // paid while the game was not running
        PlayStore.payOutsideTheApp("gem_60", "gem.60\u03a90\u03a9cp-5001",
                UnityGame.backend().orderNo("cp-5001") + "\u03a9USD\u03a90.99", false);
        game.bridge.checkUnhandledPurchase();
        JSONObject found = null;
        for (long end = System.currentTimeMillis() + 10_000; found == null && System.currentTimeMillis() < end; ) {
            for (String[] message : UnityPlayer.messages.toArray(new String[0][])) {
                if (message[1].equals("OnCheckUnhandledPurchaseCallback")) {
                    found = new JSONObject(message[2]);
                }
            }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(String.valueOf(found), 0, found.getInt("code"));
        // Once found and verified, the order shows as paid.
        game.bridge.orderQuery("query", "cp-5001");
        assertTrue(game.reply("query").getBoolean("result"));
    }

    @Test
    public void productCheckAndDetailWithTheStorePrice() throws Exception {
        // productCheck maps the game's id gem.300 to the store's gem_300, and an unknown id gives
        // 40001.
        game.bridge.productCheck("check", "gem.300");
        JSONObject check = game.reply("check");
        assertEquals("gem_300", check.getJSONObject("result").getString("thirdProductId"));
        game.bridge.productCheck("missing", "gem.999");
        assertEquals(40001, game.reply("missing").getInt("code"));

        // The detail carries the store's localized price, where 4990000 micros is 4.99 in
        // millionths of the currency unit.
        game.bridge.getProductDetail("detail", "gem.300");
        JSONObject detail = game.reply("detail");
        assertEquals(detail.toString(), 0, detail.getInt("code"));
        JSONObject price = detail.getJSONObject("result").getJSONObject("productLocalizeConfig");
        assertEquals("$4.99", price.getString("formattedPrice"));
        assertEquals(4990000, price.getLong("priceAmountMicros"));
        // product type 1 is a subscription in the store
        game.bridge.getProductDetail("card", "card.month");
        // A subscription product is also looked up and answers code 0.
        assertEquals(0, game.reply("card").getInt("code"));
    }
}
