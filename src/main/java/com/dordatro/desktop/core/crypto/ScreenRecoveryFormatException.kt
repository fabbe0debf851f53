package com.dordatro.desktop.core.crypto

/**
 * The exception message is the error's enum name.
 */
class ScreenRecoveryFormatException(val error: ScreenRecoveryRestoreError, cause: Throwable? = null) :
    Exception(error.name, cause)
