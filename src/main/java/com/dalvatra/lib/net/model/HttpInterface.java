package com.dalvatra.lib.net.model;

import com.dalvatra.lib.net.enums.NetRequestEnum;

/**
 * One API of a server: its path (a format string for the vals of a request) or full URL, and its
 * HTTP method.
 */
public interface HttpInterface {

    String getUrl();

    /** True when getUrl is a whole URL, false when it is joined to the client's base URL. */
    boolean isFullUrl();

    /**
     * GET or POST only; NetRequestEnum has no other methods.
     */
    NetRequestEnum getRequestMethod();
}
