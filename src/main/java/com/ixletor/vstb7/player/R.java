package com.ixletor.vstb7.player;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_clear_white_24dp = 0x7f08014e;
        public static int ic_download = 0x7f080152;
        public static int ic_pause_white_24dp = 0x7f080208;
        public static int ic_play_white_24dp = 0x7f08020a;
        public static int icon_download = 0x7f080218;
        public static int media3_notification_small_icon = 0x7f080278;
    }

    public static final class id {

        private id() {
        }

        public static int exo_ad_overlay = 0x7f0a0179;
        public static int exo_overlay = 0x7f0a0194;
        public static int exo_rendering_frame = 0x7f0a019e;
        public static int exo_subtitle_view = 0x7f0a01a8;
        public static int qp_rendering_frame = 0x7f0a02c0;
    }

    public static final class layout {

        private layout() {
        }

        public static int ad_rendering_view = 0x7f0d001d;
        public static int exo_rendering_view = 0x7f0d0060;
    }

    public static final class string {

        private string() {
        }

        public static int downloads_notification_channel_description = 0x7f1200c5;
        public static int downloads_notification_channel_name = 0x7f1200c6;
        public static int notification_channel = 0x7f1201f6;
        public static int notification_channel_description = 0x7f1201f7;
    }
}
