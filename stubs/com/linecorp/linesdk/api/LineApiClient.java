package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;

/*
 * Stand-in for the LINE SDK (LINE sign-in is not rebuilt here): the members the LINE sign-in client
 * uses. The login page is another app's activity; its result comes back as an activity result
 * (see auth/LineLoginApi).
 */
public class LineApiClient {

    private final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    /** Revokes this channel's token on the LINE server; the stand-in has no server and succeeds. */
    public LineApiResponse logout() {
        // Sends no request, unlike the SDK's client, and only an empty channel id fails.
        return new LineApiResponse(channelId.isEmpty() ? LineApiResponseCode.AUTHENTICATION_AGENT_ERROR
                : LineApiResponseCode.SUCCESS);
    }
}
