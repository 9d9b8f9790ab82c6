package scratch

import android.view.ContextThemeWrapper
import androidx.mediarouter.R
import androidx.mediarouter.app.MediaRouteButton
import org.robolectric.RuntimeEnvironment
import android.app.Application
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [com.google.android.gms.common.ShadowGoogleApiAvailability::class], instrumentedPackages = ["com.google.android.gms.common"])
class ScratchCastTest {
    @Test
    fun scratch() {
        val app = RuntimeEnvironment.getApplication()
        println("GMS: " + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app))
        try {
            val themed = ContextThemeWrapper(app, R.style.Theme_MediaRouter)
            val a = themed.obtainStyledAttributes(null, R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0)
            println("drawable: " + a.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable))
            a.recycle()
        } catch (e: Exception) { println("threw: $e") }
        val ctx = CastContext.getSharedInstance(app)
        val b = MediaRouteButton(app)
        CastButtonFactory.setUpMediaRouteButton(app, b)
        b.performClick()
        println("state " + ctx.castState + " session " + ctx.sessionManager.currentCastSession?.castDevice)
        ShadowLooper.idleMainLooper()
        val rmc = ctx.sessionManager.currentCastSession!!.remoteMediaClient!!
        rmc.registerCallback(object : com.google.android.gms.cast.framework.media.RemoteMediaClient.Callback() {
            override fun onStatusUpdated() { println("status " + rmc.playerState + " pos " + rmc.approximateStreamPosition) }
        })
        rmc.addProgressListener({ p, d -> println("progress $p / $d") }, 1000)
        val req = com.google.android.gms.cast.MediaLoadRequestData.Builder().setMediaInfo(com.google.android.gms.cast.MediaInfo.Builder("m1").build()).setAutoplay(true).setCurrentTime(5000).build()
        rmc.load(req).setResultCallback { r -> println("load result " + r.status) }
        rmc.play().setResultCallback { r -> println("play result " + r.status) }
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
        rmc.pause().setResultCallback { r -> println("pause result " + r.status) }
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
        rmc.stop().addStatusListener { s -> println("stop status $s"); rmc.requestStatus().setResultCallback { r -> println("req " + r.status) } }
        ShadowLooper.idleMainLooper()
        rmc.play().setResultCallback { r -> println("play after stop " + r.status) }
        ShadowLooper.idleMainLooper()
    }
}
