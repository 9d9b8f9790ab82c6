// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity, the full-screen controller of the cast
// session's media that an app extends. The real one lays out its own controls; what the project uses is its
// UIMediaController (which binds views to the session's media, and is disposed with the activity), its status text
// ("Casting to" the device) and its options menu, which the subclass fills.
package com.google.android.gms.cast.framework.media.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;

public class ExpandedControllerActivity extends Activity {
  private UIMediaController uiMediaController;
  private TextView statusTextView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    uiMediaController = new UIMediaController(this);
    statusTextView = new TextView(this);
    CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
    if (session != null) statusTextView.setText("Casting to " + session.getCastDevice().getFriendlyName());
  }

  @Override
  protected void onDestroy() {
    uiMediaController.dispose();
    super.onDestroy();
  }

  public UIMediaController getUIMediaController() { return uiMediaController; }

  public TextView getStatusTextView() { return statusTextView; }
}
