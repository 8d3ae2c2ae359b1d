package com.dalvatra.lib.util;

public final class R {

    private R() {}

    public static final class xml {

        private xml() {}

        public static final int jmtech_file_provider = 2132082691;
    }

    public static final class id {

        private id() {}

        public static final int tag_view_offset = 2131362336;
    }

    public static final class string {

        private string() {}

        public static final int disk_cache_not_enough = 2131886260;
        public static final int save_album_failed = 2131886400;
        public static final int save_album_success = 2131886401;
        public static final int wait = 2131886610;
        public static final int wait_for_days = 2131886611;
        public static final int wait_for_hours = 2131886612;
        public static final int wait_for_hours_minutes = 2131886613;
        public static final int wait_for_minutes = 2131886614;
        public static final int wait_for_minutes_seconds = 2131886615;
        public static final int wait_for_seconds = 2131886616;
    }
}
