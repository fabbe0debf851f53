package com.dordatro.desktop.core.domain.team

/**
 * Returns the decrypted name, or a fixed placeholder for restricted
 * Screened Brains.
 */
fun TeamBrainSummary.displayName(): String? =
    when {
        // Both checks are needed: a restricted NORMAL brain still returns its decrypted name,
        // possibly null.
        restricted && mode == TeamBrainMode.SCREENED -> "Restricted Brain"
        else -> decryptedName
    }
