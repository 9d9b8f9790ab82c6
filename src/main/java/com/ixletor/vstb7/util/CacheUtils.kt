package com.ixletor.vstb7.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import com.ixletor.vstb7.internal.FoundationInternals
import java.io.File
import java.util.UUID

internal fun computeDiskCacheDir(applicationContext: Context, directory: String): File {
    val cachePath =
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
            applicationContext.externalCacheDir?.path
        } else {
            applicationContext.cacheDir.path
        }
    val file =
        File("${cachePath}${File.separator}${directory}")
    file.mkdirs()
    return file
}

/**
 * Calculates the maximum Cache size based on the whether the device is greater than API Level 26
 *
 * @param applicationContext  Needed to access Cache service from [Context]
 * @param diskCacheDir The directory from which the cache size needs to be derived
 */
internal fun getCacheQuota(
    applicationContext: Context,
    diskCacheDir: File
): Long? {
    var cacheQuota: Long? = null
    try {
        // API 26+ asks StorageManager for the system cache quota of the volume; older releases use
        // all free space on that volume instead.
        cacheQuota = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val storageManager: StorageManager =
                applicationContext.getSystemService(StorageManager::class.java)!!
            val uuid: UUID = storageManager.getUuidForPath(diskCacheDir)
            storageManager.getCacheQuotaBytes(uuid)
        } else {
            val stats = StatFs(diskCacheDir.path)
            stats.availableBlocksLong * stats.blockSizeLong
        }
        FoundationInternals.logger.trace { "Cache Quota: $cacheQuota" }
    } catch (exception: Exception) {
        FoundationInternals.logger.trace { exception.toString() }
        cacheQuota = null
    }
    return cacheQuota
}
