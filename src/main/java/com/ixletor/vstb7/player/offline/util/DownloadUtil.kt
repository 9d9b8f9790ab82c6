package com.ixletor.vstb7.player.offline.util

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import com.ixletor.vstb7.player.offline.legacy.buildDataSourceFactory
import com.ixletor.vstb7.player.offline.legacy.downloadCache
import com.ixletor.vstb7.util.getApplicationContext

/**
 * Process-wide download cache and the data source factory that reads from it. A SimpleCache
 * allows one instance per folder, so the cache is built once and kept.
 */
object DownloadUtil {
    private var downloadCache: Cache? = null

    @Synchronized
    fun getDownloadCache(): Cache {
        return downloadCache ?: downloadCache(getApplicationContext()).also {
            downloadCache = it
        }
    }

    /**
     * Reads downloaded media from the download cache and anything else from the network, without
     * writing streamed media into that cache.
     */
    fun getDataSourceFactory(): DataSource.Factory =
        (buildDataSourceFactory(getApplicationContext(), getDownloadCache()) as CacheDataSource.Factory)
            .setCacheWriteDataSinkFactory(null)
}
