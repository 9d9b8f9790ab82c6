/*
 * Builds an image pipeline config builder whose network fetches go through the given OkHttpClient.
 */
package evvivio

import android.content.Context
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher as OkHttpDownloader
import com.facebook.imagepipeline.core.ImagePipelineConfig as ImageLoader
import okhttp3.OkHttpClient

object ClientFactory{

    @JvmStatic
    fun createBuilder(context: Context, okHttpClient: OkHttpClient): ImageLoader.Builder{
        return ImageLoader.newBuilder(context).setNetworkFetcher(OkHttpDownloader(okHttpClient))
    }
}
