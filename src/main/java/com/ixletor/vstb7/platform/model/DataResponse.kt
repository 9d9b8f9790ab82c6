package com.ixletor.vstb7.platform.model

/**
 * Base type for responses that expose a [ResponseHeader].
 */
sealed class DataResponse {
    /**
     * Each subclass must supply its own header. Because the class is sealed, a when over its
     * subclasses can be exhaustive.
     */
    abstract val header: ResponseHeader
}
