package evvivio

import android.content.Context
import gf.ImageLoader
import tx.OkHttpClient

object ClientFactory{

    /**
     * Image downloads for the loader go through the given OkHttpClient.
     */
    @JvmStatic
    fun createBuilder(context: Context, okHttpClient: OkHttpClient): ImageLoader.Builder{
        return ImageLoader.newBuilder(context).setDownloader(OkHttpDownloader(okHttpClient))
    }
}
