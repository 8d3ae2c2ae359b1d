package com.dalvatra.lib.im.config;

/*
 * Replacement for the IM SDK's configuration (the IM SDK can't be had here): whether the IM
 * client logs what it does.
 */
public final class IMConfig {

    public static final Companion Companion = new Companion();
    private static final IMConfig INSTANCE = new IMConfig();

    private volatile boolean logEnabled;

    public static final class Companion {
        private Companion() {
        }

        public IMConfig require() {
            return INSTANCE;
        }
    }

    public IMConfig configLogEnable(boolean enabled) {
        logEnabled = enabled;
        return this;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }
}
