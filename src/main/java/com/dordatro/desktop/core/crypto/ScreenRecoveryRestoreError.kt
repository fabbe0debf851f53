/*
 * Names each reason a restore can fail; ScreenRecoveryPackageFormat raises the package-format and
 * header-check reasons.
 */
package com.dordatro.desktop.core.crypto

enum class ScreenRecoveryRestoreError {
  MALFORMED_PACKAGE,
  CHECKSUM_MISMATCH,
  UNSUPPORTED_VERSION,
  UNSUPPORTED_KDF,
  WEAK_KDF_PARAMETERS,
  EXCESSIVE_KDF_PARAMETERS,
  UNSUPPORTED_AEAD,
  INVALID_RECOVERY_CODE_FORMAT,
  SCREEN_BINDING_MISMATCH,
  KEY_ID_MISMATCH,
  WRONG_RECOVERY_CODE,
  KEY_PAIR_MISMATCH,
}
