/*
 * Builds four read-only agent tools over imported sources: list sources, inspect a source's
 * structure, read exact text, and expand an evidence label into its neighbouring paragraphs. Each
 * descriptor's executor calls back into one of the execute methods here. Those methods resolve
 * handles through the run state returned by `state`, load units, reports, summaries and versions
 * through `ports`, and return an ObservationEnvelope carrying metadata JSON, content blocks,
 * admitted evidence labels and authority ids. Inspect, read and expand run inside
 * `ports.guard.guarded` for the source version, with the source revision pinned. Read pages can be
 * re-read smaller until their rendering fits a byte bound, and continuations travel as signed
 * cursors tied to the run, the manifest and the source version.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.ObservationRenderer
import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.CursorDecode
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunCursorCodec
import com.dordatro.desktop.core.agent.tools.RunCursorPayload
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolExecutor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolPolicy
import com.dordatro.desktop.core.agent.tools.ToolRisk
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.SummaryLevel
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.knowledge.revision.MaterializationChangedException
import com.dordatro.desktop.core.search.unit.LocatorQuery
import com.dordatro.desktop.core.search.unit.PinnedReadResult
import com.dordatro.desktop.core.search.unit.ReadCursor
import com.dordatro.desktop.core.search.unit.ReadPage
import com.dordatro.desktop.core.search.unit.ReadRequest
import com.dordatro.desktop.core.search.unit.ReadTarget
import kotlin.math.min
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray


/**
 * `state` is a function rather than a value, so every call sees the current run state. Evidence
 * admissions, cursor names and coverage all go through what it returns, and some methods call it
 * more than once in a single execution.
 */
