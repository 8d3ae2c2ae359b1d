/*
 * Drives a Facebook login, and then a Facebook bind from a guest account, through the bridge,
 * answering Facebook's login page the way an Android activity result would arrive. answerWithToken
 * waits for the SDK to start the page, then opens the transparent host activity. It reads the
 * LoginClient.Request from the started intent and returns a token result built from that request.
 * So every bridge call that opens the page is followed by answerWithToken before its reply is
 * awaited.
 */
package com.lannorio.unity3dAndroid_lib;

import static com.dalvatra.lib.AndroidAnswers.runUntil;
import static com.dalvatra.lib.AndroidAnswers.startTransparentActivity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalvatra.lib.util.view.ITransparentActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

/** Facebook login and bind through VoyageUnityBridge, Facebook's login page answered as Android does. */
@RunWith(RobolectricTestRunner.class)
public class VoyageFacebookTest {

    /** The login page returns a token for the request it was opened with. */
    private static void answerWithToken(String token) throws Exception {
        // Waits until the SDK has queued an activity start, since the request read below exists
        // only once the page has been asked for.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<ITransparentActivity> controller = startTransparentActivity();
        Intent page = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Reading the request back lets the token reuse its application id and permissions, and
        // createTokenResult ties the result to that same request.
        LoginClient.Request request = page.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // the user grants what the request asked for
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "fb-user", request.getPermissions(), List.of(),
                List.of(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(4102444800000L), new Date(), new Date(4102444800000L));
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                LoginClient.Result.Companion.createTokenResult(request, accessToken));
        shadowOf(controller.get()).receiveResult(page, Activity.RESULT_OK, data);
    }

    @Test
    public void facebookLoginThenAGuestBindingTheSameAccountIsRefused() throws Exception {
        UnityGame game = UnityGame.start().initialized();
        game.bridge.facebookLogin("facebook");
        answerWithToken("facebook-token");
        JSONObject login = game.reply("facebook");
        assertEquals(login.toString(), 0, login.getInt("code"));
        assertEquals(11, login.getJSONObject("result").getInt("loginType"));
        game.bridge.logout("logout");
        game.reply("logout");

        game.bridge.guestLogin("guest", false);
        game.reply("guest");
        // The bind uses the same token string as the first login, so it targets the Facebook
        // account already created above, and the test expects code 20011 for the refusal.
        game.bridge.facebookBound("bind");
        answerWithToken("facebook-token");
        assertEquals(20011, game.reply("bind").getInt("code"));
    }
}
