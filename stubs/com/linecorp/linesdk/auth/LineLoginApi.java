package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

/*
 * Stand-in for the LINE SDK (LINE sign-in is not rebuilt here): the members the LINE sign-in client
 * uses. The login page is another app's activity; its result comes back as an activity result
 * (see auth/LineLoginApi).
 */
public class LineLoginApi {

    /** The login activity's action, and the extras its result carries. */
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    public static Intent getLoginIntent(Context context, String channelId) {
        // An implicit intent by action here, unlike the SDK, whose intent names its own login
        // activity.
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    /** A token means a login, an error a failure, and no result (the user backed out) a cancel. */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent != null && intent.getStringExtra(EXTRA_ACCESS_TOKEN) != null) {
            return new LineLoginResult(LineApiResponseCode.SUCCESS,
                    new LineCredential(new LineAccessToken(intent.getStringExtra(EXTRA_ACCESS_TOKEN))), null);
        }
        if (intent != null && intent.getStringExtra(EXTRA_ERROR) != null) {
            return new LineLoginResult(LineApiResponseCode.AUTHENTICATION_AGENT_ERROR, null,
                    new LineApiError(intent.getStringExtra(EXTRA_ERROR)));
        }
        return new LineLoginResult(LineApiResponseCode.CANCEL, null, new LineApiError("cancelled"));
    }
}