class KnowledgeTools(
    private val ports: KnowledgeToolPorts,
    private val state: () -> KnowledgeRunState,
) {
    /**
     * The list is always list, inspect, read, expand. Every call builds new descriptors, and
     * `readWhole` also calls `readSource()` to borrow its id, version and input schema.
     */
    fun descriptors(): List<ToolDescriptor> =
        listOf(listSources(), inspectStructure(), readSource(), expandEvidence())


    /**
     * The description is assembled when the descriptor is built, so the date sentences reflect
     * which ports were present at that moment.
     */
    private fun listSources(): ToolDescriptor {
        return ToolDescriptor(
            id = ToolId("knowledge.list_sources"),
            version = 1,
            userFacingName = "List sources",
            description = "Lists the READY sources in scope with handle, type, extent and extraction " +
                "state. Call it first; it returns no content." + listDatesDescription(),
            inputSchema = ToolSchema.obj { listSourcesSchema() },
            tags = setOf("sources", "documents", "list", "files"),
            policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
            availability = KnowledgeToolsListSourcesAvailability,
            executor = KnowledgeToolsListSourcesExecutor(this),
        )
    }

    // Date hints are only advertised when the ports that back them are present.
    private fun listDatesDescription(): String = buildString {
        if (ports.dater != null) append(
            " Each row carries the day it was imported and its document date, if known.",
        )
        // The hint names `importedRange` only when the time port exists; `listSourcesSchema`
        // declares that argument under the same condition, so the two stay consistent.
        if (ports.time != null) append(" Pass importedRange for questions about what was added in a period.")
    }

    private companion object {
        const val DEFAULT_LIST_LIMIT = 50
        const val DEFAULT_MAX_SECTIONS = 120
        /**
         * The drafts that `fittedFits` measures are built with COUNT_NONE and so carry no
         * coverage, while the final envelope does. These bytes are held back from the bound to
         * make room for that difference.
         */
        const val COVERAGE_SLACK_BYTES = 1024
        /**
         * `fitted` re-reads at most this many times and then checks the last page once more before
         * it gives up.
         */
        const val MAX_FIT_PASSES = 8
        /**
         * The default `counted` value; `take(Int.MAX_VALUE)` keeps every exact text, so the whole
         * page counts toward coverage.
         */
        const val COUNT_ALL = Int.MAX_VALUE
        /**
         * Passed as `counted` to turn off coverage recording for a page, which is what the
         * measuring drafts need.
         */
        const val COUNT_NONE = -1
        const val HINTS = "hints"
        const val HINT_INSPECT = "INSPECT_STRUCTURE"
        const val HINT_PAGE = "READ_PAGE"
        /**
         * The call id on the synthetic request that `readWhole` builds, because no model call
         * stands behind it.
         */
        const val WHOLE_CALL_ID = "whole"
        /**
         * A unit cap high enough that, for whole reads, the character limit derived from
         * `maxBytes` is what actually bounds the read.
         */
        const val WHOLE_MAX_UNITS = 100000
        /**
         * Used only when neither the call arguments nor the run's read sizing give a value.
         */
        const val DEFAULT_MAX_UNITS = 40
        const val DEFAULT_MAX_CHARS = 12000
        /**
         * The byte bound on read observations: 64 × 1024 = 65536.
         */
        const val READ_OUTPUT_BOUND = 65536
        /**
         * The authority names handed to `coverageSnapshot`, so read coverage and inspect coverage
         * are reported under separate names.
         */
        const val READ_AUTHORITY = "knowledge.read_source.v1"
        const val INSPECT_AUTHORITY = "knowledge.inspect_structure.v1"
        /**
         * Embedded in every cursor payload, both when signing and when checking. It must equal the
         * id of the read descriptor, or cursors from earlier reads will not decode.
         */
        const val READ_SOURCE_TOOL_ID = "knowledge.read_source"
    }

    /**
     * Filters the sources in scope by import window, caps them at `limit`, and emits one JSON row
     * per shown source. For example, 120 sources with the default limit of 50 give 50 rows, status
     * PARTIAL and `cannotContinue` RAISE_LIMIT.
     */
    internal suspend fun listSourcesExecute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope {
        val handles = state().handles
        // The schema allows 1 to 200; 50 applies when the argument is absent.
        val limit = call.arguments.int("limit") ?: DEFAULT_LIST_LIMIT
        // An import range nothing was imported in narrows the listing to nothing rather than
        // widening it to everything. Without a range no filter applies.
        val time = ports.time?.let { dates ->
            call.arguments.obj("importedRange")
                ?.let { TimeArguments.imported(it, dates, handles.getSources().map { view -> view.second }) }
        }
        // `inWindow` is null when there is no time port or no `importedRange`, and then every
        // source passes. An empty set, meaning the range matched nothing, lets no source pass.
        val inWindow = time?.importedEntries?.mapTo(HashSet()) { it.documentVersionId }
        // `getSources()` yields (handle, entry) pairs. Position `second` is the manifest entry
        // used for filtering and `first` is the handle put in each row.
        val entries = handles.getSources().filter {
            inWindow == null || it.second.documentVersionId in inWindow
        }
        val shown = entries.take(limit)
        // Without a dater the listing carries no dates.
        val datings =
            ports.dater?.of(shown.map { it.second.documentVersionId }) ?: emptyMap()
        // Each row looks up its document and parse report separately, so a source with neither
        // still gets a row with an empty name and type and zero units.
        val rowItems = buildJsonArray {
            shown.forEach { (handle, entry) ->
                val document = ports.documents.getDocument(entry.documentId)
                val report = ports.reports.getReport(entry.documentVersionId)
                add(buildJsonObject {
                    put("handle", handle)
                    put("name", document?.displayName ?: "")
                    // The type prefers the original file extension, then the media type, then an
                    // empty string.
                    put("type", document?.originalExtension ?: document?.mediaType ?: "")
                    put("units", report?.unitCount ?: 0)
                    report?.pageCount?.let { put("pages", it) }
                    // Readable means extraction completed; otherwise the unreadable-page
                    // count tells how many pages yielded no text.
                    put("readable", document != null && (report == null || report.isComplete))
                    // Three page counts are summed; for example 2 image-only pages, 1 failed and 0
                    // empty give `unreadablePages` 3. The field is omitted when the sum is 0.
                    val unreadable = report?.let {
                        it.pagesImagesWithoutText + it.pagesFailed + it.pagesEmpty
                    } ?: 0
                    if (unreadable > 0) put("unreadablePages", unreadable)
                    // Only sources the dater returned a dating for get `imported`. The date fields
                    // below also need a known document date.
                    datings[entry.documentVersionId]?.let { dating ->
                        put("imported", dating.imported.toString())
                        val label = dating.documentDate
                        if (label != null) {
                            put("documentDate", label)
                            dating.kind?.let { put("dateKind", it) }
                            put("estimated", dating.estimated)
                        }
                    }
                })
            }
        }
        // Truncation means only that `limit` cut the list. Import filtering alone never makes the
        // status PARTIAL.
        val truncated = shown.size < entries.size
        // A source-list authority is issued only when the listing is dated or filtered by import date.
        var authority = state().authority?.takeIf { datings.isNotEmpty() || time != null }
            ?.sourceList(
                lines = shown.map { (_, entry) ->
                    val name = ports.documents.getDocument(entry.documentId)?.displayName.orEmpty()
                    // Each authority line is the display name, with its import day added when the
                    // source is dated.
                    val dating = datings[entry.documentVersionId]
                    if (dating != null) "$name (imported ${dating.imported})" else name
                },
                importDays = shown.mapNotNull { (_, entry) ->
                    datings[entry.documentVersionId]?.imported
                },
                total = entries.size,
                // The resolved import range with an inclusive end date.
                range = time?.resolved?.let { it.startDate..it.endDate.minusDays(1) },
                entries = shown.map { (_, entry) -> entry },
            )
        return ObservationEnvelope(
            callId = call.callId,
            tool = call.tool,
            version = call.version,
            status = if (truncated) ObservationStatus.PARTIAL else ObservationStatus.OK,
            metadata = buildJsonObject {
                authority?.let { put("listAuthorityId", it.id) }
                put("total", entries.size)
                put("shown", shown.size)
                // This reports the size of the run's manifest, whatever the import filter did.
                put("scopeDocumentsFiltered", context.manifest.size)
                put("sources", rowItems)
                // An import range that matched nothing is flagged rather than widened.
                time?.let { put("time", it.metadata()) }
                // When a range was given but matched nothing, the rows are empty and the status is
                // still OK, because 0 < 0 is false. This code is the only sign of why nothing was
                // listed.
                if (time?.importedEntries?.isEmpty() == true) put("code", "OUT_OF_IMPORT_RANGE")
            },
            runAuthorityIds = authority?.let { listOf(it.id) } ?: emptyList(),
            cannotContinue = if (truncated) "RAISE_LIMIT" else null,
        )
    }

    // ---- structure inspection ---------------------------------------------------


    private fun inspectStructure() = ToolDescriptor(
        id = ToolId("knowledge.inspect_structure"),
        version = 1,
        userFacingName = "Inspect structure",
        description = "Returns one source's heading map, unit counts, extraction warnings and extractive summaries " +
            "(navigation only, never citable). Use it to plan coverage before whole-source reads.",
        inputSchema = ToolSchema.obj { inspectStructureSchema() },
        tags = setOf("structure", "outline", "headings", "sections", "summary", "toc"),
        policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        availability = KnowledgeToolsInspectStructureAvailability,
        executor = KnowledgeToolsInspectStructureExecutor(this),
    )


    // Inspect-structure tool: checks the source handle, reads the document's sections,
    // paragraphs and summaries, and assembles the observation returned to the caller.
    internal suspend fun inspectExecute(call: ToolCallRequest): ObservationEnvelope {
        val handles = state().handles
        // An unknown source handle ends the call before the guard runs; passage handles are not
        // accepted here, unlike in reads.
        val entry = handles.source(call.arguments.requireString("source"))
            ?: return ObservationEnvelope.error(call, "UNKNOWN_HANDLE", ObservationStatus.NOT_FOUND)
        // The schema allows 1 to 400 rows; 120 applies when the argument is absent.
        val maxSections = call.arguments.int("maxSections") ?: DEFAULT_MAX_SECTIONS
        val authoritativeFor =
            listOf<MaterializationCapability>(MaterializationCapability.RAW_STRUCTURE)
        return ports.guard.guarded(
            listOf(entry.documentVersionId),
            authoritativeFor,
        ) {
            // The revision is checked before any unit is read, so a changed source returns
            // SOURCE_REVISION_CHANGED instead of an outline from a revision different from the one
            // the manifest entry names.
            revisionCheck(call, entry)?.let { return@guarded it }
            val units = ports.units.getUnits(entry.documentVersionId)
            // Sections are sorted by sequence so the outline and the section summaries follow
            // document order, whatever order `getUnits` returns them in.
            val sections = units.filter { it.unitType == UnitType.SECTION }.sortedBy { it.sequence }
            val paragraphCount = units.count { it.unitType == UnitType.PARAGRAPH }
            val parseReport = ports.reports.getReport(entry.documentVersionId)
            val summaries = ports.summaries.getSummariesForVersion(entry.documentVersionId)
            // `associateBy` keeps the last summary for a unit id when there are duplicates, so
            // each section gets at most one summary block.
            val summaryBySection = summaries.filter { it.level == SummaryLevel.SECTION }.associateBy { it.unitId }
            // For example, 300 sections with maxSections 120 give 120 outline rows, status PARTIAL
            // and RAISE_MAX_SECTIONS; the `sections` metadata still reports 300.
            val shown = sections.take(maxSections)
            val outline = buildJsonArray {
                shown.forEach { section ->
                    add(
                        buildJsonObject {
                            put("handle", handles.unitHandle(section.id, entry.documentVersionId))
                            // Sections without a level are reported as level 1.
                            put("level", section.level ?: 1)
                            put("title", section.text)
                            section.pageNumber?.let { put("page", it) }
                            // Each shown section costs one paragraph-count query to the units
                            // port.
                            put("paragraphs", ports.units.countParagraphsUnderSection(section.id))
                        },
                    )
                }
            }
            // Summaries come only for shown sections, each keyed by its section handle.
            // Document-level summaries follow with a null handle, so they appear even when the
            // outline is truncated.
            val content = buildList {
                shown.forEach { section ->
                    summaryBySection[section.id]?.let { summary ->
                        add(
                            ContentBlock(
                                "summary",
                                handles.unitHandle(section.id, entry.documentVersionId),
                                summary.text,
                            ),
                        )
                    }
                }
                summaries.filter { it.level == SummaryLevel.DOCUMENT }.forEach {
                    add(ContentBlock("summary", null, it.text))
                }
            }
            val truncated = shown.size < sections.size
            // Without a run authority the observation carries no coverage.
            val coverage = state().authority?.let { authority ->
                val key = authority.denominator(entry) { units }
                authority.coverageSnapshot(key, entry, INSPECT_AUTHORITY)
            }
            val status = if (truncated) ObservationStatus.PARTIAL else ObservationStatus.OK
            ObservationEnvelope(
                callId = call.callId,
                tool = call.tool,
                version = call.version,
                status = status,
                metadata = buildJsonObject {
                    put("source", handles.handleOf(entry.documentVersionId))
                    put("sections", sections.size)
                    put("sectionsShown", shown.size)
                    put("paragraphs", paragraphCount)
                    parseReport?.pageCount?.let { put("pages", it) }
                    put("outline", outline)
                    // The warnings array here keeps repeats in report order, while the envelope's
                    // `warnings` list below is deduplicated.
                    putJsonArray("warnings") {
                        (parseReport?.warnings ?: emptyList()).forEach { add(JsonPrimitive(it.kind.name)) }
                    }
                    // Always true: summary blocks are given for navigation, and this flag tells
                    // the caller they are not citable passages.
                    put("summariesAreNavigationOnly", true)
                    coverage?.let { (item, snapshot) ->
                        put("coverage", snapshot.modelView())
                        put("coverageAuthorityId", item.id)
                    }
                },
                content = content,
                runAuthorityIds = listOfNotNull(coverage?.first?.id),
                warnings = (parseReport?.warnings ?: emptyList()).map { it.kind.name }.distinct(),
                cannotContinue = if (truncated) {
                    "RAISE_MAX_SECTIONS"
                } else {
                    null
                },
            )
        }
    }



    /**
     * The descriptor is read-only and caps observations at 64 KiB.
     */
    private fun readSource(): ToolDescriptor = ToolDescriptor(
        id = ToolId("knowledge.read_source"), version = 1,
        userFacingName = "Read source",
        description = "Reads exact text from one source by page, page range, heading, unit handles or a cursor from a previous read. Returns labelled passages; continue with the cursor until exhausted.",
        inputSchema = ToolSchema.obj { readSourceSchema() },
        tags = setOf("read", "page", "section", "text", "quote", "passage"),
        policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        outputBoundBytes = READ_OUTPUT_BOUND,
        availability = KnowledgeToolsReadSourceAvailability,
        executor = ToolExecutor { call, context -> guarded(call, KnowledgeToolsReadSourceAction(this, call, context)) },
    )

    // Resolves the source and target, then reads the pinned revision under the guard.
    internal suspend fun readExecute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope {
        // The run state is read once, so handles, evidence, sizing and cursor names in this call
        // all come from the same object.
        val runState = state()
        val handles = runState.handles
        val handleId = call.arguments.requireString("source")
        // A source handle is tried first. A unit handle or evidence label is accepted next when
        // passage resolution is on, which lets the model read around a passage it already holds.
        val entry = handles.source(handleId)
            ?: passageSource(handleId, runState)
            ?: return ObservationEnvelope.error(call, "UNKNOWN_HANDLE", ObservationStatus.NOT_FOUND)
        // `readTarget` returns null when the argument its target needs is absent, which gives
        // INVALID_TARGET. An explicit error carries its own code, such as UNKNOWN_HANDLE or a
        // cursor code.
        val target = when (val e = readTarget(call, context, entry, handles)) {
            null -> return ObservationEnvelope.error(call, "INVALID_TARGET", ObservationStatus.ERROR)
            is TargetOrError.Error -> return ObservationEnvelope.error(call, e.code, ObservationStatus.ERROR)
            is TargetOrError.Target -> e.target
        }
        // Read sizing is optional. When present it supplies default unit and character limits and
        // a byte bound, and it routes the page through `fitted`.
        val sizing = runState.readSizing()
        // Precedence per limit is call argument, then run sizing, then constant. For example,
        // maxUnits 10 in the call beats sizing, and with neither present the limit is 40.
        val request = ReadRequest(
            versionId = entry.documentVersionId,
            sourceRevisionId = entry.sourceRevisionId,
            target = target,
            maxUnits = call.arguments.int("maxUnits") ?: sizing?.maxUnits ?: DEFAULT_MAX_UNITS,
            maxChars = call.arguments.int("maxChars") ?: sizing?.maxChars ?: DEFAULT_MAX_CHARS,
        )
        return ports.guard.guarded(
            versionIds = listOf(entry.documentVersionId),
            capabilities = listOf(MaterializationCapability.RAW_STRUCTURE),
        ) {
            // The request carries the manifest's source revision, so a revision change shows up as
            // a result variant rather than as different text.
            when (val result = ports.reader.read(request)) {
                // With sizing, the page is fitted to its byte bound; otherwise the plain page envelope is built.
                is PinnedReadResult.Page -> if (sizing != null)
                    fitted(ReadCall(call, context, entry, runState), request, result.page, sizing.boundBytes)
                else pageEnvelope(call, context, entry, result.page, runState)
                is PinnedReadResult.RevisionChanged -> ObservationEnvelope.error(call, "SOURCE_REVISION_CHANGED", ObservationStatus.UNAVAILABLE)
                is PinnedReadResult.NotUniquelyIdentified -> ambiguous(call, result, handles)
                // The hints point the model to inspecting the structure or reading by page instead
                // of retrying the heading.
                PinnedReadResult.HeadingNotFound -> ObservationEnvelope(
                    callId = call.callId, tool = call.tool, version = call.version, status = ObservationStatus.NOT_FOUND,
                    metadata = buildJsonObject {
                        put("code", "HEADING_NOT_FOUND")
                        putJsonArray(HINTS) {
                            add(JsonPrimitive(HINT_INSPECT))
                            add(JsonPrimitive(HINT_PAGE))
                        }
                    },
                )
                is PinnedReadResult.OutOfRange -> ObservationEnvelope(
                    callId = call.callId, tool = call.tool, version = call.version, status = ObservationStatus.NOT_FOUND,
                    metadata = buildJsonObject {
                        put("code", "OUT_OF_RANGE")
                        // `maximum` is included only when the reader reports it, so the model can
                        // retry inside the valid range.
                        result.maximum?.let { put("maximum", it) }
                    },
                )
                PinnedReadResult.Unavailable -> ObservationEnvelope.error(call, "SOURCE_UNAVAILABLE", ObservationStatus.UNAVAILABLE)
            }
        }
    }

    /** The blocks as dated by the configured dater, or unchanged when there is no dater or it returns nothing. */
    private suspend fun dated(entry: SourceManifestEntry, blocks: List<ContentBlock>): List<ContentBlock> =
        ports.dater?.dateAll(entry.documentVersionId, blocks) ?: blocks

    /** A WHOLE read, bounded by `maxBytes`: shows the source only when it fits, otherwise says so. */
    suspend fun readWhole(entry: SourceManifestEntry, context: RunToolContext, maxBytes: Int): WholeRead {
        // Builds a synthetic read call so the resulting envelope has the read tool's id, version
        // and schema, just as a model-issued WHOLE read would.
        val descriptor = readSource()
        val args = buildJsonObject {
            // `buildJsonObject` is inline, so this `return` leaves `readWhole` itself with Failed
            // when the source has no handle in this run.
            put("source", state().handles.handleOf(entry.documentVersionId) ?: return WholeRead.Failed)
            put("target", "WHOLE")
        }
        val call = ToolCallRequest(WHOLE_CALL_ID, descriptor.id, descriptor.version, ToolArguments.of(descriptor.inputSchema, args), null)
        // The byte budget doubles as the character limit and is raised to at least 1. For example,
        // maxBytes 0 gives maxChars 1, and the byte check below then rejects the text.
        val request = ReadRequest(entry.documentVersionId, entry.sourceRevisionId, ReadTarget.Whole, maxUnits = WHOLE_MAX_UNITS, maxChars = maxBytes.coerceAtLeast(1))
        return try {
            ports.guard.guarded(listOf(entry.documentVersionId), listOf(MaterializationCapability.RAW_STRUCTURE)) {
                val page = (ports.reader.read(request) as? PinnedReadResult.Page)?.page
                // The size is measured in UTF-8 bytes, so multibyte text can exceed `maxBytes`
                // even when its character count fits.
                val size = page?.exactTexts?.sumOf { it.text.encodeToByteArray().size } ?: 0
                when {
                    // A non-page result, such as a revision change or an unavailable source,
                    // counts as Failed, as does a page with no text.
                    page == null || page.exactTexts.isEmpty() -> WholeRead.Failed
                    // A page that is not exhausted means the source is longer than the limits
                    // allow. For example, 1000 three-byte characters are 3000 bytes, which is
                    // TooLarge against maxBytes 2000 even though 1000 chars were allowed.
                    !page.exhausted || size > maxBytes -> WholeRead.TooLarge
                    else -> WholeRead.Shown(pageEnvelope(call, context, entry, page, state()), size)
                }
            }
        } catch (e: MaterializationChangedException) {
            // Only a changed materialization is turned into Failed; other exceptions propagate to
            // the caller.
            WholeRead.Failed
        }
    }

    /**
     * The source behind a [handle] that names a passage (a unit handle or an evidence span) rather than
     * a source itself, or `null` when passage resolution is off, the handle resolves to no source, or the
     * span's source revision no longer matches the source's.
     */
    private fun passageSource(handle: String, runState: KnowledgeRunState): SourceManifestEntry? {
        // When the flag is off, only real source handles resolve, and `readExecute` returns
        // UNKNOWN_HANDLE.
        if (!ports.resolvePassageSource) return null
        // A unit handle is tried before an evidence label, so a string that is both resolves as a
        // unit.
        runState.handles.sourceOfUnit(handle)?.let { return it }
        val passage = runState.evidence.span(handle) ?: return null
        // The span's version is mapped back to a handle and then to the manifest entry, so
        // versions with no handle in this run yield null.
        val source = runState.handles.handleOf(passage.versionId)?.let { runState.handles.source(it) }
        return source?.takeIf { it.sourceRevisionId == passage.sourceRevisionId }
    }

    /** Maps the model's target (page / page range / heading / unit ids / whole / cursor) to a [ReadTarget], or `null` when its argument is missing. */
    private fun readTarget(
        call: ToolCallRequest,
        context: RunToolContext,
        entry: SourceManifestEntry,
        handles: RunHandles,
    ): TargetOrError? {
        // Each target reads only its own arguments; the others are ignored. PAGE_RANGE without
        // `lastPage` becomes a one-page range, for example page 7 gives 7..7.
        val arguments = call.arguments
        return when (arguments.requireString("target")) {
            "PAGE" -> arguments.int("page")?.let { TargetOrError.Target(ReadTarget.Locator(LocatorQuery.Page(it))) }
            "PAGE_RANGE" -> arguments.int("page")?.let { first -> TargetOrError.Target(ReadTarget.Locator(LocatorQuery.PageRange(first, arguments.int("lastPage") ?: first))) }
            "HEADING" -> arguments.string("heading")?.let { TargetOrError.Target(ReadTarget.Locator(LocatorQuery.HeadingPath(it))) }
            "UNITS" -> {
                // The `return` inside `map` leaves `readTarget` at the first unknown unit handle,
                // so one bad handle rejects the whole list rather than being skipped.
                val ids = (arguments.strings("units") ?: emptyList()).map { handle ->
                    handles.unit(handle) ?: return TargetOrError.Error("UNKNOWN_HANDLE")
                }
                // An empty or absent list yields null, which the caller turns into INVALID_TARGET.
                ids.takeIf { it.isNotEmpty() }?.let { TargetOrError.Target(ReadTarget.UnitIds(it)) }
            }
            "WHOLE" -> TargetOrError.Target(ReadTarget.Whole)
            "CURSOR" -> arguments.string("cursor")?.let { decodeCursor(it, context, entry, state()) }
            else -> null
        }
    }

    /** Decodes a model-supplied cursor, translating the compact model-facing name first. Errors are explicit codes, never a fallback. */
    private fun decodeCursor(named: String, context: RunToolContext, entry: SourceManifestEntry, runState: KnowledgeRunState): TargetOrError {
        // Short names are looked up only when the feature is on and the string has the short-name
        // form. Any other string is taken as a full signed token. A short name with no stored
        // token gives CURSOR_UNKNOWN.
        val signed = if (ports.shortCursor && KnowledgeRunState.CURSOR_NAME.matches(named)) {
            runState.signedCursor(named) ?: return TargetOrError.Error("CURSOR_UNKNOWN")
        } else named
        // The fields the cursor must match for this call are tool id, version 1, run id, manifest
        // hash, a hash of this source's version id, and mode READ. The position is left empty
        // because it is what gets read out of the decoded payload.
        val expected = RunCursorPayload(
            tool = READ_SOURCE_TOOL_ID, version = 1, runId = context.runId,
            manifestHash = context.manifest.hash(), queryHash = RunCursorCodec.sha256(entry.documentVersionId.value),
            mode = "READ", position = "",
        )
        // A signature or field mismatch yields the codec's own error code. A valid envelope whose
        // position does not decode to a read cursor for this entry yields CURSOR_MALFORMED.
        return when (val decoded = RunCursorCodec.decode(signed, context.cursorKey, expected)) {
            is CursorDecode.Invalid -> TargetOrError.Error(decoded.code)
            is CursorDecode.Valid -> ReadCursorCodec.decode(decoded.payload.position, entry)
                ?.let { TargetOrError.Target(ReadTarget.Continue(it)) }
                ?: TargetOrError.Error("CURSOR_MALFORMED")
        }
    }

    /** Signs a continuation and, on the short-cursor path, swaps the long token for its short name so the model never sees it. */
    private fun encodeCursor(context: RunToolContext, entry: SourceManifestEntry, cursor: ReadCursor, runState: KnowledgeRunState): String {
        // The payload mirrors the one `decodeCursor` expects, so a cursor minted for one source,
        // run or manifest does not decode for another.
        val signed = signedCursor(context, entry, cursor)
        // When the run state returns no short name, the long signed token is returned as is.
        return if (ports.shortCursor) runState.cursorName(signed) ?: signed else signed
    }

    /** Encodes [cursor] and signs it for this run, manifest and source version. */
    private fun signedCursor(context: RunToolContext, entry: SourceManifestEntry, cursor: ReadCursor): String =
        RunCursorCodec.encode(
            RunCursorPayload(
                tool = READ_SOURCE_TOOL_ID, version = 1, runId = context.runId,
                manifestHash = context.manifest.hash(), queryHash = RunCursorCodec.sha256(entry.documentVersionId.value),
                mode = "READ", position = ReadCursorCodec.encode(cursor),
            ),
            context.cursorKey,
        )


    // Re-reads the page with fewer units or fewer chars, at most 8 times,
    // until it fits in the byte budget; gives up when a re-read yields no page.
    private suspend fun fitted(
        read: ReadCall, request: ReadRequest, first: ReadPage, boundBytes: Int,
    ): ObservationEnvelope {
        // For example, a bound of 65536 leaves 64512 bytes for the rendered draft.
        val room = boundBytes - COVERAGE_SLACK_BYTES
        var current = request
        var page = first
        repeat(MAX_FIT_PASSES) {
            // Each check renders a full draft envelope, so every pass costs one render plus, when
            // it fails, a binary search of renders.
            if (read.fittedFits(room, page)) {
                return pageEnvelope(read.call, read.context, read.entry, page, read.runState, join = true)
            }
            // With several units, the search looks for the longest prefix of 1 to size−1 units
            // that fits. For example, with 10 units, if 6 fit and 7 do not, best is 6 and the next
            // read asks for 6 units and exactly their character count.
            current = if (page.units.size > 1) {
                // Binary search for the longest unit prefix that still fits.
                var lo = 1
                var hi = page.units.size - 1
                var best = 0
                while (lo <= hi) {
                    val mid = (lo + hi) / 2
                    if (read.fittedFits(room, prefix(page, mid))) {
                        best = mid
                        lo = mid + 1
                    } else {
                        hi = mid - 1
                    }
                }
                // When even one unit does not fit, best stays 0. The request keeps one unit at the
                // previous character limit, and only a later single-unit pass halves it.
                val kept = prefix(page, best.coerceAtLeast(1))
                val chars = kept.exactTexts.sumOf { it.text.length }
                current.copy(maxUnits = kept.units.size,
                    maxChars = if (best >= 1 && chars >= 1) chars else current.maxChars)
            } else {
                // With one unit, the character limit is halved from the smaller of the current
                // limit and the unit's text. For example, a limit of 12000 and a 9000-char unit
                // give 4500, and it never drops below 1.
                val unitChars = page.exactTexts.sumOf { it.text.length }.coerceAtLeast(1)
                current.copy(maxUnits = 1,
                    maxChars = (min(current.maxChars, unitChars) / 2).coerceAtLeast(1))
            }
            // A re-read that returns anything but a page ends fitting, using the last page that
            // was read.
            page = (ports.reader.read(current) as? PinnedReadResult.Page)?.page
                ?: return read.fittedGaveUp(room, page)
        }
        // After all passes, the last re-read page gets one more check before it falls back to a
        // bounded rendering.
        return if (read.fittedFits(room, page)) {
            pageEnvelope(read.call, read.context, read.entry, page, read.runState, join = true)
        } else {
            read.fittedGaveUp(room, page)
        }
    }

    /**
     * Only units, texts and locators are cut down; counts, `exhausted` and the cursor are copied
     * unchanged from the full page, because the prefix exists only to be measured.
     */
    private fun prefix(page: ReadPage, units: Int): ReadPage {
        val kept = page.units.take(units)
        val ids = kept.mapTo(HashSet<UnitId>()) { it.id }
        val texts = page.exactTexts.filter { it.unitId in ids }
        val locators = page.locators.filterKeys { it in ids }
        return page.copy(units = kept, exactTexts = texts, locators = locators)
    }

    /**
     * Turns a read page into the observation. It admits each exact text as evidence, dates the
     * blocks, signs the next cursor, optionally records coverage, and lists each unit's locator.
     */
    private suspend fun pageEnvelope(
        call: ToolCallRequest,
        context: RunToolContext,
        entry: SourceManifestEntry,
        page: ReadPage,
        runState: KnowledgeRunState,
        counted: Int = COUNT_ALL,
        join: Boolean = false,
    ): ObservationEnvelope {
        val handles = runState.handles
        val evidenceIds = mutableListOf<String>()
        // Every exact text becomes an evidence span for this version and revision, and the
        // returned label is what the model cites. The block's spans come from all occurrences
        // stored under that label.
        val blocks = page.exactTexts.map { exact ->
            val label = runState.evidence.admit(
                EvidenceSpan(
                    entry.documentVersionId, entry.sourceRevisionId, exact.unitId,
                    exact.charStart, exact.charEnd, exact.text, null,
                ),
            )
            // Labels are kept in text order and deduplicated when placed on the envelope.
            evidenceIds += label
            ContentBlock(
                kind = "passage",
                handle = handles.unitHandle(exact.unitId, entry.documentVersionId),
                text = exact.text,
                label = label,
                spans = runState.evidence.occurrences(label),
            )
        }
        val datedBlocks = dated(entry, blocks)
        // When `readDatingOnce` is set and the first block has a dating, that dating moves to the
        // envelope and is cleared from every block, so it is stated once per read.
        val opening = datedBlocks.firstOrNull()?.dating?.takeIf { ports.readDatingOnce }
        val emitted = if (opening != null) {
            datedBlocks.map { it.copy(dating = null) }
        } else {
            datedBlocks
        }
        // The continuation is signed for this run, manifest and version, and may be replaced by a
        // short name.
        val nextCursor = page.nextCursor?.let { encodeCursor(context, entry, it, runState) }

        // A counted value of -1 records no coverage for this page.
        val gated = runState.authority?.takeIf { counted != COUNT_NONE }?.let { authority ->
            val denominatorKey = authority.denominator(entry) {
                // Units are loaded only if the authority invokes this lambda to build the
                // denominator.
                ports.units.getUnits(entry.documentVersionId)
            }
            // Only the first `counted` texts are claimed as observed. For example, 12 texts with
            // `counted` 7 from `fittedGaveUp` record coverage for 7.
            val sent = page.exactTexts.take(counted)
                .map { it.unitId.value to (it.charStart until it.charEnd) }
            // Claims from fitted pages pass through `runState.delivered` before they are recorded;
            // other pages record the sent ranges directly.
            val claimed = if (join) runState.delivered(sent) else sent
            authority.observed(
                denominatorKey,
                authority.wholeUnits(page.units, claimed),
            )
            authority.coverageSnapshot(
                denominatorKey,
                entry,
                READ_AUTHORITY,
            )
        }

        // Every unit on the page gets a row, including units that contributed no exact text.
        val locatorRows = buildJsonArray {
            for (unit in page.units) {
                add(buildJsonObject {
                    put("unit", handles.unitHandle(unit.id, entry.documentVersionId))
                    unit.pageNumber?.let { put("page", it) }
                    // A unit is reported readable only when it both passes `isReadable()` and has
                    // non-blank text.
                    put("readable", unit.isReadable() && unit.text.isNotBlank())
                    page.locators[unit.id]
                        ?.firstOrNull { it.locatorType == LocatorType.HEADING_PATH }
                        ?.let { put("heading", it.rawValue) }
                })
            }
        }
        // PARTIAL means more of the target remains and the cursor can continue it.
        val status = if (page.exhausted) ObservationStatus.OK else ObservationStatus.PARTIAL
        val coverageVisual = gated
        val payload = buildJsonObject {
            put("source", handles.handleOf(entry.documentVersionId))
            put("units", locatorRows)
            put("readableUnits", page.readableUnits)
            put("unreadableUnits", page.unreadableUnits)
            put("totalUnits", page.totalUnits)
            put("remainingUnits", page.remaining)
            put("exhausted", page.exhausted)
            coverageVisual?.let { (_, snapshot) ->
                put("coverage", snapshot.modelView())
                put("coverageAuthorityId", coverageVisual.first.id)
            }
        }
        // Page warnings are flattened to strings of the form kind:first-last; for example, a
        // warning over pages 3 to 5 ends in ":3-5".
        return ObservationEnvelope(
            callId = call.callId,
            tool = call.tool,
            version = call.version,
            status = status,
            metadata = payload,
            content = emitted,
            admittedLabels = evidenceIds.distinct(),
            runAuthorityIds = listOfNotNull(gated?.first?.id),
            warnings = page.warnings.map { "${it.kind.name}:${it.firstPage}-${it.lastPage}" },
            nextCursor = nextCursor,
            dating = opening,
        )
    }

    /**
     * Lists every candidate unit with its handle and raw heading locator so the model can retry
     * with UNITS or a more specific heading.
     */
    private fun ambiguous(
        call: ToolCallRequest,
        result: PinnedReadResult.NotUniquelyIdentified,
        handles: RunHandles,
    ): ObservationEnvelope = ObservationEnvelope(
        callId = call.callId,
        tool = call.tool,
        version = call.version,
        status = ObservationStatus.NOT_FOUND,
        metadata = buildJsonObject {
            put("code", "NOT_UNIQUELY_IDENTIFIED")
            putJsonArray("candidates") { ambiguousCandidates(result, handles) }
        },
    )


  private fun expandEvidence(): ToolDescriptor {
    return ToolDescriptor(
      id = ToolId(value = "knowledge.expand_evidence"),
      version = 1,
      userFacingName = "Expand evidence",
      description = "Reads the exact units just before and after an admitted evidence label to understand a passage in context, without a new search.",
      inputSchema = ToolSchema.obj { expandEvidenceSchema() },
      tags = setOf(*arrayOf("context", "expand", "surrounding", "before", "after")),
      policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
      availability = KnowledgeToolsExpandEvidenceAvailability,
      executor = KnowledgeToolsExpandEvidenceExecutor(this)
    )
  }

  /**
   * Widens an admitted evidence label by up to five paragraphs on each side, re-admitting each
   * paragraph whole so the model can cite the context.
   */
  internal suspend fun expandExecute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope {
    val runState = state()
    val label = call.arguments.requireString("label")
    // Only labels already admitted in this run resolve; anything else is UNKNOWN_HANDLE.
    val span = runState.evidence.span(label) ?: return ObservationEnvelope.error(call, "UNKNOWN_HANDLE", ObservationStatus.NOT_FOUND)
    // The source is found in the run manifest, not in the handles. A label whose version has left
    // the manifest is denied with NO_SOURCE_SCOPE.
    val entry = context.manifest.entries.firstOrNull { it.documentVersionId == span.versionId }
        ?: return ObservationEnvelope.error(call, "NO_SOURCE_SCOPE", ObservationStatus.DENIED)
    // Each side defaults to 1, and the schema allows 0 to 5.
    val before = call.arguments.int("before") ?: 1
    val after = call.arguments.int("after") ?: 1
    return ports.guard.guarded(listOf(entry.documentVersionId), listOf(MaterializationCapability.RAW_STRUCTURE)) {
      // The revision is checked first, so the paragraph context matches the revision the evidence
      // was admitted from.
      revisionCheck(call, entry)?.let { return@guarded it }
      val anchor = ports.units.getUnit(span.unitId)
          ?: return@guarded ObservationEnvelope.error(call, "SOURCE_UNAVAILABLE", ObservationStatus.UNAVAILABLE)
      val preceding = if (before == 0) {
        emptyList()
      } else {
        // Asks for before+1 paragraphs after sequence anchor−before−1 and keeps those below the
        // anchor. For example, anchor 20 with before 2 asks for 3 paragraphs after 17 and keeps
        // those numbered under 20.
        ports.units.getParagraphsAfterSequence(entry.documentVersionId, anchor.sequence - before - 1, before + 1)
            .filter { it.sequence < anchor.sequence }
      }
      val following = if (after == 0) emptyList() else ports.units.getParagraphsAfterSequence(entry.documentVersionId, anchor.sequence, after)
      // The anchor itself is shown only if it is a non-blank paragraph, and blank paragraphs on
      // either side are dropped.
      val units = (preceding + anchor + following).filter { it.unitType == UnitType.PARAGRAPH && it.text.isNotBlank() }
      // Each shown unit, the anchor included, is admitted as a whole-unit span, so its label can
      // differ from the span the anchor label names.
      val labels = units.map { admitWhole(runState, entry, it) }
      val obj = buildJsonObject {
        put("source", runState.handles.handleOf(entry.documentVersionId))
        put("anchor", label)
        // These counts are taken before blank paragraphs are filtered out, so they can exceed the
        // number of blocks shown around the anchor.
        put("before", preceding.size)
        put("after", following.size)
      }
      val blocks = dated(entry, units.mapIndexed { index, unit ->
        ContentBlock(
          kind = "passage",
          handle = runState.handles.unitHandle(unit.id, entry.documentVersionId),
          text = unit.text,
          label = labels[index],
          spans = runState.evidence.occurrences(labels[index])
        )
      })
      ObservationEnvelope(call.callId, call.tool, call.version, ObservationStatus.OK, obj, blocks, admittedLabels = labels.distinct())
    }
  }

  /** Admits the whole text of a unit as evidence and returns its label. */
  private fun admitWhole(runState: KnowledgeRunState, entry: SourceManifestEntry, unit: AddressableUnit): String {
    // The span covers the unit's full text, from 0 to its length.
    val span = EvidenceSpan(entry.documentVersionId, entry.sourceRevisionId, unit.id, 0, unit.text.length, unit.text, null)
    return runState.evidence.admit(span)
  }

  private suspend fun revisionCheck(call: ToolCallRequest, entry: SourceManifestEntry): ObservationEnvelope? {
    // Returns null when the stored version still has the manifest's revision. A missing version
    // gives SOURCE_UNAVAILABLE and a changed one gives SOURCE_REVISION_CHANGED.
    val version = ports.versions.getVersion(entry.documentVersionId)
        ?: return ObservationEnvelope.error(call, "SOURCE_UNAVAILABLE", ObservationStatus.UNAVAILABLE)
    return if (version.sourceRevisionId != entry.sourceRevisionId) {
      ObservationEnvelope.error(call, "SOURCE_REVISION_CHANGED", ObservationStatus.UNAVAILABLE)
    } else {
      null
    }
  }

    // ---- wiring ----

    // Turns a changed materialization or invalid arguments into an error envelope.
    internal suspend inline fun guarded(
        call: ToolCallRequest,
        block: suspend () -> ObservationEnvelope,
    ): ObservationEnvelope =
        try {
            // Wraps the read executor only. Any exception other than the two caught here
            // propagates to the caller.
            block()
        } catch (e: MaterializationChangedException) {
            ObservationEnvelope.error(
                call,
                "SOURCE_MATERIALIZATION_CHANGED",
                ObservationStatus.UNAVAILABLE,
            )
        } catch (e: ToolArgumentException) {
            ObservationEnvelope.error(call, "INVALID_ARGUMENTS", ObservationStatus.ERROR)
        }

    // ---- helpers ----

    // Helpers for fitting a read page into a byte budget: the draft is built with
    // counted = -1; fittedFits checks whether its rendering fits the budget, and
    // fittedGaveUp rebuilds the page with as many content items as the bounded
    // rendering kept.
    private suspend fun ReadCall.fittedDraft(page: ReadPage): ObservationEnvelope =
        pageEnvelope(call, context, entry, page, runState, counted = COUNT_NONE, join = true)

    private suspend fun ReadCall.fittedFits(
        maxBlockBytes: Int,
        page: ReadPage,
    ): Boolean {
        val draft = fittedDraft(page)
        // A draft fits when its rendered text, measured in UTF-8 bytes, is within the budget.
        return ObservationRenderer.render(draft).encodeToByteArray().size <= maxBlockBytes
    }

    private suspend fun ReadCall.fittedGaveUp(
        maxBlockBytes: Int,
        page: ReadPage,
    ): ObservationEnvelope {
        val draft = fittedDraft(page)
        // The bounded rendering decides how many content items survive the budget, and that count
        // becomes `counted`.
        val bounded = ObservationRenderer.renderBounded(draft, maxBlockBytes)
        // The rebuilt envelope still carries the whole page; only the coverage it records is
        // limited to the passages the bounded rendering kept.
        return pageEnvelope(
            call, context, entry, page, runState, counted = bounded.envelope.content.size, join = true,
        )
    }

    private fun ToolSchema.ObjBuilder.listSourcesSchema() {
        // The limit must be 1 to 200; `importedRange` is declared only when the time port exists.
        integer("limit", "Max sources to list", 1, 200)
        if (ports.time != null) {
            TimeArguments.rangeSchema(
                this,
                "importedRange",
                "For questions about what the user added, saved or imported in a period: lists only those",
            )
        }
    }

    private fun ToolSchema.ObjBuilder.inspectStructureSchema() {
        handle("source", "A source handle from list_sources")
        integer("maxSections", "Cap on section rows", 1, 400, true)
        // Only the handle is required; without `maxSections` the default of 120 applies.
        required("source")
    }

    private fun ToolSchema.ObjBuilder.readSourceSchema() {
        handle("source", "A source handle from list_sources")
        // The target decides which of the following arguments `readTarget` uses.
        enum(
            "target",
            listOf("WHOLE", "PAGE", "PAGE_RANGE", "HEADING", "UNITS", "CURSOR"),
            "What to read",
        )
        // Pages are one-based here, from 1 to 100000.
        integer("page", "First page (PAGE, PAGE_RANGE)", 1, 100_000)
        integer("lastPage", "Last page (PAGE_RANGE)", 1, 100_000)
        string("heading", "Heading path or fragment (HEADING)", 200)
        // A UNITS read accepts up to 64 unit handles.
        array("units", ToolSchema.Str(handle = true), "Unit handles (UNITS)", 64)
        string("cursor", "Cursor from a previous read (CURSOR)", 1024)
        integer("maxUnits", "Units per page", 1, 200, true)
        // A maxChars argument must be between 200 and 60000, while sizing and the default of 12000
        // apply only when it is absent.
        integer("maxChars", "Characters per page", 200, 60_000, true)
        // Only source and target are required; whether the target's own argument is present is
        // checked in `readTarget`.
        required("source", "target")
    }

    private fun JsonArrayBuilder.ambiguousCandidates(
        result: PinnedReadResult.NotUniquelyIdentified,
        handles: RunHandles,
    ) {
        for (candidate in result.candidates) {
            add(
                buildJsonObject {
                    // This uses the single-argument unit handle form, unlike the page rows, which
                    // pass the version as well.
                    put("unit", handles.unitHandle(candidate.unit.id))
                    put("heading", candidate.locator.rawValue)
                },
            )
        }
    }

    private fun ToolSchema.ObjBuilder.expandEvidenceSchema() {
        // The label must be one admitted earlier in the run, such as a passage label from a read.
        handle("label", "An evidence label such as S3")
        integer("before", "Units before", 0, 5, true)
        integer("after", "Units after", 0, 5, true)
        required("label")
    }

    /**
     * Bundles the per-call values that the fitting helpers need when rebuilding envelopes.
     */
    private class ReadCall(
        val call: ToolCallRequest,
        val context: RunToolContext,
        val entry: SourceManifestEntry,
        val runState: KnowledgeRunState,
    )

    // Either a parsed read target or an error code.
    private sealed interface TargetOrError {
        /**
         * A resolved target ready to go into a ReadRequest.
         */
        data class Target(val target: ReadTarget) : TargetOrError

        /**
         * An error code returned as is in the error envelope.
         */
        data class Error(val code: String) : TargetOrError
    }

    /**
     * The outcome of `readWhole`: the envelope when it fits, too large, or failed.
     */
    sealed interface WholeRead {
        // The shown envelope and the size of its text in bytes.
        class Shown(val envelope: ObservationEnvelope, val textBytes: Int) : WholeRead

        /**
         * The source did not end within the limits, or its text exceeded `maxBytes` in UTF-8
         * bytes.
         */
        data object TooLarge : WholeRead

        /**
         * There was no handle or no page text, or the materialization changed during the read.
         */
        data object Failed : WholeRead
    }

    // Reads a whole source within a byte limit.
    fun interface WholeReader {
        /**
         * Same parameters and result type as `readWhole`.
         */
        suspend fun read(
            entry: SourceManifestEntry,
            context: RunToolContext,
            maxBytes: Int,
        ): WholeRead
    }
}
