package com.ixletor.vstb7.player.internal.exo.error

import com.ixletor.vstb7.error.Error

class ErrorfulException
constructor(override val errorCode: Int, override val message: String, override val contextDescription : String? = null) :
    RuntimeException(), Error
{
    // contextDescription is left null here; only the code and message are copied.
    constructor(error: Error) : this(error.errorCode, error.errorMessage)

    override val errorMessage: String get() = message

    // Keeps only the low 16 bits of errorCode, so 66050 (0x10202) gives 0x202.
    final override val componentErrorCode get() = errorCode and 0xffff

    override val internalError: Error? get() = null
}
