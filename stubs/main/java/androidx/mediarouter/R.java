// Stand-in for androidx.mediarouter (not served here): the members of mediarouter's generated R class that the cast
// button's view manager reads (the theme, the button style attribute, the button styleable and its remote indicator
// drawable). mediarouter's own resources are not part of this build, so these name the platform's resources for the
// same button: android.app.MediaRouteButton's style attribute and its remote indicator drawable attribute (framework
// ids of the Android 15 resources that Robolectric runs), in the platform's Material theme, whose media route button
// style gives the cast icon.
package androidx.mediarouter;

public final class R {
  private R() {}

  public static final class attr {
    /** The framework's (private) attr externalRouteEnabledDrawable, as in com.android.internal.R. */
    public static int externalRouteEnabledDrawable = 0x01120063;
    public static int mediaRouteButtonStyle = android.R.attr.mediaRouteButtonStyle;

    private attr() {}
  }

  public static final class style {
    public static int Theme_MediaRouter = android.R.style.Theme_Material;

    private style() {}
  }

  public static final class styleable {
    public static int[] MediaRouteButton = {attr.externalRouteEnabledDrawable};
    public static int MediaRouteButton_externalRouteEnabledDrawable = 0;

    private styleable() {}
  }
}
