/*
 * A suspending lookup of card facts for one manifest entry, which may return null.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.chat.SourceManifestEntry

interface DocumentCardSource {
    suspend fun facts(entry: SourceManifestEntry): DocumentCardFacts?
}
