package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiDetectorStats

/**
 * Rewrites free text before it leaves the machine, within one [EgressSession].
 */
interface TextPseudonymizer {
    /**
     * Suspends; the rewritten text.
     */
    suspend fun pseudonymize(text: String, session: EgressSession): String

    /**
     * A snapshot of the detector's counters. Null when the pseudonymizer has no detector of its
     * own to report on.
     */
    fun detectorStats(): PiiDetectorStats? = null
}
