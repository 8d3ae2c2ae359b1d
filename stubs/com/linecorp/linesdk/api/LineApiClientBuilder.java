package com.linecorp.linesdk.api;

import android.content.Context;

/*
 * Stand-in for the LINE SDK (LINE sign-in is not rebuilt here): the members the LINE sign-in client
 * uses. The login page is another app's activity; its result comes back as an activity result
 * (see auth/LineLoginApi).
 */
public class LineApiClientBuilder {

    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        this.channelId = channelId;
    }

    public LineApiClient build() {
        return new LineApiClient(channelId);
    }
}
