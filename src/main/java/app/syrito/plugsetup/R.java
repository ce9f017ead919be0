package app.syrito.plugsetup;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int pobo_bg = 0x7f010002;
        public static int pobo_ink = 0x7f010006;
        public static int pobo_muted = 0x7f010008;
        public static int pobo_line = 0x7f010007;
        public static int pobo_brand = 0x7f010003;
        public static int pobo_brand_deep = 0x7f010004;
        public static int pobo_brand_tint = 0x7f010005;
        public static int pobo_ok = 0x7f010009;
        public static int pobo_ok_tint = 0x7f01000a;
        public static int pobo_bad = 0x7f010000;
        public static int pobo_bad_tint = 0x7f010001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_booker_foreground = 0x7f020000;
        public static int ic_booker_monochrome = 0x7f020001;
        public static int pobo_logo_white = 0x7f020002;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f040000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f050000;
    }

    public static final class font {
        private font() {
        }

        public static int inter = 0x7f030000;
        public static int manrope = 0x7f030001;
    }
}
