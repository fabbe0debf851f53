package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.settings.SettingsStore

/**
 * Personal-mode egress policy: whether redaction is required is governed by the cloud PII
 * protection setting. Reading the settings on each call means a toggle takes effect
 * immediately.
 */
class PersonalEgressPolicy(private val settingsStore: SettingsStore) : EgressPolicy {

  /**
   * The flag is passed through as stored, so redaction is required exactly when cloud PII
   * protection is on.
   */
  override suspend fun redactionRequired(): Boolean = settingsStore.get().cloudPiiProtection
}
