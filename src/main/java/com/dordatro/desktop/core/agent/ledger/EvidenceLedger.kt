/*
 * Stores admitted text spans under sequential labels S1, S2 and so on. Each span is keyed by
 * source revision, version, unit and character range, and re-admitting the same key with different
 * text throws. Admission cuts the text into sentence windows, charges the byte meter, and then
 * records the item and one handle per window, so resolve can map handles back to their owning
 * label. Delivery marks live in a separate set that markDelivered and withdraw change without
 * touching the stored items.
 */
package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.agent.tools.ContentSpan
import com.dordatro.desktop.core.agent.tools.RunCursorCodec
import com.dordatro.desktop.core.agent.tools.knowledge.EvidenceAdmission
import com.dordatro.desktop.core.agent.tools.knowledge.EvidenceSpan
import com.dordatro.desktop.core.summarize.SentenceSplitter

/**
 * Typed evidence, keyed by deterministic identity and recoverable by label.
 *
 * Each admitted span receives fresh occurrence handles for every sentence
 * window it contains. All state access is synchronized.
 */
class EvidenceLedger(
    private val ids: RunIds,
    private val meter: ByteMeter,
) : EvidenceAdmission {
    private val splitter = SentenceSplitter(minChars = 1)
    private val labelsByIdentity = HashMap<String, String>()
    private val itemsByLabel = LinkedHashMap<String, EvidenceItem>()
    private val occurrencesByHandle = HashMap<String, Pair<String, SpanOccurrence>>()
    private val deliveredLabels = HashSet<String>()

    /** Bytes charged for admitted source text and derived occurrence metadata. */
    var bytes = 0L
        private set

    override val size: Int
        @Synchronized get() = itemsByLabel.size

    val items: List<EvidenceItem>
        @Synchronized get() = itemsByLabel.values.toList()

    @Synchronized
    override fun admit(span: EvidenceSpan): String {
        // The same revision, version, unit and range always yield the same key, so identical spans
        // collapse to one label.
        val identity = listOf(
            span.sourceRevisionId,
            span.versionId,
            span.unitId,
            span.charStart.toString(),
            span.charEnd.toString(),
        ).joinToString("|")
        val contentHash = RunCursorCodec.sha256(span.exactText)
        // A repeat admission returns the existing label without charging the meter again, but only
        // if the SHA-256 of the text matches the stored hash.
        labelsByIdentity[identity]?.let { existing ->
            val current = itemsByLabel.getValue(existing)
            if (current.contentHash != contentHash) throw EvidenceIntegrityException(existing)
            return existing
        }

        val segments = segment(span.exactText)
        // Cost is the UTF-8 size plus fixed overheads. For example, 100 bytes split into 2 windows
        // costs 100 + 256 + 2 * 96 = 548.
        val delta = span.exactText.encodeToByteArray().size.toLong() +
            ITEM_OVERHEAD_BYTES + segments.size * OCCURRENCE_OVERHEAD_BYTES
        // The charge runs before any map is written, so if it throws, nothing is recorded.
        meter.charge(delta).orThrow()

        // No code here removes items, so numbering by count keeps labels unique and in admission
        // order.
        val label = "S${itemsByLabel.size + 1}"
        // Window offsets are relative to exactText and are shifted to absolute positions with an
        // exclusive end. A window 0..9 at charStart 50 becomes 50 until 60.
        val occurrences = segments.map { offsets ->
            SpanOccurrence(
                handle = ids.next(RunIds.Kind.SPAN),
                charStart = span.charStart + offsets.first,
                charEnd = span.charStart + offsets.last + 1,
            )
        }
        val item = EvidenceItem(
            label = label,
            versionId = span.versionId,
            sourceRevisionId = span.sourceRevisionId,
            unitId = span.unitId,
            charStart = span.charStart,
            charEnd = span.charEnd,
            exactText = span.exactText,
            contentHash = contentHash,
            occurrences = occurrences,
        )
        labelsByIdentity[identity] = label
        itemsByLabel[label] = item
        occurrences.forEach { occurrence -> occurrencesByHandle[occurrence.handle] = label to occurrence }
        bytes += delta
        return label
    }

    @Synchronized
    override fun span(label: String): EvidenceSpan? = itemsByLabel[label]?.let { item ->
        EvidenceSpan(
            versionId = item.versionId,
            sourceRevisionId = item.sourceRevisionId,
            unitId = item.unitId,
            charStart = item.charStart,
            charEnd = item.charEnd,
            exactText = item.exactText,
        )
    }

    @Synchronized
    fun item(label: String): EvidenceItem? = itemsByLabel[label]

    @Synchronized
    fun markDelivered(labels: Collection<String>) {
        // Labels that were never admitted are silently ignored.
        deliveredLabels += labels.filter { it in itemsByLabel }
    }

    @Synchronized
    fun withdraw(labels: Collection<String>) {
        // Only the delivery mark is removed; the item and its handles stay resolvable.
        deliveredLabels -= labels.toSet()
    }

    @Synchronized
    fun wasDelivered(label: String): Boolean = label in deliveredLabels

    @Synchronized
    override fun occurrences(label: String): List<ContentSpan> {
        val item = itemsByLabel[label] ?: return emptyList()
        return item.occurrences.map { occurrence ->
            ContentSpan(handle = occurrence.handle, text = item.textOf(occurrence))
        }
    }

    @Synchronized
    fun resolve(label: String, handles: List<String>): SupportResolution {
        val item = itemsByLabel[label]
            ?: return SupportResolution.Rejected(SupportRejection.UNKNOWN_LABEL, label)
        // The limit is checked on the raw list before duplicates are dropped, so five copies of
        // one handle are still rejected.
        if (handles.size > MAX_HANDLES_PER_CLAIM) {
            return SupportResolution.Rejected(SupportRejection.TOO_MANY_HANDLES, label)
        }
        val resolved = ArrayList<SpanOccurrence>(handles.size)
        for (handle in handles.distinct()) {
            val found = occurrencesByHandle[handle]
            val failure: SupportRejection? = when {
                // An unknown handle is reported as cross-run when the run ids do not claim it as
                // one of their span handles.
                found == null && !ids.belongs(handle, RunIds.Kind.SPAN) ->
                    SupportRejection.CROSS_RUN_HANDLE
                found == null -> SupportRejection.UNKNOWN_HANDLE
                found.first != label -> SupportRejection.LABEL_MISMATCH
                else -> null
            }
            // Resolution stops at the first failing handle and reports that handle.
            if (failure != null) return SupportResolution.Rejected(failure, handle)
            resolved += found!!.second
        }
        // An empty handle list resolves to every occurrence of the item.
        return SupportResolution.Resolved(item, resolved.ifEmpty { item.occurrences })
    }

    private fun segment(text: String): List<IntRange> {
        // Empty text yields one empty range, so the item still gets one occurrence, with charStart
        // equal to charEnd.
        if (text.isEmpty()) return listOf(0 until 0)
        val sentenceRanges = splitter.split(text, language = null)
            .map { sentence -> sentence.start until sentence.end }
            .ifEmpty { listOf(text.indices) }
        return sentenceRanges.flatMap { range ->
            if (range.last - range.first + 1 <= MAX_EXCERPT_CHARS) {
                listOf(range)
            } else {
                // Long sentences are cut into windows of at most MAX_EXCERPT_CHARS,
                // preferably ending at a space.
                buildList {
                    var start = range.first
                    while (start <= range.last) {
                        var end = minOf(start + MAX_EXCERPT_CHARS - 1, range.last)
                        if (end < range.last) {
                            // This searches backward from end. With a 3000-char sentence and a
                            // space at 1150, the first window is 0..1150, which includes the
                            // space, and the next window starts at 1151.
                            val softBoundary = text.lastIndexOf(' ', end)
                            // Requiring a space after start guarantees progress; otherwise the
                            // window is a hard cut of MAX_EXCERPT_CHARS characters.
                            if (softBoundary > start) end = softBoundary
                        }
                        add(start..end)
                        start = end + 1
                    }
                }
            }
        }
    }

    companion object {
        const val MAX_EXCERPT_CHARS = 1_200
        const val MAX_HANDLES_PER_CLAIM = 4
        const val ITEM_OVERHEAD_BYTES = 256L
        const val OCCURRENCE_OVERHEAD_BYTES = 96L
    }
}
