package com.dordatro.desktop.core.crypto

/**
 * A recovery package failed a structural check. Carries the exact [error], whose name is also
 * the exception message.
 */
class OrgRecoveryFormatException(
    val error: OrgRecoveryRestoreError,
    cause: Throwable? = null,
) : Exception(error.name, cause)
