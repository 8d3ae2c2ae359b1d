/*
 * Drives MetaAuthenticationClient's login and logout under Robolectric and checks the code and
 * message each reports to a SignInTest.Recorder. Login goes through the transparent activity,
 * which opens Facebook's login page for a result. The test answers that page with a cancel and
 * expects CANCEL_LOGIN and the transparent activity finishing. Logout with no earlier login must
 * report NOT_LOGIN straight away.
 */
package com.dalvatra.lib.authentication;

import static com.dalvatra.lib.AndroidAnswers.runUntil;
import static com.dalvatra.lib.AndroidAnswers.startGame;
import static com.dalvatra.lib.AndroidAnswers.startTransparentActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalvatra.lib.authentication.facebook.MetaAuthenticationClient;
import com.dalvatra.lib.authentication.facebook.MetaCode;
import com.dalvatra.lib.util.view.ITransparentActivity;
import com.facebook.login.LoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Facebook login through the transparent activity, the login page answered as Android does. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @Test
    public void backingOutOfTheLoginPageCancels() throws Exception {
        Activity game = startGame();
        SignInTest.Recorder<LoginResult> callback = new SignInTest.Recorder<>();
        MetaAuthenticationClient.INSTANCE.login(game, "1234567890", "client-token", callback);
        // Waits until login has asked the application to start an activity, and only then creates
        // the transparent activity that will launch the login page.
        runUntil(() -> org.robolectric.Shadows.shadowOf(game.getApplication()).peekNextStartedActivity() != null);
        ActivityController<ITransparentActivity> controller = startTransparentActivity();
        Intent page = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", page.getComponent().getClassName());

        // RESULT_CANCELED with null data is what Android delivers when the user backs out, and the
        // callback must turn it into CANCEL_LOGIN.
        shadowOf(controller.get()).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals(MetaCode.CANCEL_LOGIN.code() + " " + MetaCode.CANCEL_LOGIN.message(), callback.calls.get(0));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void logoutWithoutALoginSaysNotLoggedIn() {
        SignInTest.Recorder<kotlin.Unit> callback = new SignInTest.Recorder<>();
        // Nothing has logged in during this test, and calls is read with no wait, so NOT_LOGIN has
        // to arrive synchronously.
        MetaAuthenticationClient.INSTANCE.logout(startGame(), null, null, callback);
        assertEquals(MetaCode.NOT_LOGIN.code() + " " + MetaCode.NOT_LOGIN.message(), callback.calls.get(0));
    }
}
