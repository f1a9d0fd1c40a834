package com.teltedor.restoapp;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f020000;
        public static int ic_logo = 0x7f020001;
    }

    public static final class color {
        private color() {}
        public static int ink = 0x7f010000;
        public static int orange = 0x7f010001;
        public static int white = 0x7f010002;
    }

    public static final class style {
        private style() {}
        public static int Theme_RestoApp = 0x7f040000;
    }
}
