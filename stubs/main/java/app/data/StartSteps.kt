// Stand-ins for the steps that the Pritenix analytics SDK's init runs before it fetches its configuration (its partial
// copy injects app.data.ConfigFetcher, CacheCleaner and DataCollector, and lacks them). DataCollector puts the device's
// data (adapter's collectDeviceInfo and buildRequestInfo) into the metadata that events carry. The copy shows nothing
// of what the other two fetch or clean, and keeps no cache or stored configuration of its own: they take the call.
package app.data

import adapter.buildRequestInfo
import adapter.collectDeviceInfo
import analytics.params.MetadataStore
import analytics.params.putDeviceInfo
import pritenix.model.MetaData.MetaDataKey

class ConfigFetcher {
    fun fetch() {}
}

class CacheCleaner {
    fun clean() {}
}

class DataCollector(private val metadataStore: MetadataStore) {
    suspend fun start() {
        metadataStore.putDeviceInfo(collectDeviceInfo())
        val request = buildRequestInfo()
        metadataStore.store(MetaDataKey.USER_AGENT, request.userAgent)
        metadataStore.store(MetaDataKey.MOBILE_CONNECTION, request.isMobileConnection)
    }
}
