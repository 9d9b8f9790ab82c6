// Stand-in for androidx.mediarouter (not served here): androidx.mediarouter.app.MediaRouteButton, the cast button. A
// plain View, described as "Cast", that holds the remote indicator drawable it is given; what a tap does is set by
// CastButtonFactory.
package androidx.mediarouter.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
  private Drawable remoteIndicator;

  public MediaRouteButton(Context context) {
    this(context, null);
  }

  public MediaRouteButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (getContentDescription() == null) setContentDescription("Cast");
  }

  public void setRemoteIndicatorDrawable(Drawable drawable) {
    remoteIndicator = drawable;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (remoteIndicator != null) {
      remoteIndicator.setBounds(0, 0, getWidth(), getHeight());
      remoteIndicator.draw(canvas);
    }
  }
}
