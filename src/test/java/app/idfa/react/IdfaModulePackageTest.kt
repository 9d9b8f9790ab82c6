/*
 * Checks under Robolectric that the ReactNativeIdfaAaid module's getAdvertisingInfo, sent as one
 * JSON call line through HostCalls, resolves with the shadow client's advertising ID and ad
 * tracking not limited.
 */
package app.idfa.react

import com.google.android.gms.ads.identifier.ShadowAdvertisingIdClient
import com.ixletor.HostCalls
import com.ixletor.has
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The advertising-ID module through the example host, as MainApplication lists its package. */
@RunWith(RobolectricTestRunner::class)
class IdfaModulePackageTest {

    @Test
    fun getAdvertisingInfoResolvesTheAdvertisingId() {
        val out = HostCalls.run("""{"module":"ReactNativeIdfaAaid","method":"getAdvertisingInfo","args":[]}""")
        // The check passes when one printed line starts with the resolve prefix and contains both
        // fragments, with the ID read from the shadow.
        out.has("resolve ReactNativeIdfaAaid.getAdvertisingInfo",
            "\"id\":\"${ShadowAdvertisingIdClient.ADVERTISING_ID}\"", "\"isAdTrackingLimited\":false")
    }
}
