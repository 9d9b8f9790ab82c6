/*
 * Gives the emulated device its memory and codec list through Robolectric shadows, then sends all
 * nine device-information calls through HostCalls.run as one batch of JSON lines. The resolve
 * lines are parsed into a map from method name to printed JSON value, so each assertion compares
 * text, and strings keep their quotes.
 */
package com.ixletor

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowMediaCodecList

/** Each QPNxgDeviceInformation method through the module as the host calls it, on a device with 4 GB of RAM, a secure AVC decoder (Android's default of 32 instances) and an AAC decoder. */
@RunWith(RobolectricTestRunner::class)
class QPNxgDeviceInformationModuleTest {
    @Test
    fun reportsTheDevicesResourcesCodecsAndSecurity() {
        val context = RuntimeEnvironment.getApplication()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 4L shl 30 is 4,294,967,296 bytes. The expected getTotalRamInGB result, 4096, is that
        // byte count divided by 1 shl 20.
        Shadow.extract<ShadowActivityManager>(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.example.avc.decoder.secure")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080).apply {
                    // Secure playback is enabled in the format and is also listed as a required
                    // feature below. That makes this the secure AVC decoder that
                    // getMaxSecuredDecoderInstances is expected to report, at the 1920 by 1080
                    // size set here.
                    setFeatureEnabled(CodecCapabilities.FEATURE_SecurePlayback, true)
                })
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel41 }))
                .setRequiredFeatures(arrayOf(CodecCapabilities.FEATURE_SecurePlayback)).build())
            .build())
        // MIMETYPE_AUDIO_AAC is audio/mp4a-latm, which is why the audio list is expected to begin
        // with mp4a-latm.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.example.aac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)).build())
            .build())

        // Each name becomes a call with an empty argument list, and the array is spread into the
        // vararg of HostCalls.run.
        val lines = HostCalls.run(*listOf("getTotalCPUCoreCount", "getTotalRamInGB", "getDeviceCapability",
            "getMaxSecuredDecoderInstances", "getMaxSecuredDecoderInstancesInfo", "getAllSupportedGPUFamily",
            "supportedVideoCodecs", "supportedAudioCodecs", "securityStatus")
            .map { """{"module":"QPNxgDeviceInformation","method":"$it","args":[]}""" }.toTypedArray())

        // The split limit of 3 keeps a value that contains spaces whole. For example, resolve
        // QPNxgDeviceInformation.getTotalRamInGB 4096 gives the pair getTotalRamInGB to 4096.
        val results = lines.filter { it.startsWith("resolve ") }.associate { it.split(" ", limit = 3).let { (_, m, v) -> m.substringAfter('.') to v } }
        // Nine entries means every call printed a resolve line. A call that did not resolve leaves
        // the map short.
        assertTrue(lines.toString(), results.size == 9)
        // The core count depends on the machine running the test, so it is compared with the JVM's
        // own count.
        assertTrue(results.toString(), results["getTotalCPUCoreCount"] == Runtime.getRuntime().availableProcessors().toString())
        assertTrue(results.toString(), results["getTotalRamInGB"] == "4096")
        // Any of the three classes is accepted, each a quoted JSON string.
        assertTrue(results.toString(), results["getDeviceCapability"] in listOf("\"HIGH_END\"", "\"MID_RANGE\"", "\"LOW_END\""))
        // The expected JSON is compared as exact text, so its key order matters as well as its
        // values.
        assertTrue(results.toString(), results["getMaxSecuredDecoderInstances"] == "{\"video/avc\":{\"decoderCount\":32,\"decoderName\":\"c2.example.avc.decoder.secure\",\"height\":1080,\"width\":1920}}")
        assertTrue(results.toString(), results["getMaxSecuredDecoderInstancesInfo"] == "32")
        assertTrue(results.toString(), results["supportedVideoCodecs"] == "[\"avc\"]")
        // Only the first entry is fixed, so any further audio types after it are allowed.
        assertTrue(results.toString(), results["supportedAudioCodecs"]!!.startsWith("[\"mp4a-latm\""))
        // Only the presence of the isSecure key is checked, not its value.
        assertTrue(results.toString(), results["securityStatus"]!!.contains("\"isSecure\":"))
    }
}
