/*
 * Builds Fresco's PlatformBitmapFactory as an ArtBitmapFactory, using the pool factory's bitmap
 * pool and the given closeable reference factory.
 */
package image.cache

import com.facebook.imagepipeline.bitmaps.ArtBitmapFactory as CloseableBitmapFactoryImpl
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory as ImageBitmapFactory
import com.facebook.imagepipeline.core.CloseableReferenceFactory
import com.facebook.imagepipeline.memory.PoolFactory
import com.facebook.imagepipeline.platform.PlatformDecoder

object CloseableBitmapFactory {

    @JvmStatic
    fun create(
        poolFactory: PoolFactory,
        platformDecoder: PlatformDecoder,
        closeableReferenceFactory: CloseableReferenceFactory
    ): ImageBitmapFactory {
        return CloseableBitmapFactoryImpl(
            poolFactory.bitmapPool,
            closeableReferenceFactory
        )
    }
}
