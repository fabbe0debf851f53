package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.knowledge.PiiDictionaryRepository
import com.dordatro.desktop.core.data.knowledge.PiiSpanRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.PiiSpanId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.PiiSpan
import com.dordatro.desktop.core.domain.knowledge.PiiState
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJob
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJobException
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJob
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStore
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType
import com.dordatro.desktop.core.logging.Logger

/**
 * The `PII_DETECT` [KnowledgeJob]: reads a version's text units, detects spans, and writes
 * them together with the version's PII state. [enqueueAll] enqueues every version whose
 * detector version is stale or absent.
 */
class PiiDetectJob(
    private val persistence: ImportPersistencePort,
    private val documents: DocumentRepository,
    private val units: UnitRepository,
    private val spans: PiiSpanRepository,
    private val dictionary: PiiDictionaryRepository,
    private val stack: PiiDetectorStack,
    private val languageRouter: LanguageRouter,
    /** The effective detection version, read anew on each use. */
    private val detectorVersion: () -> String = stack::detectorVersion,
    private val logger: Logger,
) : KnowledgeJob {

    override val type: ProcessingJobType = ProcessingJobType.PII_DETECT
    override val processorVersion: Int = PROCESSOR_VERSION

    /** Cooperative suspension point, awaited once every [UNITS_PER_YIELD] text units. */
    @Volatile var betweenUnits: suspend () -> Unit = NO_HOOK
    /** Handed to the detector stack while a unit is being detected in the background. */
    @Volatile var whileWaiting: suspend () -> Unit = NO_HOOK

    /**
     * Enqueues detection for every version still on a stale/absent detector-version, resetting
     * already-queued jobs for reprocessing. Returns the number of newly enqueued jobs.
     */
    suspend fun enqueueAll(store: ProcessingJobStore): Int {
        var enqueued = 0
        val current = detectorVersion()
        for (versionId in spans.listVersionsNeedingDetection(current)) {
            // A false result means a job for this version already exists. It is reset instead and
            // is not counted.
            if (store.enqueue(versionId, type, processorVersion)) enqueued++
            else store.resetForReprocessing(versionId, type, processorVersion)
        }
        if (enqueued > 0) logger.info("pii_detect_enqueued", "count" to enqueued)
        return enqueued
    }

    override suspend fun run(job: ProcessingJob) {
        val version = persistence.getVersion(job.documentVersionId)
            ?: throw KnowledgeJobException(VERSION_MISSING)
        val document = documents.getDocument(version.documentId)
            ?: throw KnowledgeJobException(DOCUMENT_MISSING)
        val unitList = units.getUnits(version.id)
        // With no text units, an empty span list is still written along with the state.
        val textUnits = unitList.filter { it.isTextUnit() }

        val detected = languageRouter.detect(textUnits.map { it.text })
        // A missing or unsupported language still runs detection, just without deep detection, and
        // records UNSUPPORTED_LANGUAGE.
        val deep = detected != null && languageRouter.isSupported(detected.code)
        val state = if (deep) PiiState.DONE else PiiState.UNSUPPORTED_LANGUAGE

        // Units whose content hash was already detected in a prior version of this document
        // inherit that version's spans instead of being re-scanned.
        val inherited = inheritedSpans(document.id, version.id, textUnits)

        val vocabulary = dictionary.getEntries(document.brainId)
        // An empty dictionary yields no dictionary detector at all rather than one with no
        // entries.
        val dictionaryDetector = vocabulary.takeIf { it.isNotEmpty() }
            ?.let { entries -> DictionaryDetector(entries.map { DictionaryDetector.Entry(it.term, it.category) }) }

        val all = ArrayList<PiiSpan>()
        var detectedUnits = 0
        var pausedMillis = 0L
        for ((index, unit) in textUnits.withIndex()) {
            // Index 0 also yields, so the hook runs before the first unit. For 40 units it runs at
            // 0, 16 and 32, which is three calls. Inherited units count toward this cadence too.
            if (index % UNITS_PER_YIELD == 0) betweenUnits()
            // Equal content hashes mean the unit's text carries over, so the inherited start and
            // end offsets are reused unchanged.
            val reused = inherited[unit.contentHash]
            if (reused != null) {
                // Re-keyed to this version and unit, with a fresh span id.
                all += reused.map { it.copy(id = PiiSpanId.random(), documentVersionId = version.id, unitId = unit.id) }
                continue
            }
            detectedUnits++
            val (unitSpans, waited) = stack.detectInBackground(unit.text, dictionaryDetector, deep, whileWaiting)
            pausedMillis += waited
            unitSpans.forEach { span ->
                all += PiiSpan(
                    id = PiiSpanId.random(),
                    documentVersionId = version.id,
                    unitId = unit.id,
                    startOffset = span.start,
                    endOffset = span.end,
                    category = span.category,
                    detector = span.detector,
                    detectorId = span.detectorId,
                    detectorVersion = span.detectorVersion,
                    confidence = span.confidence,
                )
            }
        }
        // The detector version is read again here, so the stored value is the one current at write
        // time. Language code and confidence are null when no language was detected.
        spans.replaceSpans(
            version.id, all, state, detectorVersion(), detected?.code, detected?.confidence,
        )
        logger.info(
            "pii_detect_done",
            "unitCount" to textUnits.size,
            "detectedUnits" to detectedUnits,
            "pausedMillis" to pausedMillis,
            "inheritedUnits" to (textUnits.size - detectedUnits),
            "spanCount" to all.size,
            "state" to state.name,
        )
    }

    /**
     * Spans from the newest completed prior version of [documentId], keyed by unit content hash.
     * Empty unless that version was detected with the current detector version. Only hashes still
     * present in [textUnits] are returned.
     */
    private suspend fun inheritedSpans(
        documentId: DocumentId,
        currentVersionId: DocumentVersionId,
        textUnits: List<AddressableUnit>,
    ): Map<String, List<PiiSpan>> {
        val current = detectorVersion()
        // Only the newest completed prior version is considered. If it used another detector
        // version, nothing is inherited, even when an older version matches.
        val prior = persistence.listVersions(documentId)
            .filter { it.id != currentVersionId && it.piiState == PiiState.DONE }
            .maxByOrNull { it.createdAt }
            ?.takeIf { it.piiDetectorVersion == current }
            ?: return emptyMap()
        val priorUnits = units.getUnits(prior.id).associateBy { it.id }
        val hashes = textUnits.mapTo(HashSet()) { it.contentHash }
        // The prior version's spans, grouped by the content hash of the unit they belong to. Units
        // sharing a hash carry the same text, so only the first such unit's spans are kept.
        val byHash = spans.getSpansForVersion(prior.id).groupBy { priorUnits[it.unitId]?.contentHash }
            .mapValues { (_, group) -> group.filter { it.unitId == group.first().unitId } }
        // Prior units without any span still count as detected: they inherit an empty span list.
        val withoutSpans = priorUnits.values
            .filter { it.contentHash in hashes && it.contentHash !in byHash }
            .associate { it.contentHash to emptyList<PiiSpan>() }
        // Spans whose unit is missing from the prior version group under a null key and are
        // dropped here. The two maps never share a key, so the union loses nothing.
        return byHash.filterKeys { it != null && it in hashes }.mapKeys { it.key!! } + withoutSpans
    }

    /**
     * Blank paragraphs and sections are skipped, as are all other unit types.
     */
    private fun AddressableUnit.isTextUnit(): Boolean =
        (unitType == UnitType.PARAGRAPH || unitType == UnitType.SECTION) && text.isNotBlank()

    companion object {
        const val PROCESSOR_VERSION = 1
        private const val VERSION_MISSING = "VERSION_MISSING"
        private const val DOCUMENT_MISSING = "DOCUMENT_MISSING"
        /** Text units between calls to [betweenUnits]. */
        const val UNITS_PER_YIELD = 16
        val NO_HOOK: suspend () -> Unit = {}
    }
}
