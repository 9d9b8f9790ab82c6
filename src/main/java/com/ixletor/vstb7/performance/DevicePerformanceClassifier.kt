package com.ixletor.vstb7.performance

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.util.getApplicationContext
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.jvm.Volatile
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * DevicePerformanceClassifier evaluates [DeviceSpecification] based on various factors to classify device's
 * performance.
 */
object DevicePerformanceClassifier {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later callback requests.
     */
    val classifierScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var secureDecoderInfoMap: Map<String, DecoderInfo>? = null

    private const val DEFAULT_NEGATIVE_VAL = -1

    private const val DEFAULT_INT_VAL = 0

    // Conversion constant for reading OpenGL ES version
    private const val ES_VERSION = 196608

    // conversion constant for getting total RAM into MB
    private const val ONE_GB = 1024

    // conversion constant for converting KHz to Mhz
    private const val THOUSAND = 1000

    // Constants for RAM specifications
    private const val RAM_IN_GB = 2048

    // constants for CPU cores
    private const val CPU_CORES_2 = 2
    private const val CPU_CORES_4 = 4
    private const val CPU_CORES_8 = 8

    // Constants for CPU frequency specifications in MHz units
    private const val CPU_FREQUENCY_1300 = 1300
    private const val CPU_FREQUENCY_1250 = 1250
    private const val CPU_FREQUENCY_1600 = 1600

    private const val CPU_FREQUENCY_2055 = 2055

    // Constants for Memory Class specifications
    private const val MEMORY_CLASS_100 = 100
    private const val MEMORY_CLASS_128 = 128
    private const val MEMORY_CLASS_160 = 160

    private const val MID_RANGE_MAX_AVC_DECODERS  = 2
    private const val MID_RANGE_MAX_HEVC_DECODERS  = 2


    /**
     * Volatile property for storing the determined device capability.
     */
    @Volatile
    var deviceCapability: DeviceCapability? = null

    private val mutex = Mutex()

    /**
     * Asynchronously retrieves the device capability.
     * @return The determined device capability.
     */
    suspend fun getDeviceCapabilities(): DeviceCapability {
        // Fast path without the lock. Once a value is stored, callers never suspend on the mutex.
        deviceCapability?.let { return it }

        mutex.withLock {
            // Checked again under the lock so callers queued behind the first one reuse its result
            // instead of probing the device again.
            deviceCapability?.let { return it }
            // Reading sysfs files and querying MediaCodecList block, so the probing runs on the IO
            // dispatcher.
            val deviceCapability = withContext(Dispatchers.IO) {

                val totalRam = getTotalRAM()
                val cpuCores = getCPUCores()
                val cpuMaxFrequency = getMaxCPUFrequency(cpuCores)
                val memoryClass = getMemoryClass()
                val decoderInfoAvc = getAvcDecoderInfo()
                val decoderInfoHevc = getHevcDecoderInfo()
                val isHighEndGpu = canHandleOpenGLVersion3OrHigher()
                val deviceSpecification = DeviceSpecification(
                    sdkVersion = Build.VERSION.SDK_INT,
                    totalRam = totalRam,
                    cpuCores = cpuCores,
                    cpuMaxFrequency = cpuMaxFrequency,
                    memoryClass = memoryClass,
                    maxAvcDecoder = decoderInfoAvc.count,
                    maxHevcDecoder = decoderInfoHevc.count,
                    isHighEndGpu = isHighEndGpu,
                    avcResolution = decoderInfoAvc.displayDimensions,
                    hevcResolution = decoderInfoHevc.displayDimensions
                )
                // Order matters: the mid-range test is broad (any device under 8 cores passes), so
                // it is only reached after the low-end test has failed.
                when {
                    isLowRangeDevice(deviceSpecification) -> DeviceCapability.LOW_END
                    isMidRangeDevice(deviceSpecification) -> DeviceCapability.MID_RANGE
                    else -> DeviceCapability.HIGH_END
                }
            }
            // Qualified because the local val shadows the property.
            DevicePerformanceClassifier.deviceCapability = deviceCapability
            return deviceCapability
        }
    }


    /**
     * Asynchronously retrieves the device capability and provides a callback result on main thread.
     * @param callback The callback to receive the device capability result.
     */
    @JvmStatic
    fun getDeviceCapabilities(callback: DeviceCapabilityCallback) {
        classifierScope.launch {
            val deviceCapabilityResponse =  getDeviceCapabilities()
            // The probing runs off the main thread; only the callback is delivered on Main.
            withContext(Dispatchers.Main) {
                callback.onCapabilitiesDetermined(deviceCapabilityResponse)
            }
        }
    }

