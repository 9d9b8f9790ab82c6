package com.syvivo.ott;

/** The app's resources that its cast screens use (src/main/res; res/values/public.xml pins these ids). */
public final class R {
    public static final class drawable {
        public static int pause = 0x7f0802b2;
        public static int placeholder_image_large = 0x7f0802b4;
        public static int play = 0x7f0802b5;
        public static int popup_background = 0x7f080300;
        private drawable() {}
    }
    public static final class id {
        public static int artwork = 0x7f0a0300;
        public static int cast_button = 0x7f0a0301;
        public static int close_button = 0x7f0a0302;
        public static int closed_caption_container = 0x7f0a0303;
        public static int forward_button = 0x7f0a0304;
        public static int header = 0x7f0a0305;
        public static int metadata = 0x7f0a0306;
        public static int play_pause_toggle = 0x7f0a0307;
        public static int playback = 0x7f0a0308;
        public static int position_text = 0x7f0a0309;
        public static int progress_view = 0x7f0a030a;
        public static int rewind_button = 0x7f0a030b;
        public static int seek_bar = 0x7f0a030c;
        public static int subtitle_radio_button = 0x7f0a030d;
        public static int subtitle_text = 0x7f0a030e;
        public static int title_text = 0x7f0a030f;
        public static int track_container = 0x7f0a0310;
        private id() {}
    }
    public static final class layout {
        public static int cast_text_item = 0x7f0d0100;
        public static int expanded_controls = 0x7f0d0101;
        public static int subtitle_list_item = 0x7f0d0102;
        private layout() {}
    }
    public static final class menu {
        public static int expanded_controls = 0x7f0e0000;
        private menu() {}
    }
    private R() {}
}
