/*
 * Starts a loopback HttpServer on a free port before each test, with /ok answering 200 and /denied
 * answering 403 with a JSON error body, and stops it after each test. get sends a request through
 * the factory's default client and waits for its Result. The tests check that a success carries
 * the body as a String. They also check that an error status turns into CallInterruptedException,
 * both as a Result.Failure and as an exception thrown by execute.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shared platform HTTP client that FoundationFactory builds, against a server on loopback. */
@RunWith(RobolectricTestRunner::class)
class PlatformHttpClientTest {
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which later lines read back from
        // server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ok") { exchange ->
            val body = """{"greeting":"hello"}""".toByteArray()
            // Response headers must be sent before the body, with the length equal to the byte
            // count. Closing the body stream ends the exchange.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/denied") { exchange ->
            val body = """{"code":"ACCESS_DENIED","errorCode":4031,"type":"auth","message":"not allowed"}""".toByteArray()
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * runBlocking lets a plain test wait on awaitResult. Unit and String are the request and
     * response types.
     */
    private fun get(path: String) = runBlocking {
        FoundationFactory.defaultPlatformHttpClient()
            .callWith(Unit::class, String::class) { url("http://127.0.0.1:${server.address.port}$path") }
            .awaitResult()
    }

    @Test
    fun successfulCallDeliversTheBody() {
        val result = get("/ok")
        assertEquals(Result.Success<String, HttpClientException>("""{"greeting":"hello"}"""), result)
    }

    @Test
    fun errorStatusBecomesCallInterruptedExceptionWithTheServersErrorCode() {
        val result = get("/denied")
        assertTrue(result is Result.Failure)
        val exception = (result as Result.Failure).value
        assertTrue(exception is CallInterruptedException)
        assertEquals("ACCESS_DENIED", exception.message)
        // errorfulCause is nullable, so a missing cause yields null and fails the comparison.
        assertEquals(4031, exception.errorfulCause?.getErrorCode())
        // A synchronous call fails the same way.
        val thrown = assertThrows(CallInterruptedException::class.java) {
            FoundationFactory.defaultPlatformHttpClient()
                .callWith(Unit::class, String::class) { url("http://127.0.0.1:${server.address.port}/denied") }.execute()
        }
        assertEquals("ACCESS_DENIED", thrown.message)
    }
}