    /**
     * Retrieves the ES version of the device.
     * @return True If device can handle open GL ES version equal or more than 3_0.
     */
    internal fun canHandleOpenGLVersion3OrHigher(): Boolean {
        val openGLActivityManager = getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val configurationInfo = openGLActivityManager.deviceConfigurationInfo
        val openGLVersionString = configurationInfo.glEsVersion
        FoundationInternals.logger.trace {"OpenGL ES Version: $openGLVersionString" }
        // reqGlEsVersion keeps the major version in the upper 16 bits, and 196608 is 3 shl 16 (ES
        // 3.0). Versions such as 3.1 or 3.2 compare greater.
        val supportsES3 = configurationInfo.reqGlEsVersion >= ES_VERSION
        FoundationInternals.logger.trace {"Supports OpenGL ES 3.0 or higher: $supportsES3" }
        return supportsES3
    }


    /**
     * Retrieves the maximum number of supported instances for a specific secure decoder MIME type.
     * If the specified MIME type is not found in the supported secure decoders map,
     * the method returns [DecoderInfo] with 0 value.
     *
     * @param mimeType The MIME type for which to retrieve the maximum supported instances.
     * @return [DecoderInfo] containing the maximum number of supported instances for the
     * specified MIME type, or 0 if not found.
     */
    private fun getDecoderInfo(mimeType: String): DecoderInfo {
        // Filled on first use and shared by the AVC and HEVC lookups. An empty map is non-null, so
        // the codec list is scanned at most once per cached map.
        if (secureDecoderInfoMap == null) {
            secureDecoderInfoMap = getMaxSupportedSecureDecoderInstances()
        }
        // A missing secure decoder yields count 0. That is below 2 in isLowRangeDevice, so such a
        // device is always LOW_END.
        return secureDecoderInfoMap?.get(mimeType)
            ?: DecoderInfo(name = "", 0, DisplayPixelSize())
    }

    /**
     * Each value is the upper bound of its own range, so the pair need not be a size the decoder
     * accepts together.
     */
    private fun getDisplayPixelSize(videoCapabilities: MediaCodecInfo.VideoCapabilities): DisplayPixelSize {
        val maxWidth = videoCapabilities.supportedWidths.upper
        val maxHeight = videoCapabilities.supportedHeights.upper
        return DisplayPixelSize(maxWidth, maxHeight)
    }

    /**
     * Retrieves information about a secure decoder for a specific MIME type and codec info.
     * If secure playback is supported for the specified MIME type and codec information,
     * it returns a [DecoderInfo] object containing details about the decoder, including the
     * maximum number of supported instances and display pixel size.
     * If secure playback is not supported for the specified MIME type
     * and codec information, it returns null.
     *
     * @param mimeType The MIME type for which to retrieve secure decoder information.
     * @param codecInfo The codec information for which to retrieve secure decoder information.
     * @return [DecoderInfo] containing details about the secure decoder, or null if not found.
     */
    private fun getSecureDecoderInfo(mimeType: String, codecInfo: MediaCodecInfo): DecoderInfo? {
        val capabilities = codecInfo.getCapabilitiesForType(mimeType)
        if (capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
            val maxInstances = capabilities.maxSupportedInstances
            val videoCapabilities = capabilities.videoCapabilities
            // A secure decoder without video capabilities is treated the same as no secure
            // decoder.
            videoCapabilities?.let {
                val displayPixelSize = getDisplayPixelSize(it)
                return DecoderInfo(
                    name = codecInfo.name,
                    count = maxInstances,
                    displayDimensions = displayPixelSize
                )
            }
        }
        return null
    }

    /**
     * Maximum frequency of CPUs in MHZ
     * @param cpuCount Number of CPU cores to read the maximum frequency of
     */
    fun getMaxCPUFrequency(cpuCount: Int): Int {
        var maxFreq = 0
        var coreCount = 0
        // Reads cpu0 to cpu(cpuCount - 1). A core whose file is missing, unreadable or not numeric
        // is skipped by the catch and not counted.
        for (i in 0..<cpuCount) {
            var reader: RandomAccessFile? = null
            try {
                // Locale.ENGLISH keeps %d in ASCII digits; some default locales would format the
                // index with other digits and miss the sysfs path.
                val path = String.format(Locale.ENGLISH, "/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", i)
                reader = RandomAccessFile(path, "r")
                val line: String? = reader.readLine()
                line?.let {
                    val cpuMaxFreq = line.toInt()
                    // The file holds kHz and integer division truncates; 1804800 kHz becomes 1804
                    // MHz.
                    val cpuMaxFreqMhz = cpuMaxFreq / THOUSAND
                    maxFreq += cpuMaxFreqMhz
                    coreCount++
                }
                reader.close()
            } catch (_: Throwable) {
            }
        }
        // -1 means no core could be read. The classifiers check for this value before comparing
        // frequencies.
        return if (coreCount == 0){
            -1
        }else {
            // Average of the readable cores, rounded up; 1804 and 2419 MHz give 4223 / 2 = 2111.5,
            // which becomes 2112.
            val averageCPUFrequency = maxFreq.toFloat() / coreCount
            ceil(averageCPUFrequency).toInt()
        }
    }


