/*
 * Lists the reasons an organization recovery restore can fail, from package structure and
 * algorithm checks to recovery code and key mismatches.
 */
package com.dordatro.desktop.core.crypto

enum class OrgRecoveryRestoreError {
    MALFORMED_PACKAGE,
    CHECKSUM_MISMATCH,
    UNSUPPORTED_VERSION,
    UNSUPPORTED_KDF,
    WEAK_KDF_PARAMETERS,
    UNSUPPORTED_AEAD,
    INVALID_RECOVERY_CODE_FORMAT,
    ORGANIZATION_MISMATCH,
    KEY_ID_MISMATCH,
    WRONG_RECOVERY_CODE,
    KEY_PAIR_MISMATCH,
}
