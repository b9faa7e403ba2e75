package com.welvebex.mic;

public final class R {
    private R() {}

    public static final class color {
        public static int coral = 2130837504;
        public static int cream = 2130837505;

        private color() {}
    }

    public static final class drawable {
        public static int ic_mic_fg = 2130968576;
        public static int ic_stat_mic = 2130968577;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class style {
        public static int MicTheme = 2131427328;
        public static int VideoTheme = 2131427334;

        private style() {}
    }
}
