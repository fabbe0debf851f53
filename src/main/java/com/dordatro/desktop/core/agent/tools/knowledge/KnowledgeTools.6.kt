package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.search.unit.PinnedReadResult
import com.dordatro.desktop.core.search.unit.ReadPage
import com.dordatro.desktop.core.search.unit.ReadRequest
import kotlin.math.min

class KnowledgeTools(private val ports: KnowledgeToolPorts) {

    // Re-reads the page with fewer units or fewer chars, at most 8 times,
    // until it fits in the byte budget; gives up when a re-read yields no page.
    private suspend fun fitted(
        read: ReadCall, request: ReadRequest, first: ReadPage, boundBytes: Int,
    ): ObservationEnvelope {
        // Holds 1024 bytes of the bound back from the page.
        val room = boundBytes - 1024
        var current = request
        var page = first
        repeat(8) {
            if (fits(room, read, page)) {
                return pageEnvelope(read.call, read.context, read.entry, page, read.runState, capTruncated = true)
            }
            current = if (page.units.size > 1) {
                // Binary search for the longest unit prefix that still fits.
                var lo = 1
                // The whole page already failed the check, so only prefixes of 1 to size-1 units
                // are tried.
                var hi = page.units.size - 1
                var best = 0
                while (lo <= hi) {
                    val mid = (lo + hi) / 2
                    if (fits(room, read, prefix(page, mid))) {
                        best = mid
                        lo = mid + 1
                    } else {
                        hi = mid - 1
                    }
                }
                // If even one unit does not fit, one is still kept, so the next round takes the
                // single-unit branch and halves the chars.
                val kept = prefix(page, best.coerceAtLeast(1))
                val chars = kept.exactTexts.sumOf { it.text.length }
                current.copy(units = kept.units.size,
                    maxChars = if (best >= 1 && chars >= 1) chars else current.maxChars)
            } else {
                // Halves the smaller of the char cap and this unit's text, never below 1; e.g. cap
                // 2000 with 900 chars gives 450.
                val unitChars = page.exactTexts.sumOf { it.text.length }.coerceAtLeast(1)
                current.copy(units = 1,
                    maxChars = (min(current.maxChars, unitChars) / 2).coerceAtLeast(1))
            }
            page = (ports.reader.read(current) as? PinnedReadResult.Page)?.page
                ?: return gaveUp(room, read, page)
        }
        // The page from the last re-read has not been checked yet.
        return if (fits(room, read, page)) {
            pageEnvelope(read.call, read.context, read.entry, page, read.runState, capTruncated = true)
        } else {
            gaveUp(room, read, page)
        }
    }

    private fun prefix(page: ReadPage, units: Int): ReadPage {
        val kept = page.units.take(units)
        val ids = kept.mapTo(HashSet<UnitId>()) { it.id }
        val texts = page.exactTexts.filter { it.unitId in ids }
        val locators = page.locators.filterKeys { it in ids }
        return page.copy(units = kept, exactTexts = texts, locators = locators)
    }
}
