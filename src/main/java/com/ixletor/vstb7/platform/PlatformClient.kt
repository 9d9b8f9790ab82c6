/*
 * Describes the running device for the platform layer: identity, display class, manufacturer and
 * model, OS, device type and Widevine security level. Default fills these from Android system
 * APIs, reading Build fields and ANDROID_ID on every access. Display resolution and device type
 * come from companion values computed once at class initialization. The companion also lists codec
 * short names, reports security-policy results and queries MediaDrm, caching the last non-null
 * Widevine level in widevineDRMSecurityLevel.
 */
package com.ixletor.vstb7.platform

import android.media.MediaCodecList
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.performance.DeviceCapability
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.platform.internal._PlatormCoreInternals.logger
import com.ixletor.vstb7.platform.util.getDolbySupportedCodecsNames
import com.ixletor.vstb7.security.SecurityPolicy
import com.ixletor.vstb7.security.checkSecurityPolicies
import com.ixletor.vstb7.util.getDeviceType
import java.util.UUID

interface PlatformClient {
    val id: String
    val deviceDisplayResolution: DisplayResolution

    val deviceManufacturer: String

    val deviceModelName: String

    val deviceModelNumber: String?

    val deviceYear: String?

    val deviceWidevineDRMSecurityLevel: String?

    val deviceOs: String

    val deviceOsVersion: String

    val type: String

    object Default : PlatformClient {
        /**
         * Reads ANDROID_ID through the application context on each access rather than caching it.
         */
        override val id: String
            get() = Settings.Secure.getString(getApplicationContext().contentResolver, Settings.Secure.ANDROID_ID)

        override val deviceDisplayResolution: DisplayResolution
            get() = PlatformClient.displayResolution

        override val type: String
            get() = PlatformClient.deviceType

        override val deviceManufacturer: String
            get() = Build.MANUFACTURER

        override val deviceModelName: String
            get() = Build.MODEL

        override val deviceModelNumber: String?
            get() = null

        override val deviceYear: String?
            get() = null

        /**
         * Uses the cached level when one exists; otherwise it queries MediaDrm again, which also
         * fills the cache on success.
         */
        override val deviceWidevineDRMSecurityLevel: String?
            get() = widevineDRMSecurityLevel ?: getDeviceSecurityLevelForWidevineDRM()

        override val deviceOs: String
            get() = OS_NAME

        override val deviceOsVersion: String
            get() = Build.VERSION.RELEASE
    }

    companion object {
        /**
         * Computed once when the companion is first initialized. That requires the application to
         * exist, because getApplicationContext casts ActivityThread.currentApplication() to
         * Application.
         */
        val displayResolution: DisplayResolution = computeDeviceMaxSupportedDisplayResolution()

        const val OS_NAME: String = "Android"
        val deviceType: String = getDeviceType()

        /**
         * Returns a comma separated list of the short names of all codec types of the device
         * that match the given type. For audio, the Dolby supported codec names are added.
         */
        fun getSupportedCodecsString(type: CodecType): String =
            LinkedHashSet<String>().apply {
                // The LinkedHashSet drops short names repeated across codecs while keeping the
                // order in which they are first listed.
                for (codecInfo in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
                    for (supportedType in codecInfo.supportedTypes) {
                        // This is a substring match, so any MIME type containing type.type counts,
                        // and encoders and decoders alike are included. For example, if type.type
                        // is "video", then video/avc and video/hevc give "avc,hevc".
                        if (supportedType.contains(type.type)) {
                            // Get name of supported type like video/avc => avc
                            val name = supportedType.substring(supportedType.lastIndexOf("/") + 1)
                            add(name)
                        }
                    }
                }

                if (type.type == CodecType.AUDIO_CODEC.type) {
                    addAll(getDolbySupportedCodecsNames())
                }
            }.joinToString(separator = ",").also {
                logger.trace { "Supported Codecs: $it" }
            }

        private const val MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL: String = "securityLevel"
        private const val MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1: String = "L1"
        /**
         * Queries MediaDrm afresh on each read instead of using the cached level, and is false
         * when the query fails.
         */
        val isWidevineL1SecurityLevelSupported: Boolean
            get() = MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 == getDeviceSecurityLevelForWidevineDRM()

        suspend fun getDeviceCapabilities(): DeviceCapability {
            return DevicePerformanceClassifier.getDeviceCapabilities()
        }

        /**
         * Pairs true with null when every additional security check passes; otherwise pairs false
         * with the failure value from checkSecurityPolicies.
         */
        fun isSecure(): Pair<Boolean, String?> {
            return when (val securityPolicyResult =
                checkSecurityPolicies(getApplicationContext(), SecurityPolicy.CHECK_FOR_ALL_ADDITIONAL_SECURITY_CHECKS)) {
                is Result.Success -> Pair(true, null)
                is Result.Failure -> Pair(false, securityPolicyResult.value)
            }
        }

        /**
         * Declared before widevineDRMSecurityLevel because companion properties initialize in
         * order, and that initializer builds a MediaDrm from this UUID.
         */
        private val WIDEVINE_UUID: UUID = UUID(-1301668207276963122L, -6645017420763422227L)

        /**
         * Seeded at companion initialization and later overwritten only by successful queries, so
         * a failed query never clears a known level.
         */
        var widevineDRMSecurityLevel: String? = getDeviceSecurityLevelForWidevineDRM()

        fun getDeviceSecurityLevelForWidevineDRM(): String? {
            var securityLevel: String? = null
            var mDrm: MediaDrm? = null
            try {
                mDrm = MediaDrm(WIDEVINE_UUID)
                securityLevel = mDrm.getPropertyString(MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL)
                /*Get provisioning Url*/
                logger.trace {
                    "** DRM Info Start **\n\n" +
                            "Widevine Security level : $securityLevel \n" +
                            "Provisioning request: Request data- ${mDrm.provisionRequest.data} \n" +
                            " Default URL : ${mDrm.provisionRequest.defaultUrl}\n" +
                            "System ID : ${mDrm.getPropertyString("systemId")}" + "\n\n** DRM Info End **"
                }

            } catch (e: Exception) {
                logger.error {
                    "Exception trying to get DRM Info for Widevine: ${
                        e.javaClass.name
                    } ${e.message}"
                }
            } finally {
                // Releases the MediaDrm whether the property read or the trace logging threw. Any
                // exception is logged and leaves the result null.
                mDrm?.release()
            }

            if (securityLevel != null) {
                widevineDRMSecurityLevel = securityLevel
            }

            return securityLevel
        }
    }

}
