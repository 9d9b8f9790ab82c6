/*
 * Exception that also implements Error, so a coded failure can be thrown and later read back with
 * its code, message and optional context.
 */
package com.ixletor.vstb7.player.internal.exo.error

import com.ixletor.vstb7.error.Error

class ErrorfulException
constructor(private val errorCode: Int, override val message: String, private val contextDescription : String? = null) :
    RuntimeException(), Error
{
    constructor(error: Error) : this(error.getErrorCode(), error.getErrorMessage())

    override fun getErrorCode(): Int = errorCode

    override fun getErrorMessage(): String = message

    override fun getContextDescription(): String? = contextDescription

    // Keeps the lower 16 bits, e.g. 131585 gives 513.
    final override fun getComponentErrorCode() = errorCode and 0xffff

    override fun getInternalError(): Error? = null
}
