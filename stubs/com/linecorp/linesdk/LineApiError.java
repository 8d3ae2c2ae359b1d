package com.linecorp.linesdk;

/*
 * Stand-in for the LINE SDK (LINE sign-in is not rebuilt here): the members the LINE sign-in client
 * uses. The login page is another app's activity; its result comes back as an activity result
 * (see auth/LineLoginApi).
 */
public class LineApiError {

    private final String message;

    public LineApiError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + message + "'}";
    }
}
