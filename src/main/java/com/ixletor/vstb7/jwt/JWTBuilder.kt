/*
 * Gathers algorithm, header and payload settings from DSL blocks and turns them into a JWTCreator;
 * the same header and payload builders are kept, so repeated blocks add to the same claims.
 */
package com.ixletor.vstb7.jwt

class JWTBuilder {
    private var algorithm : Algorithm = Algorithm.NONE
    private var headerBuilder : JWTHeaderBuilder = JWTHeaderBuilder()
    private val payloadBuilder = JWTPayloadBuilder()

    fun header(headerBuilderConfigure: JWTHeaderBuilder.() -> Unit) = headerBuilderConfigure(headerBuilder)
    fun payload(payloadBuilderConfigure: JWTPayloadBuilder.() -> Unit) = payloadBuilderConfigure(payloadBuilder)
    fun algorithm(algorithm: Algorithm) {this.algorithm = algorithm}

    internal fun get(ignoreType : Boolean = false) : JWTCreator {
        // An alg already set in the header block wins; otherwise the chosen algorithm's name is
        // used, which is "none" unless algorithm() was called.
        if(!headerBuilder.has(HeaderAttribute.ALGORITHM)) headerBuilder.alg(algorithm.name)
        if(!ignoreType && !headerBuilder.has(HeaderAttribute.TYPE)) headerBuilder.typ("JWT")
        return JWTCreator(algorithm,  headerBuilder.get(), payloadBuilder.get())
    }

}
