/*
 * Provides React Native with a cast button view named QpNxgMediaRouteBtnView. createViewInstance
 * checks Play services, gets the shared CastContext, tints the theme's cast icon white and
 * connects the button to the cast framework. Missing Play services or any exception yields a
 * plain, unconfigured MediaRouteButton instead. Each button listens for cast state changes only
 * while attached to a window, and every update just makes the button visible.
 */
package com.ixletor.cast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.R;
import androidx.mediarouter.app.MediaRouteButton;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class QpNxgMediaRouteButtonViewManager extends SimpleViewManager<MediaRouteButton> {

    public static final String REACT_CLASS = "QpNxgMediaRouteBtnView";

    /**
     * Passes a cast state from a listener to updateButtonState for the given button.
     */
    static void notifyCastState(QpNxgMediaRouteButtonViewManager manager, MediaRouteButton button, 
                                               int castState) {
        manager.updateButtonState(button, castState);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public MediaRouteButton createViewInstance(ThemedReactContext reactContext) {
        try {
            if (!isPlayServicesAvailable(reactContext)) {
                Log.v(REACT_CLASS, "Play services is not supported on this device");
                return new MediaRouteButton(reactContext);
            }
            // If this throws, the catch below returns an unconfigured button.
            final CastContext context = CastContext.getSharedInstance(reactContext);
            final MediaRouteButton button = new MediaRouteButton(reactContext);
            Drawable drawable = getMediaRouteButtonDrawable(reactContext);
            // The white tint is applied to the theme drawable before the button receives it.
            DrawableCompat.setTint(drawable, Color.WHITE);
            button.setRemoteIndicatorDrawable(drawable);
            CastButtonFactory.setUpMediaRouteButton(reactContext, button);

            // Applies the current state once, because the listener reports only later changes.
            updateButtonState(button, context.getCastState());

            // Each created button registers its own listener on the shared CastContext while attached.
            final CastStateListener castStateListener = new CastStateListener() {
                @Override
                public void onCastStateChanged(int castState) {
                    QpNxgMediaRouteButtonViewManager.notifyCastState(QpNxgMediaRouteButtonViewManager.this,
                        button, castState);
                }
            };
            // Subscribing on attach and unsubscribing on detach keeps the shared CastContext from
            // holding the listener, and so the button, once the view leaves the window. A
            // reattached button subscribes again.
            button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    context.addCastStateListener(castStateListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    context.removeCastStateListener(castStateListener);
                }
            });


            return button;
        } catch (Exception e) {
            // Returns a bare button so React Native still receives a view.
            Log.e(REACT_CLASS, "Failed to create MediaRouteButton", e);
            return new MediaRouteButton(reactContext);
        }
    }

    /**
     * Returns true only for SUCCESS. Any other result code is logged and treated as unavailable.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d(QpNxgMediaRouteButtonViewManager.REACT_CLASS, "Google Play Services is available.");
            return true;
        } else {
            Log.w(QpNxgMediaRouteButtonViewManager.REACT_CLASS, "Google Play Services not available. Code: " + resultCode);
            return false;
        }
    }    

    /**
     * castState is ignored: every call sets the button visible, whatever the state.
     */
    private void updateButtonState(MediaRouteButton button, int castState) {
        // MediaRouteButton to always be visible
        button.setVisibility(MediaRouteButton.VISIBLE);
    }

    /**
     * Reads externalRouteEnabledDrawable from the MediaRouter theme's mediaRouteButtonStyle. The
     * result is null if the style does not define it.
     */
    public Drawable getMediaRouteButtonDrawable(Context context) {

        // Resolve the cast icon drawable from the media route button style
        Context themedContext = new ContextThemeWrapper(context, R.style.Theme_MediaRouter);

        TypedArray chromeCastDrawableArray = themedContext.obtainStyledAttributes(null,
                R.styleable.MediaRouteButton,
                R.attr.mediaRouteButtonStyle,
                0);

        Drawable chromeCastDrawable =
                chromeCastDrawableArray.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);

        // The TypedArray must be recycled after reading, and the drawable stays usable afterwards.
        chromeCastDrawableArray.recycle();
        return chromeCastDrawable;
    }
}
