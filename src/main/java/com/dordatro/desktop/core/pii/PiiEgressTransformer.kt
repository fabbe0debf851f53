package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.data.knowledge.PiiDictionaryRepository
import com.dordatro.desktop.core.data.knowledge.PiiSpanRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiSpan
import com.dordatro.desktop.core.search.QueryNormalizer
import com.dordatro.desktop.core.search.evidence.EvidenceItem
import java.security.MessageDigest
import kotlin.math.max

/**
 * Pseudonymizes outbound data for a remote model: evidence, questions, history
 * and text payloads get their PII spans replaced with the [EgressSession]'s
 * placeholders.
 *
 * Spans come from [PiiDetectorStack], the stored PII spans of the contributing
 * units, and the PII dictionary of the brains in scope.
 */
class PiiEgressTransformer(
    private val units: UnitRepository,
    private val spans: PiiSpanRepository,
    private val dictionary: PiiDictionaryRepository,
    private val stack: PiiDetectorStack,
    /**
     * When true, person names in keyed sessions are split into words and each
     * word is replaced on its own (see [splitsNames]).
     */
    private val splitPersonNames: Boolean = false,
) {
    /**
     * Pseudonymizes a turn's evidence items, question and history with [session].
     */
    suspend fun transform(
        items: List<EvidenceItem>,
        question: String,
        history: List<ChatMessage>,
        session: EgressSession,
        modelAllowed: Boolean,
    ): TransformedTurn {
        // Evidence items use only their stored spans. The detector stack runs only on the question
        // and history.
        val transformedItems = items.map { it.copy(text = transformItem(it, session)) }
        val brainIds = items.map { it.brainId }.toSet() + BrainId(session.aliasKey)
        // One scoped dictionary serves the question and every history message of the turn.
        val scopedDictionary = dictionaryFor(brainIds)
        return TransformedTurn(
            transformedItems,
            replaceDetected(question, session, scopedDictionary.detector, modelAllowed),
            history.map {
                it.copy(content = replaceDetected(it.content, session, scopedDictionary.detector, modelAllowed))
            },
        )
    }

    fun detectorStats(): PiiDetectorStats = stack.stats()

    /**
     * Pseudonymizes [text] with the dictionary of [brainIds] plus the session's
     * alias key scope. Detections are cached in the session per dictionary signature.
     */
    suspend fun pseudonymizeText(
        text: String,
        session: EgressSession,
        brainIds: Set<BrainId>,
        modelAllowed: Boolean,
    ): String {
        val scopedDictionary = dictionaryFor(brainIds + BrainId(session.aliasKey))
        return replaceDetected(text, session, scopedDictionary.detector, modelAllowed, scopedDictionary.signature)
    }

    /**
     * Replaces the stored PII spans of the item's contributing units in the
     * item's text.
     */
    private suspend fun transformItem(item: EvidenceItem, session: EgressSession): String {
        val unitIdsByChunk = units.getUnitIdsForChunks(item.contributingChunkIds)
        // distinct keeps units shared by several chunks from being fetched twice.
        val unitIds = (unitIdsByChunk.values.flatten() + item.contributingUnitIds).distinct()
        if (unitIds.isEmpty()) {
            return item.text
        }
        val unitsById = units.getUnits(unitIds).associateBy { it.id }
        val surfaces = spans.getSpansForUnits(unitIds).values.flatten().mapNotNull { span ->
            val unit = unitsById[span.unitId] ?: return@mapNotNull null
            // The surface is cut from the unit's own text, then replaced wherever it occurs in the
            // item text, not at the span offsets.
            val surface = surfaceOf(unit.text, span) ?: return@mapNotNull null
            StoredSurface(surface, span.category, span.detector)
        }
        return replaceSurfaces(item.text, surfaces, session, splitsNames(session))
    }

    /**
     * The text a span's `[start,end)` offsets cover, or null when the span ends
     * past the text or covers only blanks.
     */
    private fun surfaceOf(text: String, span: PiiSpan): String? =
        if (span.endOffset <= text.length) text.substring(span.startOffset, span.endOffset).takeIf { it.isNotBlank() } else null

    private suspend fun dictionaryFor(brainIds: Set<BrainId>): ScopedDictionary {
        val entries = brainIds.flatMap { dictionary.getEntries(it) }
        if (entries.isEmpty()) {
            // With no entries the signature is "none", which still gives a stable cache key.
            return ScopedDictionary(detector = null, signature = "none")
        }
        val detectorEntries = entries.map { DictionaryDetector.Entry(it.term, it.category) }
        return ScopedDictionary(
            detector = DictionaryDetector(detectorEntries),
            signature = signatureOf(detectorEntries),
        )
    }

    private fun signatureOf(entries: List<DictionaryDetector.Entry>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        entries
            .map { "${it.category.name}\u0000${it.term}" }
            .sorted()
            .forEach {
                digest.update(it.encodeToByteArray())
                // The separator byte after each entry keeps "ab"+"c" and "a"+"bc" from hashing
                // alike. Sorting makes the signature independent of brain and entry order, but
                // duplicate entries still change it.
                digest.update(SEPARATOR)
            }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun replaceDetected(
        text: String,
        session: EgressSession,
        dictionaryDetector: PiiDetector?,
        modelAllowed: Boolean,
        dictionarySignature: String? = null,
    ): String {
        // Blank text skips detection and caching entirely.
        if (text.isBlank()) {
            return text
        }
        // Known hits are collected before this call remembers new names. Names found here are
        // matched as whole names only in later texts; in this text they are covered by the split
        // detector hits.
        val known = knownHits(text, session)
        // Detections are only cached when the dictionary has a signature.
        val cache = session.detections.takeIf { dictionarySignature != null }
        // transform passes no signature, so its detections are never cached. Only pseudonymizeText
        // uses the session cache.
        val detected = (
            cache?.getOrDetect(text, "egress|${stack.detectorVersion}|${modelAllowed}|$dictionarySignature") {
                stack.detect(text, dictionaryDetector, modelAllowed)
            } ?: stack.detect(text, dictionaryDetector, modelAllowed)
            ).let { session.dropEngineIdentifiers(text, it) }
        // Under a split dialect, whole detected names are remembered in the
        // session and the detector hits are split into words.
        val split = splitsNames(session)
        if (split) {
            NameParts.wholeNames(text, detected).forEach(session::rememberName)
        }
        val detectedHits = (if (split) NameParts.split(text, detected) else detected)
            .map { Hit(it.start, it.end, it.category) }
        val hits = combine(known, detectedHits)
        // With no hits the same string is returned.
        if (hits.isEmpty()) return text
        val out = StringBuilder(text.length)
        var cursor = 0
        for (hit in hits) {
            // combine already returns sorted, non-overlapping hits. A hit starting before the
            // cursor would be skipped, never written twice.
            if (hit.start >= cursor) {
                out.append(text, cursor, hit.start)
                when {
                    hit.wholeName -> appendNameWords(out, text, hit.start, hit.end, hit.category, session)
                    else -> {
                        val surface = text.substring(hit.start, hit.end)
                        out.append(session.placeholder(hit.category, surface, isProseName(text, hit.start, hit.end)))
                    }
                }
                cursor = hit.end
            }
        }
        out.append(text, cursor, text.length)
        return out.toString()
    }

    private class ScopedDictionary(
        val detector: PiiDetector?,
        val signature: String,
    )

    private class Hit(
        val start: Int,
        val end: Int,
        val category: PiiCategory,
        /** A remembered person name, replaced word by word (see [appendNameWords]). */
        val wholeName: Boolean = false,
    ) {
        val length: Int get() = end - start
    }

    /** Whether person names are split into words in this session: only with the
     *  split dialect and a keyed session. */
    private fun splitsNames(session: EgressSession): Boolean = splitPersonNames && session.keyed

    /** Merges known and detected hits into non-overlapping ones: each group of
     *  overlapping hits becomes the hit spanning the whole group if there is one,
     *  otherwise a new hit over the group with the category of its longest hit. */
    private fun combine(known: List<Hit>, detected: List<Hit>): List<Hit> {
        // Equal starts put the longer hit first.
        val ordered = (known + detected).sortedWith(compareBy<Hit> { it.start }.thenByDescending { it.end })
        val kept = ArrayList<Hit>(ordered.size)
        val group = ArrayList<Hit>()
        var groupEnd = 0
        for (hit in ordered) {
            // A hit starting exactly at groupEnd only touches the group, so [0,3) and [3,6) stay
            // two separate hits.
            if (group.isNotEmpty() && hit.start >= groupEnd) {
                flush(group, kept, groupEnd)
            }
            if (group.isEmpty()) {
                // The first hit of a new group resets groupEnd, so the previous group's end never
                // carries over.
                groupEnd = hit.end
            }
            group.add(hit)
            groupEnd = max(groupEnd, hit.end)
        }
        flush(group, kept, groupEnd)
        return kept
    }

    private fun knownHits(text: String, session: EgressSession): List<Hit> {
        val hits = ArrayList<Hit>()
        // Session surfaces that contain whitespace or spread are matched whole,
        // together with the remembered names; surfaces crossing a table cell are skipped.
        val surfaces = session.knownSurfaces()
            .filter { (surface, _) -> surface.trim().contains(Regex("\\s")) || session.spreads(surface) }
            .map { (surface, category) -> KnownSurface(surface, category, wholeName = false) }
        val names = session.rememberedNames().map {
            KnownSurface(it, PiiCategory.PERSON, wholeName = true)
        }
        val known = (surfaces + names)
            .filterNot { it.surface.any(SpanMerger::crossesCell) }
            .sortedByDescending { it.surface.length }
        for (candidate in known) {
            // Whole-term match: single-word surfaces match case-sensitively,
            // multi-word surfaces ignore case. Longer surfaces claim text first.
            val body = DictionaryDetector.wholeTermPattern(Regex.escape(candidate.surface))
            val singleWord = !candidate.surface.trim().contains(Regex("\\s"))
            // Single words match case-sensitively so that a capitalized name does not also hit the
            // same word in lowercase.
            val regex = if (singleWord) Regex(body) else Regex(body, RegexOption.IGNORE_CASE)
            regex.findAll(text).forEach { match ->
                val start = match.range.first
                val end = match.range.last + 1
                // Surfaces are tried longest first, so a match overlapping any earlier hit is
                // dropped and the longer surface keeps the text.
                if (hits.none { start < it.end && it.start < end }) {
                    hits += Hit(start, end, candidate.category, candidate.wholeName)
                }
            }
        }
        return hits
    }

    private fun flush(group: ArrayList<Hit>, out: ArrayList<Hit>, groupEnd: Int) {
        if (group.isEmpty()) return
        val start = group.first().start
        // An existing hit over the whole group is kept with its wholeName flag. Otherwise, for
        // example, [0,5) PERSON and [3,9) EMAIL become a new [0,9) EMAIL hit (the longer one, 6
        // chars), and the new hit has wholeName false.
        out += group.firstOrNull { it.start == start && it.end == groupEnd }
            ?: Hit(start, groupEnd, group.maxBy { it.length }.category)
        group.clear()
    }

    private class KnownSurface(
        val surface: String,
        val category: PiiCategory,
        val wholeName: Boolean,
    )

    companion object {
        private const val SEPARATOR: Byte = 1

        /**
         * Replaces each stored surface in [text] with its placeholder, longest
         * surface first. Dates that are never hidden, plain amounts and surfaces
         * crossing a table cell are skipped. When [splitNames] is set and the
         * session is keyed, name surfaces are remembered and replaced word by word.
         */
        fun replaceSurfaces(
            text: String,
            surfaces: List<StoredSurface>,
            session: EgressSession,
            splitNames: Boolean = false,
        ): String {
            if (surfaces.isEmpty()) {
                return text
            }
            var result = text
            // Under a split dialect, name-splitting surfaces sort last, so for a
            // shared surface and category the non-splitting entry is kept.
            val split = splitNames && session.keyed
            val selectedSurfaces = surfaces
                .filterNot { surface -> SpanMerger.isNeverHiddenDate(surface.category, surface.surface) || SpanMerger.isPlainAmount(surface.surface) }
                .filterNot { surface -> surface.surface.any(SpanMerger::crossesCell) }
                .sortedBy { if (split) it.splitsAsName() else false }
            selectedSurfaces.distinctBy { PiiAliases.normalizeSurface(it.surface) to it.category }
                .sortedByDescending { it.surface.length }
                .forEach { stored ->
                    val surface = stored.surface
                    val candidate = Regex(
                        DictionaryDetector.wholeTermPattern(Regex.escape(surface)),
                        RegexOption.IGNORE_CASE,
                    )
                    // Placeholders are requested and names remembered only for surfaces that
                    // actually occur in the text.
                    if (!candidate.containsMatchIn(result)) return@forEach
                    if (split && stored.splitsAsName()) {
                        // A surface without name words is neither remembered nor replaced.
                        if (NameParts.words(surface, 0, surface.length).isEmpty()) return@forEach
                        // Remember the names in this surface, then replace each
                        // match word by word.
                        NameParts.namesToRemember(surface).forEach(session::rememberName)
                        // The lambda reads match offsets against the text the regex ran on, so
                        // that text is held here before result is reassigned.
                        val source = result
                        result = candidate.replace(source) { match ->
                            buildString {
                                appendNameWords(
                                    this,
                                    source,
                                    match.range.first,
                                    match.range.last + 1,
                                    stored.category,
                                    session,
                                )
                            }
                        }
                        return@forEach
                    }
                    val token = session.placeholder(stored.category, surface)
                    // The lambda form inserts the token literally, so a '$' or '\' in a
                    // placeholder is not read as a group reference.
                    result = candidate.replace(result) { token }
                }
            return result
        }

        private const val MIN_SPREAD_CHARS = 3

        /**
         * Appends [text][start, end) with each word from [NameParts.words]
         * replaced by its placeholder; the text between the words stays as is.
         */
        private fun appendNameWords(
            out: StringBuilder,
            text: String,
            start: Int,
            end: Int,
            category: PiiCategory,
            session: EgressSession,
        ) {
            var cursor = start
            for (word in NameParts.words(text, start, end)) {
                out.append(text, cursor, word.start)
                out.append(
                    session.placeholder(
                        category,
                        text.substring(word.start, word.end),
                        isProseName(text, word.start, word.end),
                    ),
                )
                cursor = word.end
            }
            // The text after the last word, up to end, is copied unchanged.
            out.append(text, cursor, end)
        }

        /** Product words that are never treated as a prose name. */
        private val PRODUCT_WORDS = setOf("dordatro")

        /**
         * Whether [text][start, end) reads as a single-word name in prose: one
         * word of at least [MIN_SPREAD_CHARS] characters starting with an
         * uppercase letter, not a common word, not a product word, and not on a
         * table line (a line containing '|').
         */
        private fun isProseName(text: String, start: Int, end: Int): Boolean {
            val surface = text.substring(start, end).trim()
            if (surface.isEmpty() || surface.any { it.isWhitespace() }) return false
            // "Ann" qualifies; "Al" is too short and "ann" is not capitalized.
            if (surface.length < MIN_SPREAD_CHARS || !surface.first().isUpperCase()) return false
            if (surface.lowercase() in QueryNormalizer.COMMON_WORDS) return false
            if (surface.lowercase() in PRODUCT_WORDS) return false
            // With no earlier newline, including start 0, lastIndexOf gives -1 and the line starts
            // at 0.
            val lineStart = text.lastIndexOf('\n', start - 1) + 1
            // Without a later newline the line runs to the end of the text.
            val lineEnd = text.indexOf('\n', end).let { if (it < 0) text.length else it }
            return '|' !in text.substring(lineStart, lineEnd)
        }
    }
}
