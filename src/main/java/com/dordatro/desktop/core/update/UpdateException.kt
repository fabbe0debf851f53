package com.dordatro.desktop.core.update

/**
 * An updater step failed with a known [UpdateError]; the message is the error's code.
 */
class UpdateException(
    val error: UpdateError,
    cause: Throwable? = null,
) : Exception(error.code, cause)
