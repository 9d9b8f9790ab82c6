// Stand-in for androidx.mediarouter (not served here): the members of mediarouter's generated R class that the cast
// button's view manager reads (the theme, the button style attribute and the button styleable with its remote
// indicator drawable). The ids follow the app's type numbering (attr 0x7f04, style 0x7f13); mediarouter's resources
// themselves are not part of this build, so Robolectric's resource table holds no values for them.
package androidx.mediarouter;

public final class R {
  private R() {}

  public static final class attr {
    public static int externalRouteEnabledDrawable = 0x7f0401c0;
    public static int mediaRouteButtonStyle = 0x7f040310;

    private attr() {}
  }

  public static final class style {
    public static int Theme_MediaRouter = 0x7f1302a0;

    private style() {}
  }

  public static final class styleable {
    public static int[] MediaRouteButton = {0x7f0401c0};
    public static int MediaRouteButton_externalRouteEnabledDrawable = 0;

    private styleable() {}
  }
}
