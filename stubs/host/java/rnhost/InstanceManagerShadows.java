// Host stand-in (test class path): React Native's ReactInstanceManager, which the app's ReactNativeHost builds from the
// packages it lists. On a device the instance manager loads the JavaScript bundle through JNI, creates the
// ReactContext and with it the packages' native modules. Here ReactInstanceManagerBuilder.build() gives an instance
// manager that keeps those packages (getPackages), and whose current ReactContext is the one that the example host
// creates on its stand-in instance (HostInstance) and hands it. Installed by src/test/resources/robolectric.properties.
package rnhost;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public final class InstanceManagerShadows {
  private InstanceManagerShadows() {}

  /** The ReactContext the packages' modules run on becomes the instance manager's current one. */
  public static void setCurrentReactContext(ReactInstanceManager manager, ReactContext context) {
    ((ShadowReactInstanceManager) Shadow.extract(manager)).currentReactContext = context;
  }

  @Implements(ReactInstanceManagerBuilder.class)
  public static class ShadowReactInstanceManagerBuilder {
    @RealObject ReactInstanceManagerBuilder realBuilder;

    /** An instance manager with the builder's packages, and no JavaScript engine to load. */
    @Implementation
    protected ReactInstanceManager build() {
      ReactInstanceManager manager = Shadow.newInstanceOf(ReactInstanceManager.class);
      ((ShadowReactInstanceManager) Shadow.extract(manager)).packages =
          new ArrayList<>(ReflectionHelpers.<List<ReactPackage>>getField(realBuilder, "mPackages"));
      return manager;
    }
  }

  @Implements(ReactInstanceManager.class)
  public static class ShadowReactInstanceManager {
    List<ReactPackage> packages = new ArrayList<>();
    ReactContext currentReactContext;

    @Implementation
    protected List<ReactPackage> getPackages() { return new ArrayList<>(packages); }

    @Implementation
    protected ReactContext getCurrentReactContext() { return currentReactContext; }
  }
}
