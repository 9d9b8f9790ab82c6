// Host stand-in (test class path): a popup window shows in a window of its own, as the device's window manager shows
// it (Robolectric's own shadow only records it), so that its rows are laid out, shown and can be tapped. Installed by
// src/test/resources/robolectric.properties.
package rnhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.WindowManager;
import android.widget.PopupWindow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PopupWindow.class)
public class ShadowShownPopupWindow {
  @RealObject PopupWindow realPopupWindow;

  @Implementation
  protected void invokePopup(WindowManager.LayoutParams params) {
    reflector(PopupWindowReflector.class, realPopupWindow).invokePopup(params);
  }

  @ForType(PopupWindow.class)
  interface PopupWindowReflector {
    @Direct
    void invokePopup(WindowManager.LayoutParams params);
  }
}
