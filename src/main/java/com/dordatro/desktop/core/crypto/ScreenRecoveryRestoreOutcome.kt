/*
 * A restore either yields a value with its public info or fails with one error, and Failed fits
 * every outcome type through Nothing.
 */
package com.dordatro.desktop.core.crypto

sealed interface ScreenRecoveryRestoreOutcome<out T> {
  class Restored<T>(val value: T, val publicInfo: ScreenRecoveryPublicInfo) :
    ScreenRecoveryRestoreOutcome<T>

  class Failed(val error: ScreenRecoveryRestoreError) : ScreenRecoveryRestoreOutcome<Nothing>
}
