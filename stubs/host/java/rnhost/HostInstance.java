// Host stand-in (test class path): the React Native instance (CatalystInstance) that a ReactContext is initialized with.
// On a device CatalystInstanceImpl runs the JavaScript side through JNI. Here the JavaScript side is a receiver: every
// call the Java side makes into a JavaScript module (DeviceEventManagerModule.RCTDeviceEventEmitter.emit,
// RCTEventEmitter.receiveEvent, ...) goes, through React Native's own JavaScriptModuleRegistry proxies, to
// callFunction(module, method, args) and is handed to the listener. It also holds the native module registry
// (getNativeModule by class or name) and React Native's real queue threads (UI = main looper, native modules, JS).
package rnhost;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModuleRegistry;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostInstance {
  /** Receives each call of the Java side into JavaScript, with its arguments as plain Java values. */
  public interface Listener {
    void onJsCall(String module, String method, List<Object> args);
  }

  public final List<NativeModule> modules = new CopyOnWriteArrayList<>();
  public final ReactQueueConfigurationImpl queues;
  public final CatalystInstance instance;
  private final JavaScriptModuleRegistry jsModules = new JavaScriptModuleRegistry();

  public HostInstance(Listener listener) {
    queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault(),
        e -> listener.onJsCall("host", "nativeException", List.of(String.valueOf(e))));
    instance = (CatalystInstance) Proxy.newProxyInstance(CatalystInstance.class.getClassLoader(),
        new Class<?>[] {CatalystInstance.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "callFunction":
              listener.onJsCall((String) args[0], (String) args[1], ((ReadableArray) args[2]).toArrayList());
              return null;
            case "getJSModule": return jsModules.getJavaScriptModule((CatalystInstance) proxy, (Class) args[0]);
            case "getReactQueueConfiguration": return queues;
            case "getNativeModule": return module(args[0]);
            case "hasNativeModule": return module(args[0]) != null;
            case "getNativeModules": return modules;
            case "hasRunJSBundle": return true;
            case "toString": return "HostInstance";
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        });
  }

  private NativeModule module(Object classOrName) {
    for (NativeModule m : modules) {
      if (classOrName instanceof Class ? ((Class<?>) classOrName).isInstance(m) : m.getName().equals(classOrName)) return m;
    }
    return null;
  }
}
