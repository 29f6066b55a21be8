package com.valbelia.whosclaimbc;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        /** Launcher icon. */
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class style {
        private style() {}
        /** Root app theme. */
        public static int Theme_WhosClaimBC = 0x7f0c000a;
    }

    public static final class drawable {
        private drawable() {}
        /** Launcher foreground. */
        public static int ic_launcher_foreground = 0x7f06001b;
        /** Notification icon. */
        public static int ic_notification = 0x7f06001c;
    }

    public static final class color {
        private color() {}
        /** Launcher icon background. */
        public static int ic_launcher_background = 0x7f04000f;
    }

    public static final class string {
        private string() {}
        /** Application label. */
        public static int app_name = 0x7f0b0001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0e0000;
    }
}
