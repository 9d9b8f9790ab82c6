/*
 * Finds which service declared in the app's manifest is an AudioContentLibraryService, so other
 * code can target the app's own subclass. The first read of audioContentLibraryServiceClass scans
 * the declared services and caches the result in the companion, and later reads return the cached
 * class.
 */
package com.ixletor.vstb7.player.audio.browser.service.util

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import com.ixletor.vstb7.player.audio.browser.service.AudioContentLibraryService
import com.ixletor.vstb7.player.audio.browser.service.audioMediaLibraryServiceLogger
import com.ixletor.vstb7.util.getApplicationContext

class ServiceResolver {

    companion object {
        private lateinit var cachedAudioContentLibraryServiceClass: Class<*>

        /**
         * If nothing matches, the cached value is the base AudioContentLibraryService class, and
         * the services are not scanned again.
         */
        val audioContentLibraryServiceClass : Class<*>
            get() {
                if (!::cachedAudioContentLibraryServiceClass.isInitialized) {
                    cachedAudioContentLibraryServiceClass = loadAudioContentLibraryServiceClass()
                }
                return cachedAudioContentLibraryServiceClass
            }

        /**
         * Loads the declared class by its name and returns true for AudioContentLibraryService
         * itself or any subclass of it.
         */
        private fun isMediaLibraryService(serviceInfo: ServiceInfo): Boolean =
            AudioContentLibraryService::class.java.isAssignableFrom(
                Class.forName(serviceInfo.name),
            )

        private fun loadAudioContentLibraryServiceClass(): Class<*> {
            try {
                val packageInfo: PackageInfo =
                    getApplicationContext().packageManager
                        .getPackageInfo(
                            getApplicationContext().packageName,
                            PackageManager.GET_SERVICES,
                        )
                val serviceInfoArray = packageInfo.services
                if (serviceInfoArray != null) {
                    // Services are checked in the order PackageManager returns them, and the first
                    // match wins even when later ones also match.
                    for (serviceInfo in serviceInfoArray) {
                        if (isMediaLibraryService(serviceInfo)) {
                            return Class.forName(serviceInfo.name)
                        }
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                audioMediaLibraryServiceLogger.trace {
                    e.printStackTrace()
                    "Exception Occurred while retrieving the Application's Service class ${Unit}"
                }
            }
            // Reached when services is null, when no service matches, or when the package lookup
            // throws NameNotFoundException.
            return AudioContentLibraryService::class.java
        }
    }
}
