/*
 * Exercises login, bind, logout and account closing through the bridge against the local backend,
 * for guest, Google, LINE and One Tap accounts. When a bridge call opens a sign-in page,
 * answerSignIn hosts it in the transparent activity and feeds back a result code and intent in
 * place of the user. reply then runs the loopers until the bridge's answer arrives. Several tests
 * call UnityGame.start a second time to model a relaunch, which resets the SDK's in-memory state
 * while stored preferences remain unless a test clears them.
 */
package com.lannorio.unity3dAndroid_lib;

import static com.dalvatra.lib.AndroidAnswers.startTransparentActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalvatra.lib.util.view.ITransparentActivity;
import com.dalvatra.voyage.enums.BusinessCode;
import com.dalvatra.voyage.utils.IRuntimeConfig;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.linecorp.linesdk.auth.LineLoginApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Login, bind and account jobs through VoyageUnityBridge, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoyageLoginTest {

    /** The sign-in page the SDK opened, answered with resultCode and data. */
    static void answerSignIn(int resultCode, Intent data) {
        // Must follow the bridge call that opens the page, because getNextStartedActivityForResult
        // reads the intent that call started; the result goes back through receiveResult as
        // Android would deliver it.
        ActivityController<ITransparentActivity> controller = startTransparentActivity();
        Intent page = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(page, resultCode, data);
    }

    /**
     * Builds the extra a Google sign-in result carries, a GoogleSignInAccount parsed from JSON
     * with the given id token; reusing a token reaches the same Google account on the backend.
     */
    static Intent googleAccount(String idToken) throws Exception {
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"42\",\"tokenId\":\""
                + idToken + "\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}"));
    }

    /**
     * Logs in as a guest without the persisted-id picker and returns the bridge's reply.
     */
    static JSONObject guestLogin(UnityGame game) throws Exception {
        game.bridge.guestLogin("guest", false);
        return game.reply("guest");
    }

    @Test
    public void guestLoginCreatesAnAccountAndAutoLoginKeepsIt() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        JSONObject guest = guestLogin(game);
        assertEquals(guest.toString(), 0, guest.getInt("code"));
        JSONObject account = guest.getJSONObject("result");
        // register is true on the first guest login, and these replies report a guest with
        // loginType 1.
        assertTrue(account.getBoolean("register"));
        assertEquals(1, account.getInt("loginType"));

        // A second guest login while already logged in is refused with ALREADY_LOGIN.
        game.bridge.guestLogin("twice", false);
        assertEquals(BusinessCode.ALREADY_LOGIN.getCode(), game.reply("twice").getInt("code"));

        // the game starts again: the stored token logs the same account in
        UnityGame again = UnityGame.start().initialized();
        // The relaunch keeps the token stored by the first login, so autoLogin returns the same
        // openId.
        again.bridge.autoLogin("auto");
        JSONObject auto = again.reply("auto");
        assertEquals(auto.toString(), 0, auto.getInt("code"));
        assertEquals(account.getString("openId"), auto.getJSONObject("result").getString("openId"));
    }

    @Test
    public void autoLoginWithoutATokenFails() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        // On a fresh start there is no stored token, so autoLogin fails with
        // LOGIN_FAILED_EMPTY_TOKEN.
        game.bridge.autoLogin("auto");
        assertEquals(BusinessCode.LOGIN_FAILED_EMPTY_TOKEN.getCode(), game.reply("auto").getInt("code"));
    }

    @Test
    public void persistedGuestIdFallsBackWhenThePickerIsCancelled() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        // Passing true asks to persist the guest id, which opens a folder picker; cancelling the
        // picker still completes the guest login.
        game.bridge.guestLogin("guest", true);
        answerSignIn(Activity.RESULT_CANCELED, null);
        JSONObject guest = game.reply("guest");
        assertEquals(guest.toString(), 0, guest.getInt("code"));
    }

    @Test
    public void thePersistedGuestIdSurvivesTheAppsData() throws Exception {
        // The folder handed back to the picker is the one DocumentTree installs, and the saved id
        // file is read below from DocumentTree.root.
        Uri folder = DocumentTree.install();
        UnityGame game = UnityGame.start().initialized();
        game.bridge.guestLogin("guest", true);
        answerSignIn(Activity.RESULT_OK, new Intent().setData(folder)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        JSONObject guest = game.reply("guest");
        assertEquals(guest.toString(), 0, guest.getInt("code"));
        String saved = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(DocumentTree.root, "voyage_unique_id.vui").toPath()));
        assertFalse(saved.isEmpty());

        // the app's data is wiped: the guest id comes back from the chosen folder, no picker
        RuntimeEnvironment.getApplication().getSharedPreferences("universalConfig", 0).edit().clear().commit();
        // With the universalConfig preferences cleared, the relaunched guest login gets its reply
        // without answerSignIn and reads the id back from the chosen folder, so the openId matches
        // the first login's.
        UnityGame again = UnityGame.start().initialized();
        again.bridge.guestLogin("again", true);
        JSONObject back = again.reply("again");
        assertEquals(back.toString(), guest.getJSONObject("result").getString("openId"),
                back.getJSONObject("result").getString("openId"));
    }

    @Test
    public void googleLegacyLoginAndLogout() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        // A Google legacy login yields loginType 12, and a second logout after the first is
        // refused with NOT_LOGIN.
        game.bridge.googleLoginLegacy("google");
        answerSignIn(Activity.RESULT_OK, googleAccount("google-id-token"));
        JSONObject google = game.reply("google");
        assertEquals(google.toString(), 0, google.getInt("code"));
        assertEquals(12, google.getJSONObject("result").getInt("loginType"));

        game.bridge.logout("logout");
        assertEquals(0, game.reply("logout").getInt("code"));
        game.bridge.logout("again");
        assertEquals(BusinessCode.NOT_LOGIN.getCode(), game.reply("again").getInt("code"));
    }

    /** VoyageApi's One Tap calls, answered by the callback. */
    private static int oneTap(UnityGame game, boolean bind) throws Exception {
        // Integer.MIN_VALUE marks that the callback has not fired; the loop runs loopers until it
        // changes or 10 seconds pass, and on timeout MIN_VALUE is returned.
        int[] code = {Integer.MIN_VALUE};
        com.dalvatra.lib.api.IJsonCallback callback = (c, message, json) -> code[0] = c;
        // bind chooses binding the current account to Google through One Tap instead of logging in
        // with it.
        if (bind) {
            com.dalvatra.voyage.VoyageApi.Companion.getInstance().guestBoundGoogleOneKey(game.activity, callback);
        } else {
            com.dalvatra.voyage.VoyageApi.Companion.getInstance().googleLoginOneKey(game.activity, callback);
        }
        for (long end = System.currentTimeMillis() + 10_000; code[0] == Integer.MIN_VALUE && System.currentTimeMillis() < end; ) {
            UnityGame.runLoopers();
            Thread.sleep(10);
        }
        return code[0];
    }

    @Test
    public void oneTapNeedsPlayServicesOnTheDevice() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        // API_UNAVAILABLE: this device has no Google Play services
        assertEquals(17, oneTap(game, false));
        // The bind path is tried as a logged-in guest and gets the same code 17 as the login path.
        guestLogin(game);
        assertEquals(17, oneTap(game, true));
    }

    @Test
    public void lineLoginAndACancelledOne() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        // A cancelled LINE page gives a non-zero code, while a returned access token logs in with
        // loginType 13.
        game.bridge.lineLogin("cancelled");
        answerSignIn(Activity.RESULT_CANCELED, null);
        assertNotEquals(0, game.reply("cancelled").getInt("code"));

        game.bridge.lineLogin("line");
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "line-token"));
        JSONObject line = game.reply("line");
        assertEquals(line.toString(), 0, line.getInt("code"));
        assertEquals(13, line.getJSONObject("result").getInt("loginType"));
    }

    @Test
    public void aGuestBindsLineThenLogsInWithIt() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        String openId = guestLogin(game).getJSONObject("result").getString("openId");
        // Binding LINE to the guest keeps the guest's openId, which the later LINE login with the
        // same token returns.
        game.bridge.lineBound("bind");
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "bound-line"));
        JSONObject bind = game.reply("bind");
        assertEquals(bind.toString(), 0, bind.getInt("code"));

        // now a LINE account: binding again is refused before the sign-in page
        game.bridge.guestBoundGoogleLegacy("again");
        // After the bind the account counts as a LINE account, so the Google bind is refused with
        // BOUND_FAILED and answerSignIn is never needed.
        assertEquals(BusinessCode.BOUND_FAILED.getCode(), game.reply("again").getInt("code"));

        game.bridge.logout("logout");
        game.reply("logout");
        game.bridge.lineLogin("line");
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "bound-line"));
        assertEquals(openId, game.reply("line").getJSONObject("result").getString("openId"));
    }

    @Test
    public void aThirdAccountCannotBeBoundTwice() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        game.bridge.googleLoginLegacy("google");
        // This id token first creates a Google account of its own, so the guest's later bind of
        // the same token is refused with 20011.
        answerSignIn(Activity.RESULT_OK, googleAccount("taken-token"));
        game.reply("google");
        game.bridge.logout("logout");
        game.reply("logout");

        guestLogin(game);
        game.bridge.guestBoundGoogleLegacy("bind");
        answerSignIn(Activity.RESULT_OK, googleAccount("taken-token"));
        JSONObject bind = game.reply("bind");
        assertEquals(bind.toString(), 20011, bind.getInt("code"));
    }

    @Test
    public void closingAnAccountAndContinuingToUseIt() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        game.bridge.googleLoginLegacy("google");
        answerSignIn(Activity.RESULT_OK, googleAccount("closing-id-token"));
        game.reply("google");
        // A 3-day check is refused with 30040, while 7 is accepted and echoed back as waitingDays.
        game.bridge.closeAccountCheck("short", 3);
        assertEquals(30040, game.reply("short").getInt("code"));
        game.bridge.closeAccountCheck("check", 7);
        JSONObject check = game.reply("check");
        assertEquals(check.toString(), 7, check.getJSONObject("result").getInt("waitingDays"));
        game.bridge.closeAccountComplete("close", true);
        assertEquals(0, game.reply("close").getInt("code"));

        // the player reinstalls the game: no login is recorded on the device
        IRuntimeConfig.Companion.require().getGlobalSP().clear(true);
        // With the global preferences cleared, the relaunched Google login of the closing account
        // returns ACCOUNT_CANCEL_CLOSING_CONFIRM, a message without <b> markup and a traceId.
        game = UnityGame.start().initialized();
        game.bridge.googleLoginLegacy("closing");
        answerSignIn(Activity.RESULT_OK, googleAccount("closing-id-token"));
        JSONObject closing = game.reply("closing");
        assertEquals(BusinessCode.ACCOUNT_CANCEL_CLOSING_CONFIRM.getCode(), closing.getInt("code"));
        assertFalse(closing.getString("message").contains("<b>"));

        // An unknown trace id fails, while the reply's traceId resumes the login and leaves
        // accountType at 12, the same value as Google's loginType.
        game.bridge.continueLogin("unknown", "no-such-trace");
        assertNotEquals(0, game.reply("unknown").getInt("code"));
        game.bridge.continueLogin("continue", closing.getString("traceId"));
        JSONObject again = game.reply("continue");
        assertEquals(again.toString(), 0, again.getInt("code"));
        assertEquals(12, IRuntimeConfig.Companion.require().getAccountType());
    }

    @Test
    public void loginNeedsInitAndAConfiguredProvider() throws Exception {
        UnityGame game = UnityGame.start();
        // Login before init is refused with NOT_INITIALIZED.
        game.bridge.guestLogin("early", false);
        assertEquals(BusinessCode.NOT_INITIALIZED.getCode(), game.reply("early").getInt("code"));

        // With lineConfig removed from the backend's config before init, LINE login fails with
        // THIRD_AUTHOR_CONFIG_EMPTY; the finally block puts it back because the backend lives in a
        // static field that later starts reuse.
        com.google.gson.JsonElement line = UnityGame.backend().config.remove("lineConfig");
        try {
            game.initialized();
            game.bridge.lineLogin("line");
            assertEquals(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY.getCode(), game.reply("line").getInt("code"));
        } finally {
            UnityGame.backend().config.add("lineConfig", line);
        }
    }
}
