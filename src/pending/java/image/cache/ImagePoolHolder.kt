/*
 * Holds an ObjectPool built on the pool factory's byte buffer factory, plus that factory's
 * FlexByteArrayPool, and is declared MemoryTrimmable.
 */
package image.cache

import com.facebook.imagepipeline.memory.FlexByteArrayPool
import imaging.MemoryTrimmable
import pools.PoolFactory

class ImagePoolHolder(
    poolFactory: PoolFactory
) : MemoryTrimmable {

    companion object

    private val pool: ObjectPool = ObjectPool(poolFactory.byteBufferFactory)

    private val flexByteArrayPool: FlexByteArrayPool = poolFactory.flexByteArrayPool
}
