/*
 * Signs in through GoogleClient, OneKeyLoginImpl and LineAuthenticationClient, and checks the
 * code, message and result each reports to a Recorder. Each sign-in starts a transparent activity
 * that launches the provider's page for a result. The tests create that activity and answer the
 * request with a result code and data shaped as the provider returns them. On success they also
 * expect the activity to finish. Sign-out is checked both with a context and without one.
 */
package com.dalvatra.lib.authentication;

import static com.dalvatra.lib.AndroidAnswers.runUntil;
import static com.dalvatra.lib.AndroidAnswers.startGame;
import static com.dalvatra.lib.AndroidAnswers.startTransparentActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.dalvatra.lib.api.ICallback;
import com.dalvatra.lib.authentication.google.GoogleClient;
import com.dalvatra.lib.authentication.google.GoogleCode;
import com.dalvatra.lib.authentication.google.OneKeyLoginImpl;
import com.dalvatra.lib.authentication.line.LineAuthenticationClient;
import com.dalvatra.lib.authentication.line.LineCode;
import com.dalvatra.lib.util.view.ITransparentActivity;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** Google (legacy and One Tap) and LINE sign-in, with the sign-in page's answer delivered as Android does. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Records each callback as "code message result". */
    static class Recorder<T> implements ICallback<T> {
        /**
         * Holds one "code message" entry per callback, in arrival order, so a test can check how
         * many callbacks came as well as what each said.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Overwritten on every callback, so it holds only the latest result.
         */
        T result;

        @Override
        public void onCallback(int apiCode, String message, T result) {
            this.result = result;
            calls.add(apiCode + " " + message);
        }
    }

    private Activity game;

    @Before
    public void setUp() {
        // A fresh game activity for each test, used as the context for every sign-in call.
        game = startGame();
    }

    /** The request the transparent activity made, answered with resultCode and data. */
    private static void answer(ActivityController<ITransparentActivity> controller, int resultCode, Intent data) {
        // Takes the intent the transparent activity started for a result and delivers the answer
        // against that same intent, so the shadow matches it to the request code that was used.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(request, resultCode, data);
    }

    @Test
    public void googleLegacySignInReadsTheAccount() throws Exception {
        Recorder<GoogleSignInAccount> callback = new Recorder<>();
        GoogleClient.INSTANCE.sign(game, "server-client-id", callback);
        ActivityController<ITransparentActivity> controller = startTransparentActivity();
        // The tokenId in this JSON is what getIdToken returns below. The account goes under the
        // "googleSignInAccount" extra, which the legacy sign-in result is read from.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"42\",\"tokenId\":\"id-token\","
                + "\"email\":\"a@example.com\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
        answer(controller, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        // List.of compares the whole list, so exactly one callback, with LOGIN_BY_ID, is allowed.
        assertEquals(List.of(GoogleCode.LOGIN_BY_ID.code() + " " + GoogleCode.LOGIN_BY_ID.message()), callback.calls);
        assertEquals("id-token", callback.result.getIdToken());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void googleLegacySignInBackedOutOfIsAnError() throws Exception {
        Recorder<GoogleSignInAccount> callback = new Recorder<>();
        GoogleClient.INSTANCE.sign(game, "server-client-id", callback);
        answer(startTransparentActivity(), Activity.RESULT_CANCELED, null);

        assertEquals(1, callback.calls.size());
        // Only the leading code 8 is checked and the message is left free. Passing the call as the
        // assertion message shows it if the check fails.
        assertTrue(callback.calls.get(0), callback.calls.get(0).startsWith("8 "));
    }

    private static SignInCredential credential(String password, String idToken) throws Exception {
        // The credential is built through its first declared constructor by reflection. The
        // password is the sixth argument and the id token the seventh, and the two decide which
        // kind of credential the One Tap tests get.
        Constructor<?> constructor = SignInCredential.class.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return (SignInCredential) constructor.newInstance("a@example.com", "Ann", null, null, null, password, idToken, null, null);
    }

    private Recorder<SignInCredential> oneTap(int resultCode, Intent data) throws Exception {
        Recorder<SignInCredential> callback = new Recorder<>();
        // Wrapped in a BeginSignInResult so OneKeyLoginImpl has a page to launch. The answer below
        // is delivered by request code, so this intent's action is never matched.
        PendingIntent page = PendingIntent.getActivity(game, 0, new Intent("one-tap"), PendingIntent.FLAG_IMMUTABLE);
        // start() is internal to the module: Java sees its module-qualified name
        new OneKeyLoginImpl(Identity.getSignInClient(game), new BeginSignInResult(page), callback).start$voyage_android();
        ActivityController<ITransparentActivity> controller = startTransparentActivity();
        // Calls onActivityResult directly with LOGIN_REQ, the request code OneKeyLoginImpl listens
        // for, so no started request has to be looked up.
        shadowOf(controller.get()).callOnActivityResult(OneKeyLoginImpl.LOGIN_REQ, resultCode, data);
        // The result was handled synchronously, so callers read calls.get(0) without waiting.
        return callback;
    }

    private static Intent oneTapAnswer(SignInCredential credential) {
        Intent data = new Intent();
        // The status and the credential are serialized under "status" and "sign_in_credential",
        // the extras the Identity sign-in client reads. The success status lets the credential be
        // read.
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, data, "status");
        SafeParcelableSerializer.serializeToIntentExtra(credential, data, "sign_in_credential");
        return data;
    }

    @Test
    public void oneTapReadsTheCredentialKind() throws Exception {
        // Every OK answer carries the same success status, so the credential's content alone picks
        // the code. An id token gives LOGIN_BY_ID, a password gives LOGIN_BY_PASSWORD and neither
        // gives NO_CREDENTIALS. A cancel with null data or an empty intent both give CANCEL_LOGIN.
        assertEquals(GoogleCode.LOGIN_BY_ID.code() + " " + GoogleCode.LOGIN_BY_ID.message(),
                oneTap(Activity.RESULT_OK, oneTapAnswer(credential(null, "id-token"))).calls.get(0));
        assertEquals(GoogleCode.LOGIN_BY_PASSWORD.code() + " " + GoogleCode.LOGIN_BY_PASSWORD.message(),
                oneTap(Activity.RESULT_OK, oneTapAnswer(credential("secret", null))).calls.get(0));
        assertEquals(GoogleCode.NO_CREDENTIALS.code() + " " + GoogleCode.NO_CREDENTIALS.message(),
                oneTap(Activity.RESULT_OK, oneTapAnswer(credential(null, null))).calls.get(0));
        assertEquals(GoogleCode.CANCEL_LOGIN.code() + " " + GoogleCode.CANCEL_LOGIN.message(),
                oneTap(Activity.RESULT_CANCELED, null).calls.get(0));
        assertEquals(GoogleCode.CANCEL_LOGIN.code() + " " + GoogleCode.CANCEL_LOGIN.message(),
                oneTap(Activity.RESULT_CANCELED, new Intent()).calls.get(0));
    }

    @Test
    public void googleSignOutNeedsAClient() throws Exception {
        Recorder<kotlin.Unit> callback = new Recorder<>();
        // Nothing signed in earlier in this test, and the callback is read right after the call,
        // so SUCCESS must come synchronously.
        GoogleClient.INSTANCE.signOut(game, "server-client-id", callback);
        assertEquals(GoogleCode.SUCCESS.code() + " " + GoogleCode.SUCCESS.message(), callback.calls.get(0));
    }

    @Test
    public void lineSignInReadsTheTokenFromTheLoginPage() throws Exception {
        Recorder<LineLoginResult> callback = new Recorder<>();
        LineAuthenticationClient.INSTANCE.signIn(game, "channel-1", callback);
        ActivityController<ITransparentActivity> controller = startTransparentActivity();
        Intent page = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The page intent must carry the channel id given to signIn.
        assertEquals("channel-1", page.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID));
        // An access token under RESULT_OK becomes a LineLoginResult whose credential returns that
        // token string.
        shadowOf(controller.get()).receiveResult(page, Activity.RESULT_OK,
                new Intent().putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "line-token"));

        assertEquals(LineCode.SUCCESS.code() + " " + LineCode.SUCCESS.message(), callback.calls.get(0));
        assertEquals("line-token", callback.result.getLineCredential().getAccessToken().getTokenString());

        Recorder<LineLoginResult> cancelled = new Recorder<>();
        LineAuthenticationClient.INSTANCE.signIn(game, "channel-1", cancelled);
        // Backing out with null data is reported as CANCEL_LOGIN.
        answer(startTransparentActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(LineCode.CANCEL_LOGIN.code() + " " + LineCode.CANCEL_LOGIN.message(), cancelled.calls.get(0));

        Recorder<LineLoginResult> failed = new Recorder<>();
        LineAuthenticationClient.INSTANCE.signIn(game, "channel-1", failed);
        // RESULT_OK carrying EXTRA_ERROR still counts as a failure. Only the LOGIN_ERROR code
        // prefix is checked.
        answer(startTransparentActivity(), Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ERROR, "denied"));
        assertTrue(failed.calls.get(0), failed.calls.get(0).startsWith(LineCode.LOGIN_ERROR.code() + " "));
    }

    @Test
    public void lineSignOut() throws Exception {
        Recorder<kotlin.Unit> signedOut = new Recorder<>();
        LineAuthenticationClient.INSTANCE.signOut(game, "channel-1", signedOut);
        // Sign-out with a context reports later, so the test waits for the callback.
        runUntil(() -> !signedOut.calls.isEmpty());
        assertEquals(LineCode.SUCCESS.code() + " " + LineCode.SUCCESS.message(), signedOut.calls.get(0));

        Recorder<kotlin.Unit> noContext = new Recorder<>();
        // A null context is answered at once with NOT_LOGIN, with no wait.
        LineAuthenticationClient.INSTANCE.signOut(null, "channel-1", noContext);
        assertEquals(LineCode.NOT_LOGIN.code() + " " + LineCode.NOT_LOGIN.message(), noContext.calls.get(0));
    }
}
