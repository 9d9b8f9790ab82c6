package app.idfa.react

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.ads.identifier.ShadowAdvertisingIdClient
import com.sparkfabrik.rnidfaaaid.ReactNativeIdfaAaidModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdfaModulePackageTest {

    @Test
    fun getAdvertisingInfoResolvesTheAdvertisingId() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val module = IdfaModulePackage().createNativeModules(context).single() as ReactNativeIdfaAaidModule
        val settled = mutableListOf<Any?>()
        module.getAdvertisingInfo(object : Promise {
            override fun resolve(value: Any?) { settled += value }
            override fun reject(code: String?, message: String?) { settled += message }
            override fun reject(code: String?, throwable: Throwable?) { settled += throwable }
            override fun reject(code: String?, message: String?, throwable: Throwable?) { settled += throwable }
            override fun reject(throwable: Throwable) { settled += throwable }
            override fun reject(throwable: Throwable, userInfo: WritableMap) { settled += throwable }
            override fun reject(code: String, userInfo: WritableMap) { settled += code }
            override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) { settled += throwable }
            override fun reject(code: String?, message: String?, userInfo: WritableMap) { settled += message }
            override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) { settled += throwable }
            @Deprecated("as in Promise") override fun reject(message: String) { settled += message }
        })

        val info = settled.single() as ReadableMap
        assertEquals(ShadowAdvertisingIdClient.ADVERTISING_ID, info.getString("id"))
        assertEquals(false, info.getBoolean("isAdTrackingLimited"))
    }
}
