/*
 * Registers the library's native modules and view managers with React Native. The host app adds
 * this package, and the bridge then calls createNativeModules and createViewManagers with its
 * application context.
 */
package com.ixletor;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.ReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.ixletor.cast.QPNxgCastAuthorizerModule;
import com.ixletor.cast.QpNxgMediaRouteButtonViewManager;
import com.ixletor.playback.QpNxgBannerViewManager;
import com.ixletor.playback.QpNxgPlaybackViewManager;
import com.ixletor.playback.QpNxgPlayerModule;
import com.ixletor.playback.offline.QpNxgDownloadMgrModule;
import com.ixletor.playback.view.MicrodramaViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QpNxgPlayerPackage implements ReactPackage {

    /**
     * This method is used to populate the react module with your native modules.
     */
    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        // Double-brace initialization builds an anonymous ArrayList subclass. Each module receives
        // the same context, while the view managers below take no context.
        return new ArrayList<NativeModule>() {{
            add(new QpNxgPlayerModule(reactContext));
            add(new QPNxgPlatformAuthorizerModule(reactContext));
            add(new QPNxgContentAuthorizerModule(reactContext));
            add(new QpNxgDownloadMgrModule(reactContext));
            add(new QPNxgBookmarkServiceModule(reactContext));
            add(new QPNxgCastAuthorizerModule(reactContext));
            add(new QPNxgDeviceInformationModule(reactContext));
            add(new QPNxgAudioServiceModule(reactContext));
            add(new QPNxgAPSServiceModule(reactContext));
            add(new QPNxgImmersiveControllerModule(reactContext));
            add(new QPNxgNetworkSpeedDetectorModule(reactContext));
            add(new QPNxgConvivaModule(reactContext));
        }};
    }

    /**
     * This method is used to populate the react module with your native UI elements.
     */
    @Override
    public List<ViewManager> createViewManagers(final ReactApplicationContext reactContext) {
        // Arrays.asList returns a fixed-size list: callers can replace entries but cannot add or
        // remove them.
        return Arrays.asList(
            new QpNxgPlaybackViewManager(),
            new QpNxgMediaRouteButtonViewManager(),
            new QpNxgBannerViewManager(),
            new MicrodramaViewManager()
        );
    }
}
