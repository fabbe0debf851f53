package com.dordatro.desktop.core.security

/** an os secret store could not be used. */
class SecretStoreException(message: String, cause: Throwable? = null) : Exception(message, cause)
