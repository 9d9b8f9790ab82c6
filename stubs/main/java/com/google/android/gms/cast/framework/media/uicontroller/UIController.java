// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.media.uicontroller.UIController, an app's controller of a view, bound with
// UIMediaController.bindViewToUIController and told of each media status update.
package com.google.android.gms.cast.framework.media.uicontroller;

public abstract class UIController {
  public void onMediaStatusUpdated() {}
}
