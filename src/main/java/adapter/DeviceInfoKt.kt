/*
 * Context extensions that read device state from Android system services: the secure Android ID,
 * default-display flags, connected network types and screen orientation.
 */
package adapter

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.WindowManager

fun Context.getAndroidId(): String = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)

// True when the default display has any of the flag bits 0x200 or 0x400 set.
fun Context.isSecondaryDisplay(): Boolean = ((this.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
    ?.defaultDisplay
    ?.flags
    ?.and(0x600) ?: 0) != 0

/**
 * The suppression covers allNetworks, getNetworkInfo, NetworkInfo.type and isConnected, which are
 * deprecated platform APIs.
 */
@Suppress("DEPRECATION")
fun Context.isMobileOnlyConnected(): Boolean {
    var mobile = false
    var wifi = false

    val connMgr = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Connection state is ORed per type, so one connected network of a type is enough to set its
    // flag.
    for (network in connMgr.allNetworks) {
        val networkInfo = connMgr.getNetworkInfo(network)
        if (networkInfo != null) {
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                wifi = wifi or networkInfo.isConnected
            }
            if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                mobile = mobile or networkInfo.isConnected
            }
        }
    }
    // Example: a connected mobile network and a disconnected Wi-Fi give true; any connected Wi-Fi
    // gives false.
    return mobile && !wifi
}

fun Context.isPortrait(): Boolean = this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
