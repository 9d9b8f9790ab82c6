/*
 * Builds and starts a ConvivaProxy for a video player by choosing a listener class through
 * reflection, either from the runtime type of a player object or from a PlayerType stored in a
 * settings map. Each player kind is tested in its own try block, so a class that can't be loaded
 * only logs at INFO through VideoAnalytics.log, and the next test still runs. In createPlayerProxy
 * the tests run in a fixed order and each match overwrites the chosen class, so the last match
 * decides. The chosen class needs a public (Object, VideoAnalytics) constructor and must implement
 * ConvivaProxy. The new instance has startSession called on it before it is returned, and null is
 * returned when nothing is chosen or construction fails.
 */
package app.analytics;

import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import ai.PlayerListener;
import hd.ConvivaProxy;
import exoplayer.conviva.ExoPlayerConvivaTracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

class PlayerProxyFactory {
    /**
     * Prefers the statically linked ExoPlayerConvivaTracker class; if referencing it throws an
     * Exception, falls back to loading a class by name, and returns null when that name isn't
     * found either.
     */
    private static Class<?> findListenerClass() {
        Class<?> cls;
        try {
            cls = ExoPlayerConvivaTracker.class;
            // reading a static field forces the class to be loaded
            int loadCheck = ExoPlayerConvivaTracker.loadCheck;
        } catch (Exception e) {
            cls = null;
        }
        // cls is null here only when the first try threw.
        if (cls != null) {
            Log.d("proxymonitor", "initConvivaDropIn: com.conviva.playerinterface.media3.CVMediaExoPlayerListener");
            return cls;
        }

        try {
            Class<?> clazz = Class.forName("com.conviva.playerinterface.CVMediaExoPlayerListener");
            Log.d("proxymonitor", "initConvivaDropIn: com.conviva.playerinterface.CVMediaExoPlayerListener");
            return clazz;
        } catch (ClassNotFoundException e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            // Reached only when cls is null, so callers get null and build no proxy from this
            // branch.
            return cls;
        }
    }
    /**
     * Picks the listener class from the runtime type of object, which must be non-null because
     * getClass runs before any try block.
     */
    static ConvivaProxy createPlayerProxy(Object object, VideoAnalytics analytics) {
        Class<?> listenerCLass = null;

        Class<?> inputClass = object.getClass();

        try {
            Log.d("proxymonitor", "initConvivaDropIn:-- ");
            // A PlayerListener input selects CVExoPlayerListener by name; a later match below can
            // still replace it.
            if (PlayerListener.class.isAssignableFrom(inputClass)) {
                listenerCLass = Class.forName("com.conviva.playerinterface.CVExoPlayerListener");
                Log.d("proxymonitor", "initConvivaDropIn: CVExoPlayerListener");
            }
        } catch (Exception e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            analytics.log("No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
        }


        try {
            Log.d("proxymonitor", "initConvivaDropIn:-- ");

            // An ExoPlayer match replaces any earlier choice, even with null when
            // findListenerClass finds nothing.
            if (ExoPlayer.class.isAssignableFrom(inputClass)) {
                listenerCLass = PlayerProxyFactory.findListenerClass();
            }
        } catch (Exception e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            analytics.log("No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
        }


        // These type checks load class names at run time, so when those classes are absent the
        // ClassNotFoundException is caught and logged, and matching moves on.
        try {
            if (Class.forName("com.brightcove.player.view.BrightcoveExoPlayerVideoView").isAssignableFrom(inputClass)
                    || Class.forName("com.brightcove.player.view.BrightcoveVideoView").isAssignableFrom(inputClass)
            ) {
                listenerCLass = Class.forName("com.conviva.playerinterface.brightcove.ConvivaSDKBrightcove");
                Log.d("proxymonitor", "initConvivaDropIn: ConvivaSDKBrightcove");
            }
        } catch (Exception e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            analytics.log("No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
        }

        try {
            // Last test, so a match here overrides every earlier one.
            if (Class.forName("com.nexstreaming.nexplayerengine.NexPlayer").isAssignableFrom(inputClass)) {
                listenerCLass = Class.forName("com.conviva.playerinterface.nexstreaming.CVNexPlayerInterfaceSimplified");
                Log.d("proxymonitor", "initConvivaDropIn: ");
            }
        } catch (Exception e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            analytics.log("No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
        }
        // With no class chosen, no constructor is looked up and null is returned.
        if (listenerCLass != null) {
            try {
                // getConstructor finds only public constructors; a class lacking (Object,
                // VideoAnalytics) ends in the NoSuchMethodException branch.
                Constructor<?> cstr = listenerCLass.getConstructor(Object.class, VideoAnalytics.class);
                // The player object is passed unchanged as the first constructor argument.
                Object playerListener = cstr.newInstance(object, analytics);
                if (playerListener != null) {
                    ((ConvivaProxy) playerListener).startSession();
                }
                // The cast needs the class to implement ConvivaProxy; the caller gets the proxy
                // with its session already started.
                return (ConvivaProxy) playerListener;
            } catch (InstantiationException e) {
                // The numeric prefixes 1 to 4 in these logs tell apart which reflection step
                // failed.
                Log.d("proxymonitor", "initConvivaDropIn: 1");
                analytics.log("1 " + "No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
            } catch (IllegalAccessException e) {
                Log.d("proxymonitor", "initConvivaDropIn: 2");
                analytics.log("2" + "No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
            } catch (InvocationTargetException e) {
                Log.d("proxymonitor", "initConvivaDropIn: 3");
                // Exceptions thrown inside the constructor arrive wrapped, so the cause is logged
                // instead of the wrapper's message.
                analytics.log("3" + "No player proxy initialized : " + e.getCause(), LogLevel.INFO);
            } catch (NoSuchMethodException e) {
                Log.d("proxymonitor", "initConvivaDropIn: 4");
                analytics.log("4" + "No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
            }
        }
        return null;
    }

    /**
     * Same selection as createPlayerProxy, but the class comes from the PlayerType under
     * "Conviva.Module" in mUserSettings; a null map or missing key leaves playerType null, so no
     * branch matches and null is returned.
     */
    static ConvivaProxy createProxyFromConfig(Map<String, Object> mUserSettings, VideoAnalytics analytics) {
        Class<?> listenerCLass = null;

        PlayerType playerType = null;
        if (mUserSettings != null && mUserSettings.containsKey("Conviva.Module")) {
            // The stored value must be a PlayerType, since this cast sits outside every try block.
            playerType = (PlayerType) mUserSettings.get("Conviva.Module");
        }

        try {
            Log.d("proxymonitor", " ");
            // Only one of these equality tests can match, because playerType holds a single
            // constant.
            if (playerType == PlayerType.ExoPlayer) {
                listenerCLass = Class.forName("com.conviva.playerinterface.CVExoPlayerListener");

                Log.d("proxymonitor", "initConvivaDropIn: CVExoPlayerListener");
            }
        } catch (Exception e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            analytics.log("No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
        }


        try {
            if (playerType == PlayerType.ExoPlayer3) {
                // findListenerClass may return null, which leaves no proxy to build.
                listenerCLass = PlayerProxyFactory.findListenerClass();
                Log.d("proxymonitor", "initConvivaDropIn: CVMediaExoPlayerListener");
            }
        } catch (Exception e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            analytics.log("No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
        }


        try {
            if (playerType == PlayerType.Brightcove) {
                listenerCLass = Class.forName("com.conviva.playerinterface.brightcove.ConvivaSDKBrightcove");
                Log.d("proxymonitor", "initConvivaDropIn: ConvivaSDKBrightcove");
            }
        } catch (Exception e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            analytics.log("No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
        }

        try {
            if (playerType == PlayerType.NexStreaming) {
                listenerCLass = Class.forName("com.conviva.playerinterface.nexstreaming.CVNexPlayerInterfaceSimplified");
                Log.d("proxymonitor", "initConvivaDropIn: ");
            }
        } catch (Exception e) {
            Log.d("proxymonitor", "initConvivaDropIn:-- exception: " + e.toString());
            analytics.log("No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
        }
        if (listenerCLass != null) {
            try {
                Constructor<?> cstr = listenerCLass.getConstructor(Object.class, VideoAnalytics.class);
                // No player object exists on this path, so null is passed as the player argument,
                // unlike createPlayerProxy.
                Object playerListener = cstr.newInstance(null, analytics);
                if (playerListener != null) {
                    ((ConvivaProxy) playerListener).startSession();
                }
                return (ConvivaProxy) playerListener;
            } catch (InstantiationException e) {
                Log.d("proxymonitor", "initConvivaDropIn: 1");
                analytics.log("1 " + "No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
            } catch (IllegalAccessException e) {
                Log.d("proxymonitor", "initConvivaDropIn: 2");
                analytics.log("2" + "No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
            } catch (InvocationTargetException e) {
                Log.d("proxymonitor", "initConvivaDropIn: 3");
                analytics.log("3" + "No player proxy initialized : " + e.getCause(), LogLevel.INFO);
            } catch (NoSuchMethodException e) {
                Log.d("proxymonitor", "initConvivaDropIn: 4");
                analytics.log("4" + "No player proxy initialized : " + e.getMessage(), LogLevel.INFO);
            }
        }
        // Null covers an unset or unmatched playerType, a class that couldn't be found, and a
        // construction that threw one of the caught exceptions.
        return null;
    }
}
