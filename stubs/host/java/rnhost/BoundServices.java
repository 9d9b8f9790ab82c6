// Host stand-in (test class path): the device's part in an app's bound services. An app declares its services in
// its manifest, and the system creates one when a client binds to it. Under Robolectric the package manager knows the
// manifest's services, but no bind creates one: register() creates the declared service and hands its binder to the
// clients that bind to it with one of the given actions. The example host registers the app's media library service
// this way; service() gives one (a test reads its media session), destroy() ends the services it created.
package rnhost;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

public final class BoundServices {
  private static final List<ServiceController<?>> CREATED = new ArrayList<>();

  private BoundServices() {}

  /** Creates the service and answers binds that name it and one of the actions. */
  public static void register(Application app, Class<? extends Service> service, String... actions) {
    ComponentName component = new ComponentName(app, service);
    ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
    CREATED.add(controller);
    for (String action : actions) {
      Intent intent = new Intent(action).setComponent(component);
      Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
          controller.get().onBind(intent));
    }
  }

  /** The service of that class that register() created (null if none). */
  public static Service service(Class<? extends Service> service) {
    for (ServiceController<?> controller : CREATED) if (service.isInstance(controller.get())) return controller.get();
    return null;
  }

  /** Destroys the services that register() created. */
  public static void destroy() {
    for (ServiceController<?> controller : CREATED) controller.destroy();
    CREATED.clear();
  }
}
