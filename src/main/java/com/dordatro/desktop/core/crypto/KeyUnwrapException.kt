package com.dordatro.desktop.core.crypto

/** The key material could not be unwrapped (wrong key or tampered wrap). */
class KeyUnwrapException(message: String, cause: Throwable? = null) : Exception(message, cause)
