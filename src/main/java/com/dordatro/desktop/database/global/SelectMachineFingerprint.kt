/*
 * Wraps one nullable machine_fingerprint string as a single-column row value.
 */
package com.dordatro.desktop.database.global

public data class SelectMachineFingerprint(
  public val machine_fingerprint: String?,
)
