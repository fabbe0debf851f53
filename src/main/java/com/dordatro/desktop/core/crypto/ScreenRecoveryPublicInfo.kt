package com.dordatro.desktop.core.crypto

/**
 * Header fields returned with a successful restore; KDF and AEAD settings are left out.
 */
class ScreenRecoveryPublicInfo(
  val formatVersion: Int,
  val publicKey: ByteArray,
  val keyId: ByteArray,
  val keyVersion: Long,
  val organizationId: String,
  val syncSpaceId: String,
  val brainId: String,
  val createdAtMillis: Long,
)
