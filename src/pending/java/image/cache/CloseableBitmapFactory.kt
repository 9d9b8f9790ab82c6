package image.cache

import decoders.PlatformDecoder
import pools.PoolFactory
import references.CloseableReferenceFactory

object CloseableBitmapFactory {

    @JvmStatic
    fun create(
        poolFactory: PoolFactory,
        platformDecoder: PlatformDecoder,
        closeableReferenceFactory: CloseableReferenceFactory
    ): ImageBitmapFactory {
        // Built only from the pool factory's bitmap pool and the given reference factory.
        return CloseableBitmapFactoryImpl(
            poolFactory.bitmapPool,
            closeableReferenceFactory
        )
    }
}
