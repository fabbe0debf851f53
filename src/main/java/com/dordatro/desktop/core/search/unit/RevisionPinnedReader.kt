/*
 * Serves bounded excerpts of one document version and stops once that version's source revision
 * differs from the one the caller pinned. read checks the version and revision, resolves the
 * requested target (whole document, unit ids, or a page, heading, line or label locator) into a
 * ResolvedTarget, then page pulls paragraphs in sequence order through fetch and feeds them to a
 * PageBuilder that enforces the unit and character limits. When the limits are reached, a
 * ReadCursor records the version, revision, target, next sequence, character offset and consumed
 * count, and a Continue request must carry the same version and revision to resume. Resolution
 * failures come back as PinnedReadResult values rather than exceptions.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.data.knowledge.LocatorRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarningKind
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.LocatorValues
import com.dordatro.desktop.core.domain.knowledge.SourceLocator
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.summarize.SentenceSplitter

/**
 * Resolves locators and continues a source **strictly within one immutable
 * revision**.
 *
 * A replaced revision is reported as a typed outcome; nothing silently
 * switches to another revision. The target resolves to exact units, and an
 * excerpt that exceeds the character budget ends on a sentence boundary.
 */
class RevisionPinnedReader(
    private val versions: VersionLookup,
    private val units: UnitRepository,
    private val locators: LocatorRepository,
    /**
     * Whether a heading locator without an exact match must occur in a heading
     * on word boundaries. When strict, a miss reports
     * [PinnedReadResult.HeadingNotFound].
     */
    private val strictHeadings: Boolean = false,
) {
    /**
     * Used only by takeSplit, so an oversized paragraph can be cut at a sentence end in the
     * version's language.
     */
    private val splitter = SentenceSplitter(1)

    suspend fun read(request: ReadRequest): PinnedReadResult {
        val version = versions.getVersion(request.versionId)
            ?: return PinnedReadResult.Unavailable
        // A version whose revision differs from the pinned one is never read, even though its id
        // still resolves.
        if (version.sourceRevisionId != request.sourceRevisionId) {
            return PinnedReadResult.RevisionChanged(currentRevisionId = version.sourceRevisionId)
        }
        // Continue returns straight from this branch, so resolve never sees a cursor, and its
        // error branch is unreachable from read.
        val target = when (val t = request.target) {
            is ReadTarget.Continue -> {
                val cursor = t.cursor
                // A cursor issued for another version or revision cannot be replayed against this
                // request.
                if (cursor.versionId != request.versionId ||
                    cursor.sourceRevisionId != request.sourceRevisionId
                ) {
                    return PinnedReadResult.RevisionChanged(
                        currentRevisionId = version.sourceRevisionId,
                    )
                }
                // The cursor's stored target is reused as is, so a continued read skips resolution
                // and sees the same unit set as the first page.
                return PinnedReadResult.Page(page(request, version, cursor.target, cursor))
            }
            else -> when (val resolved = resolve(request.versionId, t)) {
                is Resolution.Target -> resolved.target
                is Resolution.Failed -> return resolved.result
            }
        }
        return PinnedReadResult.Page(page(request, version, target, cursor = null))
    }

    /**
     * Each locator kind maps to its own resolver; any lookup that cannot name exactly one target
     * returns Resolution.Failed instead of guessing.
     */
    private suspend fun resolve(versionId: DocumentVersionId, target: ReadTarget): Resolution = when (target) {
        ReadTarget.Whole -> Resolution.Target(ResolvedTarget.Whole)

        is ReadTarget.UnitIds ->
            Resolution.Target(ResolvedTarget.Units(expand(target.ids)))

        is ReadTarget.Locator -> when (val query = target.query) {
            is LocatorQuery.Page -> pages(versionId, query.pageNumber, query.pageNumber)
            is LocatorQuery.PageRange -> pages(versionId, query.firstPage, query.lastPage)
            is LocatorQuery.HeadingPath -> heading(versionId, query.fragment)
            is LocatorQuery.Lines -> lines(versionId, query.firstLine, query.lastLine)
            is LocatorQuery.Label -> label(versionId, query.value)
        }

        is ReadTarget.Continue -> error("cursors are resolved by the caller")
    }

    private suspend fun pages(versionId: DocumentVersionId, first: Int, last: Int): Resolution {
        // Malformed ranges are rejected before the null check, so OutOfRange can carry an unknown
        // count here.
        if (first < 1 || last < first) {
            val count = units.getPageCount(versionId)
            return failed(PinnedReadResult.OutOfRange(count))
        }
        val count = units.getPageCount(versionId)
        // A null count is reported as an identification failure with no candidates rather than as
        // an out-of-range page.
        if (count == null) {
            return failed(PinnedReadResult.NotUniquelyIdentified(emptyList()))
        }
        // Only the last page is checked against the count, since first is already between 1 and
        // last; with 10 pages, 3..12 gives OutOfRange(10).
        if (last > count) return failed(PinnedReadResult.OutOfRange(count))
        return Resolution.Target(ResolvedTarget.Pages(first, last))
    }

    private suspend fun heading(versionId: DocumentVersionId, fragment: String): Resolution {
        val normalized = LocatorValues.normalize(fragment)
        // Strict mode reports a plain miss as HeadingNotFound; lenient mode reports it as an
        // identification failure with no candidates.
        val miss = if (strictHeadings) {
            PinnedReadResult.HeadingNotFound
        } else {
            PinnedReadResult.NotUniquelyIdentified(emptyList())
        }
        // Returning on an empty fragment also keeps fragment.first() and fragment.last() in
        // wholeWords from being called on an empty string.
        if (normalized.isEmpty()) return failed(miss)
        // An exact component comes first: it is unambiguous by construction and
        // must not lose to a superset ("Termination" vs "Payment Terms/Termination").
        val exact = locators.findLocators(versionId, LocatorType.HEADING_PATH, normalized)
        val candidates = exact.ifEmpty {
            val containing = locators.findLocatorsContaining(versionId, LocatorType.HEADING_PATH, normalized)
            // The word-boundary filter applies only to substring matches; exact matches are
            // already whole components.
            if (strictHeadings) containing.filter { wholeWords(it.normalizedValue, normalized) } else containing
        }
        return when {
            candidates.isEmpty() -> failed(miss)
            // Exactly one heading resolves to its section unit, which count and fetch then expand
            // into paragraphs under that section.
            candidates.size == 1 ->
                Resolution.Target(ResolvedTarget.Section(candidates.single().unitId))
            else -> failed(PinnedReadResult.NotUniquelyIdentified(matches(candidates)))
        }
    }

    /**
     * True when [fragment] occurs in [heading] starting and ending on a word
     * boundary — the fragment's own edges are boundaries, so internal
     * separators (";" inside "Anfang 12.2008; aktuelle Fassung") still match.
     */
    private fun wholeWords(heading: String, fragment: String): Boolean {
        // Each occurrence is tried, advancing by one so overlapping occurrences are not skipped.
        // For heading "payment terms" and fragment "term", the only hit ends before "s", both
        // letters, so the result is false.
        var index = heading.indexOf(fragment)
        while (index >= 0) {
            val end = index + fragment.length
            // A fragment edge that is itself punctuation counts as a boundary whatever character
            // stands next to it.
            val leadingOk = index == 0 ||
                !heading[index - 1].isLetterOrDigit() || !fragment.first().isLetterOrDigit()
            val trailingOk = end == heading.length ||
                !heading[end].isLetterOrDigit() || !fragment.last().isLetterOrDigit()
            if (leadingOk && trailingOk) return true
            index = heading.indexOf(fragment, index + 1)
        }
        return false
    }

    private suspend fun lines(versionId: DocumentVersionId, first: Int, last: Int): Resolution {
        val maxLine = locators.getMaxRangeEnd(versionId, LocatorType.LINE_RANGE)
        // Without any line-range locators, line numbers are meaningless for this version, so
        // nothing is identified rather than reporting a range.
        if (maxLine == null) {
            return failed(PinnedReadResult.NotUniquelyIdentified(emptyList()))
        }
        // Only the start must lie within the known lines; a last line beyond maxLine is allowed
        // and simply overlaps fewer paragraphs.
        if (first < 1 || last < first || first > maxLine) {
            return failed(PinnedReadResult.OutOfRange(maxLine))
        }
        // Overlap, not containment: a paragraph reaching into the request must be
        // returned whole. A paragraph ending just before the request must not.
        val overlapping = locators.findLocatorsOverlapping(
            versionId = versionId,
            type = LocatorType.LINE_RANGE,
            start = first,
            end = last,
        )
        // Several locators may point at one unit, so ids are deduplicated before expanding.
        val ids = overlapping.map { it.unitId }.distinct()
        return Resolution.Target(ResolvedTarget.Units(expand(ids)))
    }

    private suspend fun label(versionId: DocumentVersionId, value: String): Resolution {
        val normalized = LocatorValues.normalize(value)
        // Page labels and Bates numbers share one namespace here; a value that matches one of each
        // is ambiguous.
        val candidates = locators.findLocators(versionId, LocatorType.PAGE_LABEL, normalized) +
            locators.findLocators(versionId, LocatorType.BATES, normalized)
        // Zero candidates also land here, as NotUniquelyIdentified with an empty match list.
        val single = candidates.singleOrNull()
            ?: return failed(PinnedReadResult.NotUniquelyIdentified(matches(candidates)))
        val unit = units.getUnit(single.unitId)
            ?: return failed(PinnedReadResult.Unavailable)
        // A labelled unit that sits on a page is read as that whole page, which also rechecks the
        // page count through pages.
        unit.pageNumber?.let { page -> return pages(versionId, page, page) }
        return Resolution.Target(ResolvedTarget.Units(expand(listOf(unit.id))))
    }

    /**
     * Section and page units expand into their paragraphs. Anything else
     * passes through as itself.
     */
    private suspend fun expand(ids: List<UnitId>): List<UnitId> =
        units.getUnits(ids)
            .flatMap { unit ->
                when (unit.unitType) {
                    // Sections and pages are replaced by their paragraphs; afterwards, duplicates
                    // from overlapping containers are removed and the result is put in document
                    // order.
                    UnitType.SECTION -> units.getParagraphsUnderSection(unit.id)
                    // A page unit without a page number contributes nothing.
                    UnitType.PAGE -> unit.pageNumber?.let { page ->
                        units.getParagraphsOnPages(unit.documentVersionId, page, page)
                    } ?: emptyList()
                    else -> listOf(unit)
                }
            }
            .distinctBy { it.id }
            .sortedBy { it.sequence }
            .map { it.id }

    private suspend fun matches(candidates: List<SourceLocator>): List<LocatorMatch> {
        // Units are loaded in one call; a candidate whose unit cannot be loaded is dropped from
        // the match list.
        val byId = units.getUnits(candidates.map { it.unitId }).associateBy { it.id }
        return candidates.mapNotNull { locator ->
            byId[locator.unitId]?.let { unit -> LocatorMatch(unit, locator) }
        }
    }

    private fun failed(result: PinnedReadResult): Resolution.Failed = Resolution.Failed(result)

    private suspend fun page(
        request: ReadRequest,
        version: DocumentVersion,
        target: ResolvedTarget,
        cursor: ReadCursor?,
    ): ReadPage {
        // The total is computed for the whole target, not for this page, so remaining reflects
        // everything left across pages.
        val total = count(request.versionId, target)
        val builder = PageBuilder(request, version.language, cursor)
        var more = true
        // Batches are pulled until the builder stops, the unit limit is reached, or a batch comes
        // back empty or short.
        while (more && builder.wantsMore()) {
            // The batch never asks for more units than the page can still hold, capped at
            // MAX_BATCH.
            val wanted = builder.batchSize()
            val batch = fetch(request.versionId, target, builder.afterSequence, wanted)
            // A batch shorter than requested means the target is exhausted.
            more = batch.isNotEmpty() && builder.acceptAll(batch) && batch.size == wanted
        }

        val afterSequence = builder.afterSequence
        // When the loop ends only because the unit limit filled exactly, one extra single-unit
        // probe decides whether anything follows; a stopped unit always means more remains.
        val endReached = builder.stoppedAt == null &&
            fetch(request.versionId, target, afterSequence, 1).isEmpty()
        // The end of the target yields no cursor, so callers cannot continue past it.
        val nextCursor = if (endReached) null else builder.cursorAfter(target, afterSequence)

        val unitList = builder.units
        // Locators are loaded only for the units on this page, including unreadable ones.
        val locatorMap = locators.getLocatorsForUnits(unitList.map { it.id })
        return ReadPage(
            units = unitList,
            exactTexts = builder.exactTexts,
            locators = locatorMap,
            readableUnits = builder.readable,
            unreadableUnits = builder.unreadable,
            totalUnits = total,
            remaining = (total - builder.consumed).coerceAtLeast(0),
            exhausted = endReached,
            nextCursor = nextCursor,
            warnings = warnings(request.versionId, target),
        )
    }

    private suspend fun count(versionId: DocumentVersionId, target: ResolvedTarget): Int = when (target) {
        // Counts must agree with fetch for each target kind, or remaining and totalUnits drift
        // from what is actually returned.
        ResolvedTarget.Whole -> units.countParagraphs(versionId)
        is ResolvedTarget.Pages ->
            units.countParagraphsOnPages(versionId, target.firstPage, target.lastPage)
        is ResolvedTarget.Section -> units.countParagraphsUnderSection(target.sectionId)
        is ResolvedTarget.Units -> target.ids.size
    }

    private suspend fun fetch(
        versionId: DocumentVersionId,
        target: ResolvedTarget,
        afterSequence: Int,
        limit: Int,
    ): List<AddressableUnit> = when (target) {
        // Every kind of target returns only units with a sequence greater than afterSequence, in
        // ascending order, at most limit of them, which is what paging relies on.
        ResolvedTarget.Whole -> units.getParagraphsAfterSequence(versionId, afterSequence, limit)
        is ResolvedTarget.Pages -> units.getParagraphsOnPagesAfterSequence(
            versionId, target.firstPage, target.lastPage, afterSequence, limit,
        )
        is ResolvedTarget.Section ->
            units.getParagraphsUnderSectionAfterSequence(target.sectionId, afterSequence, limit)
        is ResolvedTarget.Units -> units.getUnits(target.ids)
            .filter { it.sequence > afterSequence }
            .sortedBy { it.sequence }
            .take(limit)
    }

    private suspend fun warnings(versionId: DocumentVersionId, target: ResolvedTarget): List<ExtractionWarning> {
        // Warnings exist only for page-based targets; the whole document is treated as pages 1
        // through Int.MAX_VALUE, and sections or unit lists get none.
        val (first, last) = when (target) {
            is ResolvedTarget.Pages -> target.firstPage to target.lastPage
            ResolvedTarget.Whole -> 1 to Int.MAX_VALUE
            else -> return emptyList()
        }
        return units.getPageUnits(versionId, first, last)
            .filter { !it.isReadable() }
            .mapNotNull { page ->
                val number = page.pageNumber ?: return@mapNotNull null
                // Each unreadable page gets its own single-page warning; pages without a number
                // are skipped.
                ExtractionWarning(warningKindFor(page), number, number)
            }
    }

    private fun warningKindFor(page: AddressableUnit): ExtractionWarningKind = when {
        // A failed extraction outranks images, so a failed page with images still reports
        // PAGES_FAILED.
        page.extractionMethod == ExtractionMethod.FAILED -> ExtractionWarningKind.PAGES_FAILED
        page.hasImages -> ExtractionWarningKind.PAGES_IMAGES_WITHOUT_TEXT
        else -> ExtractionWarningKind.PAGES_WITHOUT_TEXT
    }

    /** A unit contributes readable text only if it is a non-blank, extracted paragraph. */
    private fun isReadableParagraph(unit: AddressableUnit): Boolean =
        unit.unitType == UnitType.PARAGRAPH &&
            unit.text.isNotBlank() &&
            unit.extractionMethod != ExtractionMethod.EMPTY &&
            unit.extractionMethod != ExtractionMethod.FAILED

    /** Accumulates one bounded excerpt; ends a split paragraph on a sentence boundary. */
    private inner class PageBuilder(
        private val request: ReadRequest,
        private val language: String?,
        cursor: ReadCursor?,
    ) {
        /**
         * Every unit on the page in order, readable or not, including a paragraph that was only
         * partly read.
         */
        val units = ArrayList<AddressableUnit>()
        val exactTexts = ArrayList<ExactText>()
        var readable = 0
        var unreadable = 0
        /**
         * Counts fully consumed units across all pages of the read; a split paragraph is not
         * counted until its last part is taken.
         */
        var consumed = cursor?.consumedUnits ?: 0
        /**
         * Starts one below the resume sequence so the stopped unit is fetched again; a fresh read
         * starts at -1, so sequence 0 is included.
         */
        var afterSequence = (cursor?.nextSequence ?: 0) - 1
            private set
        var stoppedAt: AddressableUnit? = null
        private var stoppedOffset = 0

        /**
         * The resume offset applies only to the unit with this sequence; every other unit starts
         * at character 0.
         */
        private val resumeSequence: Int? = cursor?.nextSequence
        private val resumeOffset = cursor?.charOffset ?: 0
        /**
         * Characters taken so far on this page, checked against request.maxChars.
         */
        private var chars = 0

        fun wantsMore(): Boolean = stoppedAt == null && units.size < request.maxUnits

        /**
         * With maxUnits 500 and 120 units taken, this asks for 200; the lower bound of 1 keeps
         * every fetch asking for at least one unit.
         */
        fun batchSize(): Int = (request.maxUnits - units.size).coerceIn(1, MAX_BATCH)

        /** Accepts the batch in order; returns false as soon as the excerpt stops. */
        fun acceptAll(batch: List<AddressableUnit>): Boolean {
            for (unit in batch) {
                if (!accept(unit)) return false
                // afterSequence advances only past units accepted in full or skipped, never past
                // the one the excerpt stopped at.
                afterSequence = unit.sequence
            }
            return true
        }

        /**
         * Consumes [unit]; returns false when the excerpt stops at it.
         * A unit is either read completely or reported for the next request —
         * never silently dropped.
         */
        private fun accept(unit: AddressableUnit): Boolean {
            // A unit beyond the unit limit is stopped at offset 0, so the next page starts with
            // it.
            if (units.size >= request.maxUnits) return stop(unit, 0)

            // Unreadable units are recorded and consumed but cost no part of the character budget.
            if (!isReadableParagraph(unit)) {
                units += unit
                unreadable++
                consumed++
                return true
            }

            val start = if (resumeSequence == unit.sequence) {
                // The stored offset is clamped so that a cursor offset beyond the text cannot make
                // substring fail.
                resumeOffset.coerceIn(0, unit.text.length)
            } else {
                0
            }
            val remaining = unit.text.length - start
            val budget = request.maxChars - chars

            // With maxChars 1000, 800 used and a 300-character paragraph, the budget is 200 and
            // the paragraph does not fit.
            if (remaining <= budget) return take(unit, start, unit.text.length)

            if (exactTexts.isEmpty()) {
                // Even the first paragraph exceeds the budget: split it so the
                // read makes progress.
                return takeSplit(unit, start, budget)
            }
            // Once some text is on the page, an oversized paragraph is left whole for the next
            // request instead of being split.
            return stop(unit, start)
        }

        private fun take(unit: AddressableUnit, start: Int, end: Int): Boolean {
            exactTexts += ExactText(unit.id, start, end, unit.text.substring(start, end))
            chars += end - start
            units += unit
            readable++
            consumed++
            return true
        }

        /**
         * Takes whole sentences from start while they fit; the first sentence is taken even if it
         * alone exceeds the budget. With budget 100 and sentence ends 40, 90 and 150, the cut
         * falls at 90.
         */
        private fun takeSplit(unit: AddressableUnit, start: Int, budget: Int): Boolean {
            // Sentences are split over the full text and only those ending after start count, so a
            // resume in mid-sentence finishes that sentence first.
            val sentences = splitter.split(unit.text, language).filter { it.end > start }
            var end = start
            for (sentence in sentences) {
                if (sentence.end - start > budget && end > start) break
                end = sentence.end
                if (sentence.end - start > budget) break
            }
            // Without any sentence end after start, the text is cut hard at the budget.
            if (end <= start) end = (start + budget).coerceAtMost(unit.text.length)
            // If the chosen cut reaches the end of the text, the paragraph is taken as complete
            // and counted as consumed, and the excerpt does not stop.
            if (end >= unit.text.length) return take(unit, start, unit.text.length)
            exactTexts += ExactText(unit.id, start, end, unit.text.substring(start, end))
            chars += end - start
            units += unit
            // The partial paragraph counts as readable but not consumed, and the read stops at its
            // cut offset.
            readable++
            return stop(unit, end)
        }

        /**
         * Only the first stop matters: wantsMore becomes false and the fetch loop in page ends.
         */
        private fun stop(unit: AddressableUnit, offset: Int): Boolean {
            stoppedAt = unit
            stoppedOffset = offset
            return false
        }

        /**
         * A stopped read resumes at the stopped unit and offset; otherwise it resumes at the unit
         * after the last accepted sequence with offset 0.
         */
        fun cursorAfter(target: ResolvedTarget, afterSequence: Int): ReadCursor {
            val stopped = stoppedAt
            return ReadCursor(
                versionId = request.versionId,
                sourceRevisionId = request.sourceRevisionId,
                target = target,
                nextSequence = stopped?.sequence ?: (afterSequence + 1),
                charOffset = if (stopped != null) stoppedOffset else 0,
                consumedUnits = consumed,
            )
        }
    }

    /**
     * Internal outcome of resolve: either a target to read or the failure result that read returns
     * unchanged.
     */
    private sealed interface Resolution {
        data class Target(val target: ResolvedTarget) : Resolution
        data class Failed(val result: PinnedReadResult) : Resolution
    }

    private companion object {
        /**
         * Upper bound for one fetch, whatever maxUnits is.
         */
        const val MAX_BATCH = 200
    }
}
