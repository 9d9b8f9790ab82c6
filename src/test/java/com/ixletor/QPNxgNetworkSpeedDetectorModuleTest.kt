/*
 * Each test sends one measureNetworkSpeed call with low, medium and high file URLs. A wait line
 * follows so the events that come after the call are still printed, and the test then checks those
 * events.
 */
package com.ixletor

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** measureNetworkSpeed through the module as the host calls it, on files the loopback backend sends at 1 MB/s. */
@RunWith(RobolectricTestRunner::class)
class QPNxgNetworkSpeedDetectorModuleTest {
    /**
     * The wait length is chosen per test: long enough for the three downloads, or short where only
     * an early error is expected.
     */
    private fun measure(urls: String, waitMs: Int) = HostCalls.run(
        """{"module":"QPNxgNetworkSpeedDetector","method":"measureNetworkSpeed","args":[$urls]}""",
        """{"wait":$waitMs}"""
    )

    @Test
    fun measuresThreeFilesAndReportsTheAverageSpeed() {
        // The ${'$'} escape keeps ${backend} as literal text in the line instead of a Kotlin
        // string template.
        val lines = measure(
            """{"low":"${'$'}{backend}/speedtest/150000.bin","medium":"${'$'}{backend}/speedtest/300000.bin","high":"${'$'}{backend}/speedtest/1200000.bin"}""",
            4000
        )
        assertTrue(lines.toString(), lines.any { it.startsWith("event networkSpeedDetectionInProgress {\"elapsed\":") })
        val complete = lines.single { it.startsWith("event networkSpeedDetectionComplete ") }
        val mbps = Regex("\"averageSpeedMbps\":([0-9.]+)").find(complete)!!.groupValues[1].toDouble()
        // At 1 MB/s the ideal rate is 8 Mbps, at eight bits per byte, over 1,650,000 bytes in
        // total. The accepted band of 4 to 9 Mbps is wide around that figure.
        assertTrue(complete, mbps in 4.0..9.0)
    }

    @Test
    fun aMissingUrlIsReportedWithoutDownloading() {
        // The medium URL is blank and high is missing. The error comes with code 400, and no
        // detection event follows it.
        val lines = measure("""{"low":"${'$'}{backend}/speedtest/150000.bin","medium":" "}""", 300)
        assertTrue(lines.toString(), lines.any { it.startsWith("event NetworkSpeedTestError {\"contextDescription\":null,\"errorCode\":400,") })
        assertTrue(lines.toString(), lines.none { it.startsWith("event networkSpeedDetection") })
    }

    @Test
    fun aMalformedUrlIsReportedAsAMissingOne() {
        // A string that is not a URL gives the same 400 error as a missing one.
        val lines = measure("""{"low":"not a url","medium":"${'$'}{backend}/speedtest/100.bin","high":"${'$'}{backend}/speedtest/100.bin"}""", 300)
        assertTrue(lines.toString(), lines.any { it.startsWith("event NetworkSpeedTestError {\"contextDescription\":null,\"errorCode\":400,") })
    }

    @Test
    fun failedDownloadsAreReportedAsADetectionError() {
        // A path with no file, a file that exists, and port 1 on loopback. The expected detection
        // error code is 143361.
        val lines = measure(
            """{"low":"${'$'}{backend}/speedtest/none","medium":"${'$'}{backend}/speedtest/100.bin","high":"http://127.0.0.1:1/unreachable"}""",
            1500
        )
        assertTrue(lines.toString(), lines.any { it.startsWith("event networkSpeedDetectionError {\"contextDescription\":null,\"errorCode\":143361,") })
    }
}