    /**
     * Retrieves a map of the maximum supported secure decoder instances for AVC and HVC MIME types.
     * This method iterates over the available MediaCodecInfo instances and identifies
     * those supporting AVC or HVC codecs with secure playback. For each such codec,
     * it retrieves the maximum number of supported instances and associated
     * video capabilities, creating a [DecoderInfo] instance.
     *
     * The resulting map has MIME type keys
     * and corresponding [DecoderInfo] values representing the maximum secure
     * decoder instances along
     * with video pixel dimensions for the respective MIME types.
     *
     * @return A map containing the maximum supported secure decoder instances for AVC and HVC MIME types.
     * */
    fun getMaxSupportedSecureDecoderInstances(): Map<String, DecoderInfo> {
        val supportedDecoderInfoMap = mutableMapOf<String, DecoderInfo>()
        // ALL_CODECS includes decoders that REGULAR_CODECS would leave out.
        for (mediaCodecInfo in  MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
            if (mediaCodecInfo.isEncoder) continue
            for (type in mediaCodecInfo.supportedTypes) {
                // Only AVC and HEVC entries are collected; every other type is ignored.
                if (type == MediaFormat.MIMETYPE_VIDEO_AVC || type == MediaFormat.MIMETYPE_VIDEO_HEVC) {
                    getSecureDecoderInfo(type, mediaCodecInfo)?.let {
                        // A later matching decoder overwrites an earlier one. The map holds the
                        // last secure decoder listed for each type, not the one with the most
                        // instances.
                        supportedDecoderInfoMap[type] = it
                    }
                }
            }
        }
        return supportedDecoderInfoMap
    }

    /**
     * Retrieves the memory class of the device.
     * @return The memory class of the device.
     */
    fun getMemoryClass(): Int {
        val activityManager = getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.memoryClass
    }

    /**
     * Retrieves the total RAM of the device.
     * @return The total RAM of the device in Megabytes.
     */
    fun getTotalRAM(): Long {
        val activityManager = getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // totalMem is in bytes, so two divisions by 1024 give MB; 3221225472 bytes becomes 3072.
        // This is compared against RAM_IN_GB, which is 2048 MB.
        return memoryInfo.totalMem / ONE_GB / ONE_GB
    }

    /**
     * Retrieves the number of CPU cores available on the device.
     * @return The number of CPU cores.
     */
    fun getCPUCores(): Int {
        val availableProcessors = Runtime.getRuntime().availableProcessors()
        return  availableProcessors
    }


    /**
     * Retrieves the maximum supported instances of the AVC decoder.
     * @return The maximum supported instances of the AVC decoder.
     */
    fun getAvcDecoderInfo(): DecoderInfo {
        val mediaCodecType = MediaFormat.MIMETYPE_VIDEO_AVC
        return getDecoderInfo(mediaCodecType)
    }

    /**
     * Retrieves the maximum supported instances of the HVEC decoder.
     * @return The maximum supported instances of the HVEC decoder.
     */
    fun getHevcDecoderInfo(): DecoderInfo {
        val mediaCodecType = MediaFormat.MIMETYPE_VIDEO_HEVC
        return getDecoderInfo(mediaCodecType)
    }

    /**
     * Generic Evaluator to evaluate on device capability based
     * on [DeviceSpecification] properties and its [Build.VERSION]
     */
    internal data class DeviceSpecification(
        val sdkVersion: Int,
        val totalRam: Long,
        val cpuCores: Int,
        val cpuMaxFrequency: Int,
        val memoryClass: Int,
        val maxAvcDecoder: Int,
        val maxHevcDecoder: Int,
        val isHighEndGpu: Boolean,
        val avcResolution: DisplayPixelSize,
        val hevcResolution: DisplayPixelSize
    )

