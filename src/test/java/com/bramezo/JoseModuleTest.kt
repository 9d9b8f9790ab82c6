package com.bramezo

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JoseModuleTest {

    /** Keeps what a promise was first settled with: the resolved value, or the rejection's message. */
    private class TestPromise : Promise {
        var settled: Any? = null
        var rejected = false
        private fun settle(value: Any?, rejection: Boolean) {
            if (settled == null) { settled = value; rejected = rejection }
        }
        override fun resolve(value: Any?) = settle(value, false)
        override fun reject(code: String?, message: String?) = settle(message, true)
        override fun reject(code: String?, throwable: Throwable?) = settle(throwable?.message, true)
        override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(message, true)
        override fun reject(throwable: Throwable) = settle(throwable.message, true)
        override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(throwable.message, true)
        override fun reject(code: String, userInfo: WritableMap) = settle(code, true)
        override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(throwable?.message, true)
        override fun reject(code: String?, message: String?, userInfo: WritableMap) = settle(message, true)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(message, true)
        @Deprecated("as in Promise") override fun reject(message: String) = settle(message, true)
    }

    private val module = JoseModule(ReactApplicationContext(RuntimeEnvironment.getApplication()))

    @Test
    fun encryptThenDecryptWithPassword() {
        val encrypted = TestPromise()
        module.encrypt(
            JavaOnlyMap.of("algorithm", "dir", "encryption", "A256GCM", "password", "secret", "payload", "hello jose"),
            encrypted,
        )
        assertEquals(false, encrypted.rejected)

        val decrypted = TestPromise()
        module.decrypt(JavaOnlyMap.of("jweToken", encrypted.settled, "password", "secret"), decrypted)
        assertEquals(false, decrypted.rejected)
        assertEquals("hello jose", decrypted.settled)
    }

    @Test
    fun encryptWithoutPasswordIsRejected() {
        val promise = TestPromise()
        module.encrypt(JavaOnlyMap.of("algorithm", "dir", "encryption", "A256GCM", "payload", "hello jose"), promise)
        assertEquals(true, promise.rejected)
        assertEquals("Password can not be null", promise.settled)
    }
}
