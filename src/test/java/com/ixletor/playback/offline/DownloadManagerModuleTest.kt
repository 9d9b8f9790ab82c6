package com.ixletor.playback.offline

import com.ixletor.HostCalls
import com.ixletor.vstb7.player.offline.DownloadManager
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Offline downloads (QpNxgDownloadManager) through the example host, on clear MP4 clips served by the loopback
 * backend (/slow/ trickles them: rnhost.backend.OfflineArea). The downloads' index and cache outlive a test, so the
 * downloads of one test stay listed in the next: each test uses its own ids.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerModuleTest {
    @Before
    fun freshProcess() {
        // Each test starts the app anew, but the SDK keeps its DownloadManager for the life of the process, bound
        // to the application and main looper of the test that created it: as in a new process, there is none yet.
        DownloadManager.Companion::class.java.getDeclaredField("internalInstance").apply { isAccessible = true }.set(null, null)
    }

    private fun call(method: String, vararg args: String, timeout: Int = 5000) =
        """{"module":"QpNxgDownloadManager","method":"$method","args":[${args.joinToString(",")}],"timeout":$timeout}"""

    private fun enqueue(id: String, clip: String) = call("enqueueDownload",
        """{"id":"$id","mediaURL":"${'$'}{backend}/slow/offline/$clip","mediaType":"OTHER","drmScheme":"NONE"}""",
        timeout = 10000)

    private fun wait(ms: Int) = """{"wait":$ms}"""

    /** The downloads of an event, resolve or list line: its JSON payload, one object or an array. */
    private fun downloads(line: String): List<JSONObject> {
        val json = line.substring(line.indexOfFirst { it == '{' || it == '[' }.takeIf { it >= 0 } ?: return listOf())
        return if (json.startsWith("[")) org.json.JSONArray(json).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        else listOf(JSONObject(json))
    }

    private fun List<String>.has(prefix: String, id: String, test: (JSONObject) -> Boolean = { true }) =
        assertTrue("no '$prefix' line for $id in\n${joinToString("\n")}",
            any { line -> line.startsWith(prefix) && downloads(line).any { it.optString("id") == id && test(it) } })

    @Test
    fun downloadsTwoClearStreamsAndPausesResumesPurgesAndListsThem() {
        val out = HostCalls.run(call("attachListener"), wait(1000),
            enqueue("job-a", "clip-a.mp4"), enqueue("job-b", "clip-b.mp4"), wait(2500),
            call("pauseDownload", "\"job-a\""), wait(2000),
            call("getAllDownloads"),
            call("resumeDownload", "\"job-a\""), wait(6000),
            call("getAllDownloads"),
            call("purgeDownload", "\"job-b\"", timeout = 10000), wait(500),
            call("getAllDownloads"), call("detachListener"))
        out.has("resolve QpNxgDownloadManager.enqueueDownload", "job-a")
        out.has("resolve QpNxgDownloadManager.enqueueDownload", "job-b")
        // progress: the manager reports running downloads every 2 s as state changes with their percentage
        out.has("event downloadStateChanged", "job-a") {
            it.getString("state") == "DOWNLOADING" && it.getDouble("progressPercent") > 0 && it.getDouble("progressPercent") < 100
        }
        out.has("event downloadStateChanged", "job-a") { it.getString("state") == "PAUSED" }
        out.has("resolve QpNxgDownloadManager.getAllDownloads", "job-a") { it.getString("state") == "PAUSED" }
        out.has("resolve QpNxgDownloadManager.getAllDownloads", "job-a") { it.getString("state") == "COMPLETED" }
        out.has("resolve QpNxgDownloadManager.getAllDownloads", "job-b") { it.getString("state") == "COMPLETED" }
        out.has("event downloadRemoved", "job-b")
        val last = out.last { it.startsWith("resolve QpNxgDownloadManager.getAllDownloads") }
        assertTrue(last, downloads(last).none { it.getString("id") == "job-b" } && downloads(last).any { it.getString("id") == "job-a" })
    }

    @Test
    fun aRequestWhoseURLFailsIsRejected() {
        val out = HostCalls.run(wait(1000), call("enqueueDownload",
            """{"id":"job-missing","mediaURL":"${'$'}{backend}/static/offline/missing.mpd","mediaType":"DASH","drmScheme":"NONE"}""",
            timeout = 10000))
        assertTrue(out.joinToString("\n"), out.any {
            it.startsWith("reject QpNxgDownloadManager.enqueueDownload") && it.contains("\"errorCode\":8389121") &&
                it.contains("Response code: 404")
        })
    }

    @Test
    fun aRequestWithoutMediaURLIsRefused() {
        val out = HostCalls.run(call("enqueueDownload", """{"mediaType":"OTHER","drmScheme":"NONE"}"""))
        assertTrue(out.joinToString("\n"),
            out.any { it.startsWith("reject QpNxgDownloadManager.enqueueDownload") && it.contains("mediaURL cannot be null") })
    }
}
