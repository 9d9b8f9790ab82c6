/*
 * Chooses license handling by media type and DRM scheme, and builds an HTTP data source factory.
 * Only DASH content with Widevine gets a working handler; every other pair gets one that does
 * nothing. The HTTP factory takes the first stack available at call time, and all stacks share one
 * lazily created single-thread executor.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import android.net.http.HttpEngine
import android.os.Build
import android.os.ext.SdkExtensions
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.util.getApplicationContext
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.Executors
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpEngineDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil

internal class DefaultLicenseHandlerFactory (
    private val drmDelegate: DRMDelegate,
    private val logger: Logger
) : LicenseHandlerFactory {
    /**
     * Each call returns a new handler instance; nothing is cached.
     */
    override fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme): LicenseHandler =
        if (mediaType == MediaType.DASH && drmScheme == DRMScheme.WIDEVINE)
            DashWidevineLicenseHandler(drmDelegate, logger)
        else NoOpLicenseHandler()

    companion object {
        private val sharedExecutor by lazy { Executors.newSingleThreadExecutor() }

        // Tries HttpEngine first (API R or later with S extension 7 or newer), then Cronet when
        // CronetUtil.buildCronetEngine gives a non-null result, and finally the default HTTP stack. Each call
        // reuses one shared single-thread executor.
        internal fun initHttpDataSourceFactory(): HttpDataSource.Factory {
            val applicationContext = getApplicationContext()
            return when  {
                // The && short-circuits, so SdkExtensions.getExtensionVersion, which exists only
                // from API R, is never called on older devices.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7 -> {
                    // A new HttpEngine is built on every call rather than reused.
                    HttpEngineDataSource.Factory(HttpEngine.Builder(applicationContext).build(), sharedExecutor)
                }
                else -> {
                    CronetUtil.buildCronetEngine(applicationContext)?.let {
                        CronetDataSource.Factory(it, sharedExecutor)
                    } ?: run {
                        // The default CookieHandler is process-wide and this replaces any handler
                        // set earlier. Each fallback call installs a fresh manager that accepts
                        // cookies only from the server that set them.
                        val cookieManager = CookieManager()
                        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
                        CookieHandler.setDefault(cookieManager)
                        DefaultHttpDataSource.Factory()
                    }
                }
            }
        }
    }
}