    /**
     * LOW_END device is defined by below conditions
     * Less than or equal to 2 cores OR
     * Less than or equal to 100 memory class OR
     * Less than or equal to 4 core WITH CPU max frequency 1250 MHZ OR
     * Less than or equal to 4 core WITH CPU max frequency 1600 MHZ AND
     * memory class 128 AND SDK version is 21 (Android 5) OR
     * Less than or equal to 4 core WITH CPU max frequency 1300 MHZ AND
     * memory class 128 AND SDK version is 24 (Android 7) OR
     * Total Ram is not equal -1 and is less than 2GB OR
     * Avc Max Decoder instances is less than 2 OR
     * HEVC Max Decoder instances is less than 2
     *
     * @param deviceSpecification The device specifications required for evaluating
     * Performance Classification.
     * @return True if the device is classified as low end.
     */
    internal fun isLowRangeDevice(deviceSpecification: DeviceSpecification): Boolean {
        /**
         * && binds tighter than ||, so each &&-group is one clause. The 1600 and 1300 MHz clauses
         * do not exclude -1, so an unknown frequency satisfies them; only the 1250 MHz clause
         * requires a known value.
         */
        return deviceSpecification.cpuCores <= CPU_CORES_2 ||
                deviceSpecification.memoryClass <= MEMORY_CLASS_100 ||
                deviceSpecification.cpuCores <= CPU_CORES_4 &&
                deviceSpecification.cpuMaxFrequency != DEFAULT_NEGATIVE_VAL &&
                deviceSpecification.cpuMaxFrequency <= CPU_FREQUENCY_1250 ||
                deviceSpecification.cpuCores <= CPU_CORES_4 &&
                deviceSpecification.cpuMaxFrequency <= CPU_FREQUENCY_1600 &&
                deviceSpecification.memoryClass <= MEMORY_CLASS_128 &&
                deviceSpecification.sdkVersion <= Build.VERSION_CODES.LOLLIPOP ||
                deviceSpecification.cpuCores <= CPU_CORES_4 &&
                deviceSpecification.cpuMaxFrequency <= CPU_FREQUENCY_1300 &&
                deviceSpecification.memoryClass <= MEMORY_CLASS_128 &&
                deviceSpecification.sdkVersion <= Build.VERSION_CODES.N ||
                deviceSpecification.totalRam != DEFAULT_NEGATIVE_VAL.toLong()&&
                deviceSpecification.totalRam < RAM_IN_GB||
                deviceSpecification.maxAvcDecoder < MID_RANGE_MAX_AVC_DECODERS||
                deviceSpecification.maxHevcDecoder < MID_RANGE_MAX_AVC_DECODERS
    }

    /**
     * MID_RANGE device is defined by below conditions
     * Less than 8 cores OR
     * Less than or equal to 160 memory class OR
     * Cpu max frequency is not -1 and less than or equal to 2055 MHZ OR
     * Cpu max frequency equal to -1 AND number of cores equal to 8 AND sdk version is greater than 24 OR
     * HEVC or AVC Max Decoder instances equal to 2
     *
     * @param deviceSpecification The device specifications required for evaluating
     * Performance Classification.
     * @return True if the device is classified as mid range.
     */
    internal fun isMidRangeDevice(deviceSpecification: DeviceSpecification): Boolean {
        // Only reached when isLowRangeDevice is false, so both decoder counts are already at least
        // 2. HIGH_END therefore needs at least 8 cores, a memory class above 160, a frequency
        // above 2055 MHz or an unknown one (-1) that escapes the 8-core clause, and decoder counts
        // other than exactly 2.
        return deviceSpecification.cpuCores < CPU_CORES_8 ||
                deviceSpecification.memoryClass <= MEMORY_CLASS_160 ||
                deviceSpecification.cpuMaxFrequency != DEFAULT_NEGATIVE_VAL &&
                deviceSpecification.cpuMaxFrequency <= CPU_FREQUENCY_2055 ||
                deviceSpecification.cpuMaxFrequency == DEFAULT_NEGATIVE_VAL &&
                deviceSpecification.cpuCores == CPU_CORES_8 &&
                deviceSpecification.sdkVersion > Build.VERSION_CODES.N ||
                deviceSpecification.maxHevcDecoder == MID_RANGE_MAX_HEVC_DECODERS ||
                deviceSpecification.maxAvcDecoder == MID_RANGE_MAX_AVC_DECODERS
    }

    interface DeviceCapabilityCallback {
        /**
         * Callback invoked on main thread when device classification is determined
         */
        fun onCapabilitiesDetermined(capability: DeviceCapability)
    }
}
