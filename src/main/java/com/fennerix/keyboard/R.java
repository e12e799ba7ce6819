package com.fennerix.keyboard;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f020000;
        public static int ime_name = 0x7f020001;
        public static int privacy_summary = 0x7f020002;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f030000;
    }

    public static final class xml {
        private xml() {}

        public static int method = 0x7f040000;
    }
}
