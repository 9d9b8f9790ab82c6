package com.ixletor;

public final class R {
    public static final class drawable {
        public static int baseline_cancel_24 = 0x7f080064;
        private drawable() {}
    }
    public static final class id {
        public static int myImageButton = 0x7f0a028a;
        public static int playerRoot = 0x7f0a02b3;
        public static int progressBar = 0x7f0a02bc;
        private id() {}
    }
    public static final class layout {
        public static int player_activity = 0x7f0d00c8;
        private layout() {}
    }
    public static final class style {
        public static int PlayerTheme = 0x7f130221;
        private style() {}
    }
    private R() {}
}
