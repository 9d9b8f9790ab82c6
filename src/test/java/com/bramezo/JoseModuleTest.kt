/*
 * Sends the Jose module's encrypt and decrypt as JSON call lines through HostCalls, then checks
 * the printed resolve and reject lines for a password round trip and for two refused requests.
 */
package com.bramezo

import com.ixletor.HostCalls
import com.ixletor.has
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Jose module through the example host, as MainApplication's package registers it. */
@RunWith(RobolectricTestRunner::class)
class JoseModuleTest {

    private fun encrypt(request: String) = """{"module":"Jose","method":"encrypt","args":[$request]}"""

    @Test
    fun encryptThenDecryptWithPassword() {
        // The decrypt line's token is the literal text ${resolve Jose.encrypt}, since ${'$'}
        // writes a dollar sign into a raw string; the test expects decrypt to return the payload,
        // so it relies on that text standing for encrypt's result.
        val out = HostCalls.run(
            encrypt("""{"algorithm":"dir","encryption":"A256GCM","password":"secret","payload":"hello jose"}"""),
            """{"module":"Jose","method":"decrypt","args":[{"jweToken":${'$'}{resolve Jose.encrypt},"password":"secret"}]}""",
        )
        // A compact JWE begins with its base64url-encoded JSON header, and any header starting
        // with {" encodes to eyJ.
        out.has("resolve Jose.encrypt \"eyJ")
        out.has("resolve Jose.decrypt \"hello jose\"")
    }

    @Test
    fun refusesAnUnsupportedAlgorithmAndAMissingPassword() {
        val out = HostCalls.run(
            encrypt("""{"algorithm":"A128KW","encryption":"A256GCM","password":"secret","payload":"hello jose"}"""),
            encrypt("""{"algorithm":"dir","encryption":"A256GCM","payload":"hello jose"}"""),
        )
        out.has("reject Jose.encrypt", "Key algorithm not supported")
        out.has("reject Jose.encrypt", "Password can not be null")
    }
}
