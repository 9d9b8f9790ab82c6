/*
 * Gives React Native four analytics native modules, all built on the same application context, and
 * no view managers.
 */
package com.ixletor.analytics;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QpNxgAnalyticsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        // Double-brace initialization creates an anonymous ArrayList subclass whose instance
        // initializer adds the modules in this order.
        return new ArrayList<NativeModule>() {{
            add(new QPNxgAnalyticsModule(reactContext));
            add(new QPNxgDownloadSessionModule(reactContext));
            add(new QPNxgPlaybackSessionModule(reactContext));
            add(new QPNxgUserSessionModule(reactContext));
        }};
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list, so this package adds no native views.
        return Arrays.asList();
    }
}
