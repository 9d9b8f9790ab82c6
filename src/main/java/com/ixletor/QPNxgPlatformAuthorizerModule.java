/*
 * Bridges a native platform authorizer to React Native JavaScript. JS calls initWithConfig once to
 * build the authorizer with this module as its user-authorization delegate, then calls
 * ensureAuthorization to get a token through a promise. When the authorizer needs a user token,
 * fetchUserAuthorizationToken stores its callback under a fresh integer ID and emits an event
 * carrying that ID. JS answers through completeUserAuthTokenFetch, which removes and completes the
 * matching callback. The pending-callback map is the shared state, and every read or write of it
 * holds this module's monitor.
 */
package com.ixletor;

import android.util.ArrayMap;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixletor.vstb7.FoundationFactory;
import com.ixletor.vstb7.async.Callback;
import com.ixletor.vstb7.error.Error;
import com.ixletor.vstb7.platform.PlatformAuthConfig;
import com.ixletor.vstb7.platform.PlatformAuthorizer;
import com.ixletor.vstb7.platform.UserAuthorizationData;
import com.ixletor.vstb7.platform.UserAuthorizationDelegate;
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData;

import java.util.ArrayList;
import java.util.Map;

public class QPNxgPlatformAuthorizerModule extends ReactContextBaseJavaModule implements UserAuthorizationDelegate {

    /**
     * Serves as the log tag and holds the same text that getName returns as the module name JS
     * sees.
     */
    private static final String MODULE_NAME = "QPNxgPlatformAuthorizer";
    /**
     * JS must listen for this event; its payload carries the callback ID to pass back to
     * completeUserAuthTokenFetch.
     */
    private static final String PLATFORM_AUTH_EVENT_NAME_FETCH_USER_AUTH_TOKEN = "fetchUserAuthorizationToken";

    private final ReactApplicationContext reactContext;

    /**
     * Holds authorizer callbacks that are waiting for a JS answer, keyed by integer ID; each
     * method that touches it does so under synchronized(this).
     */
    private final ArrayMap<Integer, Callback<UserAuthorizationData, Error>> pendingUserAuthCallbacks;

    public QPNxgPlatformAuthorizerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        this.pendingUserAuthCallbacks = new ArrayMap<>();
    }

    /**
     * remove the pending entries whose callback is null (if any)
     */
    private synchronized void cleanupDisposedCallbacks() {
        Log.i(MODULE_NAME, "cleanupDisposedCallbacks");
        // Keys are collected first and removed afterwards, because removing entries while
        // iterating the entry set would disturb the iteration.
        ArrayList<Integer> itemsToRemove = new ArrayList<>();
        for (Map.Entry<Integer, Callback<UserAuthorizationData, Error>> entry : pendingUserAuthCallbacks.entrySet()) {
            // Only entries stored with a null callback match; completeUserAuthTokenFetch has
            // already removed completed entries.
            if (entry.getValue() == null) {
                // mark for removal
                itemsToRemove.add(entry.getKey());
            }
        }

        synchronized (this) {
            for (int itemId : itemsToRemove) {
                pendingUserAuthCallbacks.remove(itemId);
            }
        }
    }

    @ReactMethod
    public void initWithConfig(ReadableMap configObj, boolean disposeAuthTokenOnBackground, ReadableMap httpConfigObj, Promise promise) {

        // The HTTP client is configured before the already-configured check, so it takes effect
        // even when the promise is later rejected.
        if (httpConfigObj != null) {
            FoundationFactory.configureHttpClient(ConversionUtils.httpClientConfigFrom(httpConfigObj));
        }

        Log.v(MODULE_NAME, "setConfig");

        PlatformAuthConfig config = ConversionUtils.platformAuthConfigFrom(configObj);
        Log.v(MODULE_NAME, String.format("config = %s, %s", config.getId(), config.getTokenEndPoint()));

        PlatformAuthorizer platformAuthorizerInstance = PlatformAuthorizer.Companion.getInstance();
        // Configuration happens once: while an instance exists, a second call rejects and leaves
        // the existing config in place.
        if (platformAuthorizerInstance == null) {

            // The built authorizer is not stored here, and every other method reaches it through
            // getInstance. Passing this module as delegate sends user-token requests to
            // fetchUserAuthorizationToken.
            new PlatformAuthorizer.Builder()
                    .withConfig(config)
                    .disposeAuthTokenOnBackground(disposeAuthTokenOnBackground)
                    .userAuthorizationDelegate(this)
                    .build(reactContext.getApplicationContext());
            promise.resolve(null);

        } else {
            promise.reject(new IllegalStateException("platformAuthorizer already configured"));
        }

    }

    @ReactMethod
    public void isConfigured(Promise promise) {
        boolean configured = PlatformAuthorizer.Companion.getInstance() != null;
        Log.i(MODULE_NAME, "configured? " + configured);
        promise.resolve(configured);
    }

    @ReactMethod
    public void ensureAuthorization(Promise promise) {

        Log.v(MODULE_NAME, "ensurAuthorization");

        PlatformAuthorizer platformAuthorizer = PlatformAuthorizer.Companion.getInstance();
        // Rejects at once, without waiting, when initWithConfig has not run.
        if (platformAuthorizer == null) {
            promise.reject(new IllegalStateException("PlatformAuthorizer not configured yet"));
        } else {
            Log.v(MODULE_NAME, "ensurAuthorization: invoked");
            platformAuthorizer.ensureAuthorization(new Callback<AuthorizationData, Error>(){

                @Override
                public void complete(AuthorizationData authData, Error err) {

                    String logMsg;
                    // A non-null authData counts as success whatever err holds; otherwise the
                    // error is converted to a JS map and rejected with code "-1".
                    if (authData != null) {
                        promise.resolve(ConversionUtils.toPlatformAuthTokenJS(authData));
                        logMsg = "fetch success";
                    } else {
                        WritableMap jsonMap = ConversionUtils.toErrorJS(err);
                        promise.reject("-1", jsonMap);
                        logMsg = "fetch failed with error: " + err;
                    }
                    Log.i(MODULE_NAME, logMsg);
                }
            });
        }
    }

    @ReactMethod
    public void completeUserAuthTokenFetch(int callbackId, String userAuth, ReadableMap error, Promise promise) {

        Log.v(MODULE_NAME, String.format("completeUserAuthTokenFetch callbackID?: %d userAuth?: %s, error: %s", callbackId, userAuth != null, ConversionUtils.errorObjectFrom(error) != null));

        Callback<UserAuthorizationData, Error> callback;
        synchronized (this) {
            // Removing the entry under the lock hands each callback to a single caller; a repeated
            // or unknown ID yields null.
            callback = pendingUserAuthCallbacks.remove(callbackId);
        }
        // A stale or duplicate ID only logs a warning; the promise below still resolves.
        if (callback == null) {
            Log.w(MODULE_NAME, "no callback found for ID: " + callbackId);
        } else {
            // A null userAuth passes null data, so the authorizer sees only the converted error;
            // both arguments may also be non-null together.
            callback.complete(userAuth != null ? new UserAuthorizationData(userAuth) : null, ConversionUtils.errorObjectFrom(error));

            synchronized (this) {
                pendingUserAuthCallbacks.remove(callbackId);
            }
            Log.i(MODULE_NAME, "cleared pending callback");
        }

        // Resolves in every branch, so JS cannot tell whether the ID matched a pending callback.
        promise.resolve(null);
        cleanupDisposedCallbacks();
    }

    @Override
    public void fetchUserAuthorizationToken(Callback<UserAuthorizationData, Error> callback) {
        Log.v(MODULE_NAME, "===fetchUserAuthorizationToken===");

        // IDs grow from the largest pending key. ArrayMap orders Integer keys by hash code, which
        // equals the value, so keyAt(size - 1) is the maximum. With pending keys 0 and 2 the next
        // ID is 3. An empty map restarts at 0, so IDs repeat once all requests complete.
        int currentOffsetCallbackId;
        synchronized (this) {
            if (pendingUserAuthCallbacks.size() == 0) {
                currentOffsetCallbackId = 0;
            } else {
                currentOffsetCallbackId = pendingUserAuthCallbacks.keyAt(pendingUserAuthCallbacks.size() - 1)+1;
            }

            pendingUserAuthCallbacks.put(currentOffsetCallbackId, callback);
            // More than one entry means earlier requests have not yet been answered by JS.
            if (pendingUserAuthCallbacks.size() > 1) {
                Log.w(MODULE_NAME, "Current Parallel UserAuth Token fetch: " + pendingUserAuthCallbacks.size());
            }
            // The event is emitted inside the lock after the put, so the callback is registered
            // before JS can answer with this ID.
            sendEvent(this.reactContext, PLATFORM_AUTH_EVENT_NAME_FETCH_USER_AUTH_TOKEN, ConversionUtils.toUserAuthCallbackParams(currentOffsetCallbackId));
        }

    }


    private void sendEvent(ReactContext reactContext, String eventName, WritableMap eventPayload) {
        Log.v(MODULE_NAME, "sendEvent: " + eventName);
        // Goes through the device event emitter, so JS subscribers receive eventPayload under
        // eventName.
        reactContext
                //RCTDeviceEventEmitter is the default event emitter of react native
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventPayload);
    }

    @Override
    public String getName() {
        return "QPNxgPlatformAuthorizer";
    }

    @ReactMethod
    public void dispose(Promise promise) {
        PlatformAuthorizer platformAuthorizer = PlatformAuthorizer.Companion.getInstance();
        // Resolves even when nothing was configured, so dispose can be called more than once.
        if (platformAuthorizer != null) {
            Log.v(MODULE_NAME, "clearConfig");
            platformAuthorizer.dispose();
        }
        promise.resolve(null);
    }
}
