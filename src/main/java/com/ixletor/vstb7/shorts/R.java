package com.ixletor.vstb7.shorts;

public final class R {

  private R() {
  }

  public static final class drawable {

    private drawable() {
    }

    public static int back = 2131230818;

    public static int close = 2131230888;
    public static int downarrow = 2131230934;
    public static int heart = 2131231036;
    public static int heart_selected = 2131231037;
    public static int heart_selected_shadow = 2131231038;
    public static int heart_shadow = 2131231039;
    public static int lock_keyhole = 2131231257;
    public static int pause = 2131231410;
    public static int placeholder_image_large = 2131231412;
    public static int play = 2131231413;
    public static int player = 2131231414;
    public static int retry = 2131231460;
    public static int share = 2131231463;
    public static int sort_vertical_asc = 2131231464;
    public static int sort_vertical_dec = 2131231465;
    public static int video_library = 2131231474;
    public static int volume_max = 2131231475;
    public static int volume_min = 2131231476;
  }
}
