package com.dordatro.desktop.core.domain.brain

/**
 * Exception carrying a [BrainError].
 */
class BrainException(
    val error: BrainError,
    cause: Throwable? = null,
) : Exception("brain operation failed: ${error::class.simpleName}", cause)
