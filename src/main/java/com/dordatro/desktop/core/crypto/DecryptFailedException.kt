package com.dordatro.desktop.core.crypto

/** Authenticated decryption failed: wrong key, tampered bytes or mismatched associated data. */
class DecryptFailedException(message: String, cause: Throwable? = null) : Exception(message, cause)
