/*
 * Finds which service declared in the app's own package derives from AudioBrowserService and
 * caches that class in the companion. The first read of audioBrowserServiceClass asks the package
 * manager for the package's services. It loads each service by name and tests assignability, and
 * the first match is returned. If none matches, or the package lookup throws
 * NameNotFoundException, the base AudioBrowserService class is used instead.
 */
package com.ixletor.vstb7.player.audio.browser.service

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo

import com.ixletor.vstb7.util.applicationContext

class ServiceUtil {
    companion object{
        private var musicServiceClass: Class<*>? = null
        val audioBrowserServiceClass: Class<*>
            get(){
                // retrieveAudioBrowserServiceClass never returns null, so the !! below holds, and
                // later reads reuse the cached class without scanning again.
                if(musicServiceClass == null){
                    musicServiceClass = retrieveAudioBrowserServiceClass()
                }
                return musicServiceClass!!
            }

        @Throws(ClassNotFoundException::class)
        private fun isAudioBrowserService(serviceInfo : ServiceInfo): Boolean {
            // This is true for AudioBrowserService itself as well as any subclass, so a manifest
            // entry naming the base class also matches.
            return AudioBrowserService::class.java.isAssignableFrom(
                    Class.forName(
                        serviceInfo.name
                    )
                )
        }

        @Suppress("DEPRECATION_ERROR")
        private fun retrieveAudioBrowserServiceClass() : Class<*>{
            try {
                val pm: PackageManager = applicationContext.getPackageManager()
                val packageInfo: PackageInfo = pm.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SERVICES)
                for (serviceInfo in packageInfo.services!!) {
                    if (isAudioBrowserService(serviceInfo)) {
                        return Class.forName(serviceInfo.name)
                    }
                }

            }catch (e : PackageManager.NameNotFoundException){
                audioServiceLogger.trace { e.printStackTrace() ; "Exception Occurred while retrieving the Application's Service class " + Unit }
            }
            // This is reached both when the scan finds no match and after the logged
            // NameNotFoundException.
            return AudioBrowserService::class.java
        }

    }
}
