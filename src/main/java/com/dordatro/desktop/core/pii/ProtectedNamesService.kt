/*
 * Manages a per-brain list of protected terms and turns them into dictionary masks over the
 * brain's Ready documents. Adding a term normalizes it, persists it, reads the stored entry back
 * and scans every Ready document for that term alone. Removing a term deletes every dictionary
 * span in the brain, then rescans with the entries that remain. Both paths share one scan step. It
 * loads paragraph and section units per document, runs a DictionaryDetector on the compute
 * dispatcher and returns new spans without writing them, so each caller persists the result
 * itself.
 */
package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.knowledge.PiiDictionaryRepository
import com.dordatro.desktop.core.data.knowledge.PiiSpanRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.PiiDictionaryEntryId
import com.dordatro.desktop.core.domain.ids.PiiSpanId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDictionaryEntry
import com.dordatro.desktop.core.domain.knowledge.PiiSpan
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The Protected-Names dictionary: per-brain user entries ("our product" = ORG, …) that
 * must be masked wherever they appear, across every document in the brain. Keeps the
 * dictionary persisted and runs the [DictionaryDetector] over the brain's documents.
 */
class ProtectedNamesService(
    private val dictionary: PiiDictionaryRepository,
    private val spans: PiiSpanRepository,
    private val units: UnitRepository,
    private val documents: DocumentRepository,
    private val computeDispatcher: CoroutineDispatcher,
    private val clock: Clock,
    private val logger: Logger,
) {

    suspend fun entries(brainId: BrainId): List<PiiDictionaryEntry> = dictionary.getEntries(brainId)

    /**
     * Add a protected name and retroactively mask it across the brain's existing documents.
     * Returns the persisted entry, or null for a blank term.
     */
    suspend fun add(brainId: BrainId, term: String, category: PiiCategory): PiiDictionaryEntry? {
        // Runs of whitespace collapse to one space, e.g. "  Acme \t Corp " becomes "Acme Corp", so
        // the stored term matches the exact-term lookup below.
        val cleaned = term.trim().replace(WHITESPACE, " ")
        if (cleaned.isEmpty()) return null
        val entry = PiiDictionaryEntry(
            id = PiiDictionaryEntryId.random(),
            brainId = brainId,
            term = cleaned,
            category = category,
            createdAt = clock.instant(),
        )
        dictionary.upsertEntry(entry)
        // Returns the entry as read back from the repository rather than the locally built one.
        // first throws NoSuchElementException if no stored entry has exactly this term.
        val stored = dictionary.getEntries(brainId).first { it.term == cleaned }
        // Scans with only the new entry, so terms added earlier are not detected again here.
        spans.addDictionarySpans(detectAcrossBrain(brainId, listOf(stored)))
        return stored
    }

    /**
     * Remove a protected name and re-derive the brain's dictionary masks from what remains.
     */
    suspend fun remove(id: PiiDictionaryEntryId) {
        // A null result means nothing was deleted, so existing spans and the log are left
        // untouched.
        val removed = dictionary.deleteEntry(id) ?: return
        // Clears all dictionary spans in the brain, not just the removed term's, then rebuilds
        // them from the remaining entries. With no entries left, the brain ends up with no
        // dictionary spans.
        spans.deleteDictionarySpansForBrain(removed.brainId)
        val remaining = dictionary.getEntries(removed.brainId)
        if (remaining.isNotEmpty()) {
            spans.addDictionarySpans(detectAcrossBrain(removed.brainId, remaining))
        }
        logger.info("pii_protected_name_removed", "brainId" to removed.brainId)
    }

    /** Run [entries] over every Ready document's text units in the brain, skipping spans
     *  that already exist at the same offsets. */
    private suspend fun detectAcrossBrain(
        brainId: BrainId,
        entries: List<PiiDictionaryEntry>,
    ): List<PiiSpan> {
        val detector = DictionaryDetector(entries.map { DictionaryDetector.Entry(it.term, it.category) })
        val created = mutableListOf<PiiSpan>()
        // first() takes a single snapshot of the observed document list rather than following
        // later changes.
        val readyDocs = documents.observeDocuments(brainId).first()
            .filter { it.status == DocumentStatus.Ready }
        for (doc in readyDocs) {
            // Documents without a latest version are skipped entirely.
            val versionId = doc.latestVersionId ?: continue
            val textUnits = units.getUnits(versionId)
                .filter { (it.unitType == UnitType.PARAGRAPH || it.unitType == UnitType.SECTION) && it.text.isNotBlank() }
            // Existing spans are fetched once per document and used only for the exact-offset
            // duplicate check below.
            val existing = spans.getSpansForUnits(textUnits.map { it.id })
            // Only detection runs on computeDispatcher; repository reads stay on the caller's
            // context.
            withContext(computeDispatcher) {
                for (unit in textUnits) {
                    val have = existing[unit.id].orEmpty()
                    for (hit in detector.detect(unit.text)) {
                        // Only identical start and end offsets count as duplicates, so an
                        // overlapping span with different bounds is still created. Spans created
                        // earlier in this call are not in have.
                        val duplicate = have.any { it.startOffset == hit.start && it.endOffset == hit.end }
                        if (!duplicate) {
                            created += PiiSpan(
                                id = PiiSpanId.random(),
                                documentVersionId = versionId,
                                unitId = unit.id,
                                startOffset = hit.start,
                                endOffset = hit.end,
                                category = hit.category,
                                detector = hit.detector,
                                detectorId = hit.detectorId,
                                detectorVersion = hit.detectorVersion,
                                confidence = hit.confidence,
                            )
                        }
                    }
                }
            }
        }
        return created
    }

    private companion object {
        val WHITESPACE = Regex("\\s+")
    }
}
