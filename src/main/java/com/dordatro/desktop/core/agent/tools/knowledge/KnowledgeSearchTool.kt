package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.QuestionWords
import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolExecutor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolPolicy
import com.dordatro.desktop.core.agent.tools.ToolRisk
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.chat.EvidenceRequest
import com.dordatro.desktop.core.chat.RetrievalDirective
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.knowledge.revision.MaterializationChangedException
import com.dordatro.desktop.core.search.SearchException
import com.dordatro.desktop.core.search.evidence.EvidenceItem
import com.dordatro.desktop.core.search.evidence.EvidencePack
import com.dordatro.desktop.core.search.evidence.EvidenceWarning
import com.dordatro.desktop.core.search.evidence.RetrievalStatus
import com.dordatro.desktop.core.search.intent.QueryIntent
import com.dordatro.desktop.core.search.unit.RawSpan
import com.dordatro.desktop.core.search.unit.RawSpans
import com.dordatro.desktop.core.search.unit.SpanSource
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import com.dordatro.desktop.core.agent.DirectedSearch
import java.util.Locale

/**
 * The knowledge search: model calls, the seed and admitted packs all pass
 * through [observe].
 *
 * Scope is enforced in the evidence request, then every visible hit is
 * re-checked against the run's allowed versions at this boundary.
 */
class KnowledgeSearchTool(
    private val ports: KnowledgeToolPorts,
    private val state: () -> KnowledgeRunState,
) : DirectedSearch {
    fun descriptor(): ToolDescriptor = ToolDescriptor(
        ToolId("knowledge.search"),
        1,
        "Search sources",
        "Searches the question's sources (exact, exhaustive, semantic or a named " +
            "location, chosen from the query) and returns labelled exact passages plus " +
            "navigation-only snippets. Reformulate and call again when the evidence is inadequate; " +
            "it never widens the scope.",
        ToolSchema.obj {
            string("query", "Natural language or an exact phrase", MAX_QUERY_CHARS, 1)
            array("sources", ToolSchema.Str(minLength = 1), "Optional source handles to narrow to", 32)
            integer("maxHits", "Cap on citable hits", 1, 24, true)
            // Time arguments exist in the schema only when the ports provide time questions.
            if (ports.time != null) {
                TimeArguments.schema(this)
            }
            required("query")
        },
        setOf("search", "find", "lookup", "mention", "where", "evidence"),
        ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        outputBoundBytes = OUTPUT_BOUND,
        availability = ::knowledgeAvailability,
        executor = object : ToolExecutor {
            override suspend fun execute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope =
                this@KnowledgeSearchTool.execute(call, context)
        },
    )

    private suspend fun execute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope {
        val handles = state().handles
        val narrowed: List<SourceManifestEntry>? = call.arguments.strings("sources")?.map {
            // The return leaves execute itself, so a single unknown handle fails the whole call
            // with UNKNOWN_HANDLE; no handle is ever dropped silently.
            handles.source(it) ?: return ObservationEnvelope.error(
                call, "UNKNOWN_HANDLE", ObservationStatus.NOT_FOUND,
            )
        }
        // An absent maxHits falls back to DEFAULT_MAX_HITS; the schema bounds any given value to
        // 1..24.
        val maxHits = call.arguments.int("maxHits") ?: DEFAULT_MAX_HITS
        // time stays null when the ports carry no time questions, and no time metadata is then
        // attached.
        val time = ports.time?.let { questions ->
            val brain = context.scope as? AgentKnowledgeScope.Brain
            // Whether the user narrowed the sources by hand.
            val userFiltered = brain?.documentFilter != null
            TimeArguments.apply(
                call.arguments,
                questions,
                narrowed ?: context.manifest.entries,
                userFiltered,
            )
        }
        val query = call.arguments.requireString("query")
        // An empty (not null) import list means the time filter matched no source, so retrieval is
        // skipped; null means no import-date constraint applies.
        if (time != null && time.importedEntries?.isEmpty() == true) {
            return outOfImportRange(call, time)
        }
        // Entries selected by import date replace the handle narrowing whenever a time filter
        // produced them.
        val result = search(
            call, context, query,
            narrowed = time?.importedEntries ?: narrowed,
            maxHits = maxHits, directive = null, time = time,
        )
        // A search under a time filter reports its time axis too.
        return if (time != null) result.copy(metadata = JsonObject(result.metadata.plus("time" to time.metadata()))) else result
    }

    private fun outOfImportRange(call: ToolCallRequest, time: TimeScope): ObservationEnvelope {
        val facts = buildJsonObject {
            put("code", JsonPrimitive(OUT_OF_IMPORT_RANGE))
            put("time", time.metadata())
            put("note", JsonPrimitive("No source was imported in this range. Say so and offer to search all sources."))
        }
        // This is a NOT_FOUND observation whose code travels in metadata, together with the time
        // facts and a note for the model.
        return ObservationEnvelope(
            callId = call.callId, tool = call.tool, version = call.version,
            status = ObservationStatus.NOT_FOUND, metadata = facts,
        )
    }

    /** Priming evidence for a retrieval directive, answered through the same
     *  boundary as any model search. */
    override suspend fun seed(
        directive: RetrievalDirective,
        query: String,
        context: RunToolContext,
    ): ObservationEnvelope {
        // The seed call is synthetic and validated against the same schema
        // as a model call.
        val schema = descriptor().inputSchema
        // The query is cut to the schema maximum so the synthetic arguments validate. A
        // 600-character query keeps its first 500.
        val arguments = ToolArguments.of(
            schema,
            buildJsonObject { put("query", JsonPrimitive(query.take(MAX_QUERY_CHARS))) },
        )
        val call = ToolCallRequest(
            callId = SEED_CALL_ID, tool = ToolId("knowledge.search"), version = 1,
            arguments = arguments, null,
        )
        // An empty documentIds list yields null, meaning the whole manifest, not an empty scope.
        val narrowed = directive.documentIds.takeIf { it.isNotEmpty() }?.let { wanted ->
            context.manifest.entries.filter { it.documentId in wanted }
        }
        // Requested documents outside the run's sources never widen the scope.
        if (narrowed != null && narrowed.isEmpty()) {
            return ObservationEnvelope.error(call, "UNKNOWN_HANDLE", ObservationStatus.NOT_FOUND)
        }
        return search(call, context, query, narrowed, DEFAULT_MAX_HITS, directive)
    }

    /** Priming for the knowledge reasoner: a pack found elsewhere passes the
     *  same [observe] boundary, so labels, handles and run authority are
     *  allocated as for a model search. */
    override suspend fun admit(
        pack: EvidencePack,
        context: RunToolContext,
    ): ObservationEnvelope {
        val schema = descriptor().inputSchema
        val arguments = ToolArguments.of(
            schema,
            buildJsonObject { put("query", JsonPrimitive(pack.query.take(MAX_QUERY_CHARS))) },
        )
        val call = ToolCallRequest(
            callId = SEED_CALL_ID, tool = ToolId("knowledge.search"), version = 1,
            arguments = arguments, null,
        )
        val allowed = context.manifest.entries.associateBy { it.documentVersionId }
        // Admission always uses the whole manifest; a pack is never narrowed here.
        return observeGuarded(call, pack, allowed, DEFAULT_MAX_HITS, state())
    }

    /** Runs [observe] under the materialization guard for the allowed versions. */
    private suspend fun observeGuarded(
        call: ToolCallRequest,
        pack: EvidencePack,
        allowed: Map<DocumentVersionId, SourceManifestEntry>,
        maxHits: Int,
        state: KnowledgeRunState,
    ): ObservationEnvelope = try {
        // Every allowed version is guarded, not only those with hits. A change during observe
        // becomes an UNAVAILABLE observation instead of propagating.
        ports.guard.guarded(allowed.keys.toList(), listOf(MaterializationCapability.RAW_STRUCTURE)) {
            observe(call, pack, allowed, maxHits, state)
        }
    } catch (_: MaterializationChangedException) {
        ObservationEnvelope.error(call, "SOURCE_MATERIALIZATION_CHANGED", ObservationStatus.UNAVAILABLE)
    }

    private suspend fun search(
        call: ToolCallRequest,
        context: RunToolContext,
        query: String,
        narrowed: List<SourceManifestEntry>?,
        maxHits: Int,
        directive: RetrievalDirective?,
        time: TimeScope? = null,
    ): ObservationEnvelope {
        // The run state is read once, before the suspending retrieval, and that same snapshot is
        // handed to observe.
        val runState = state()
        // Only a Brain scope can be searched.
        val brainScope = (context.scope as? AgentKnowledgeScope.Brain)?.scope
            ?: return ObservationEnvelope.error(call, "NO_SOURCE_SCOPE", ObservationStatus.UNAVAILABLE)
        // Retrieval runs over the whole Brain scope, so narrowing is enforced only by this allowed
        // map and the filter in observe.
        val allowed = (narrowed ?: context.manifest.entries).associateBy { it.documentVersionId }
        val pack = try {
            ports.evidence.retrieve(
                EvidenceRequest(
                    scope = brainScope, question = query, directive = directive,
                    restrictTo = time?.importedEntries?.mapTo(HashSet()) { it.documentId },
                    preference = time?.preference,
                ),
            ) ?: return ObservationEnvelope.error(call, SOURCE_UNAVAILABLE, ObservationStatus.UNAVAILABLE)
        } catch (error: ChatException) {
            // ChatException maps to UNAVAILABLE and SearchException to ERROR. Locale.ROOT keeps
            // uppercasing independent of the default locale.
            return ObservationEnvelope.error(call, error.error.code.uppercase(Locale.ROOT), ObservationStatus.UNAVAILABLE)
        } catch (error: SearchException) {
            return ObservationEnvelope.error(call, error.error.code.uppercase(Locale.ROOT), ObservationStatus.ERROR)
        }
        return observeGuarded(call, pack, allowed, maxHits, runState)
    }

    private suspend fun observe(
        call: ToolCallRequest,
        pack: EvidencePack,
        allowed: Map<DocumentVersionId, SourceManifestEntry>,
        maxHits: Int,
        state: KnowledgeRunState,
    ): ObservationEnvelope {
        val handles = state.handles
        // Drop hits outside the run's sources, cap what the model sees, and
        // show the most query-relevant of them first. This only orders what
        // survived, so it can never widen the scope.
        val inScope = pack.sourcePassages.filter { it.source.documentVersionId in allowed }
        // Page and section land with each passage, plus a per-source overview.
        val hits = mostRelevantFirst(
            collectHits(inScope.take(maxHits), inScope.size, allowed, state), pack.query,
        ).let { if (ports.passageAddress) addressed(it, allowed, state) else it }
        // Contents entries among the passages are followed to the passages
        // they point to.
        val followed = if (ports.followContentsEntries) followed(hits, allowed, state) else hits
        // Summaries get the same allowed-version filter as passages.
        val summaries = pack.extractiveSummaries.filter { it.source.documentVersionId in allowed }
        val summaryBlocks = dated(summaries.map { summary ->
            ContentBlock(
                kind = "summary", handle = summaryHandle(summary, handles), text = summary.text,
            )
        }, summaries.map { it.source.documentVersionId })
        // Status looks at the direct hits, before contents entries are followed.
        val status = when {
            // Navigation-only hits count as OK only when retrieval itself reported OK.
            hits.passages.isNotEmpty() -> ObservationStatus.OK
            // Found-but-unreadable is the honest answer, not "no evidence".
            pack.retrievalStatus == RetrievalStatus.OK && hits.navigation.isNotEmpty() -> ObservationStatus.OK
            else -> ObservationStatus.NOT_FOUND
        }
        val authority = buildList {
            // Without run authority no ids are added, so openDocuments is empty and the metadata
            // carries no authority keys.
            val runAuthority = state.authority ?: return@buildList
            val plan = runAuthority.retrievalStatus(
                query = pack.query,
                intent = pack.intent.name,
                status = pack.retrievalStatus.name,
                hitsInScope = hits.inScope,
                shown = hits.shown,
                entries = allowed.values,
            )
            add("retrievalAuthorityId" to plan)
            val omitted = pack.extractionWarnings.any { it is EvidenceWarning.MatchesOmitted }
            val totalMatches = pack.summary.matchedDocuments
            // Completeness must be proven from the pack itself: every matched
            // unit was delivered, shown and navigable. Navigation-only items
            // carry no label and cannot be cited, so they do not close it.
            val fullyDelivered = totalMatches == pack.sourcePassages.size &&
                hits.inScope == pack.sourcePassages.size &&
                hits.shown == hits.inScope && hits.navigationOnly == 0
            // Exhaustive authority needs proof from the pack itself. With maxHits 8 and 10
            // in-scope passages, shown is 8 and inScope is 10, so no exhaustive id is issued even
            // when nothing was omitted.
            if (pack.intent == QueryIntent.EXHAUSTIVE_DOCUMENT_SEARCH && !omitted && fullyDelivered) {
                add("exhaustiveAuthorityId" to runAuthority.exhaustiveResult(
                    pack.query, totalMatches, allowed.values,
                ))
            }
        }
        // The lead is the first in-scope passage in retrieval order, not in the relevance reorder
        // applied to hits.
        val lead = inScope.firstOrNull()
        val supporting = lead?.searchKept?.filter { it in allowed } ?: emptyList()
        return ObservationEnvelope(
            callId = call.callId, tool = call.tool, version = call.version, status = status,
            metadata = JsonObject(
                buildJsonObject {
                    put("intent", pack.intent.name)
                    put("retrievalStatus", pack.retrievalStatus.name)
                    put("hits", hits.inScope)
                    put("shown", hits.shown)
                    // Passages dropped by the allowed filter. With 12 retrieved and 9 allowed,
                    // this is 3.
                    put("omittedOutOfScope", pack.sourcePassages.size - hits.inScope)
                    put("navigationOnly", hits.navigationOnly)
                    putJsonArray("resolvedSources") {
                        // Resolved documents outside the allowed versions, or without a handle,
                        // are left out.
                        pack.resolvedReferences.mapNotNull { it.document }.forEach { document ->
                            allowed.values.firstOrNull { it.documentId == document.documentId }
                                ?.let { handles.handleOf(it.documentVersionId) }
                                ?.let { add(JsonPrimitive(it)) }
                        }
                    }
                    putJsonArray("warnings") {
                        // A warning class without a simple name contributes an empty string.
                        getWarningNames(pack).forEach { add(JsonPrimitive(it)) }
                    }
                    // Only the addressed step fills sources, so this key appears only when
                    // passageAddress is set.
                    if (hits.sources.isNotEmpty()) put("sources", JsonArray(hits.sources))
                    put("summariesAreNavigationOnly", true)
                } + authority.associate { (key, item) -> key to JsonPrimitive(item.id) },
            ),
            content = followed.passages + hits.navigation + summaryBlocks,
            admittedLabels = followed.labels,
            runAuthorityIds = authority.map { it.second.id },
            warnings = getWarningNames(pack) + listOfNotNull(
                // Navigation-only hits had no readable passage.
                "MATERIALIZATION_FAILED".takeIf { hits.navigationOnly > 0 },
            ),
            keptDocuments = supporting,
            leadDocument = lead?.searchLead?.takeIf { it in allowed },
        )
    }

    /** Distinct class names of the pack's extraction warnings. */
    private fun getWarningNames(pack: EvidencePack): List<String> =
        pack.extractionWarnings.map { it::class.simpleName ?: "" }.distinct()

    /** A deterministic lexical-overlap reorder: which hits are shown stays
     *  retrieval's cap, only the order changes. The sort is stable, so equal
     *  overlaps keep retrieval's own ranking. Terms are stem-matched and
     *  question words carry no score. */
    private fun mostRelevantFirst(hits: Hits, query: String): Hits {
        val terms = terms(query)
        // Passages and labels are zipped by index, which holds because collectHits adds exactly
        // one label per passage.
        if (terms.isEmpty() || hits.passages.size < 2) return hits
        val ranked = hits.passages.zip(hits.labels).sortedByDescending { (passage, _) ->
            terms(passage.text).count { it in terms }
        }
        return Hits(
            inScope = hits.inScope,
            shown = hits.shown,
            labels = ranked.map { it.second },
            passages = ranked.map { it.first },
            navigation = hits.navigation,
            sources = hits.sources,
        )
    }

    /**
     * Words shorter than MIN_TERM_CHARS are dropped and the rest are cut to STEM_CHARS. For
     * example, "Quarterly budgets" gives {"quarte", "budget"}, so a passage containing "budget"
     * scores 1.
     */
    private fun terms(text: String): Set<String> =
        text.lowercase().split(NON_WORD)
            .filter { it.length >= MIN_TERM_CHARS && it !in QUESTION_WORDS }
            .map { it.take(STEM_CHARS) }.toHashSet()

    private suspend fun collectHits(
        shown: List<EvidenceItem>,
        inScope: Int,
        allowed: Map<DocumentVersionId, SourceManifestEntry>,
        state: KnowledgeRunState,
    ): Hits {
        // One read ahead of the loop: chunk id → chunk text.
        val chunkText = ports.chunks.getSearchChunks(shown.flatMap { it.contributingChunkIds }.distinct())
            .associate { it.chunk.id to it.chunk.text }
        val labels = mutableListOf<String>()
        val passages = mutableListOf<ContentBlock>()
        // The version of each passage, in passage order, for dating.
        val passageVersions = mutableListOf<DocumentVersionId>()
        val navigation = mutableListOf<ContentBlock>()
        for (item in shown) {
            // getValue throws for a missing key; this relies on every shown item having passed the
            // allowed filter in observe.
            val entry = allowed.getValue(item.source.documentVersionId)
            // Chunk ids are de-duplicated, and a chunk whose text was not returned contributes no
            // span.
            val spans = item.contributingChunkIds.distinct()
                .mapNotNull { chunkId ->
                    chunkText[chunkId]?.let { text ->
                        materializedSpans(
                            SpanSource.Chunk(chunkId, entry.documentVersionId, text), entry,
                        )
                    }
                }
                .flatten()
            // A hit without materialized spans is surfaced as a navigation
            // snippet with the source handle, never as a citable label.
            if (spans.isEmpty()) {
                navigation += ContentBlock(
                    kind = "navigation",
                    handle = state.handles.handleOf(entry.documentVersionId),
                    text = item.text,
                )
                continue
            }
            for (span in spans) {
                val label = state.evidence.admit(toEvidenceSpan(span, entry))
                // The ledger can return an existing label for a span seen earlier, so repeats are
                // skipped. passageVersions is appended only with a passage, which keeps it
                // index-aligned for dated.
                if (label in labels) continue
                labels += label
                passages += ContentBlock(
                    kind = "passage",
                    handle = state.handles.unitHandle(span.unitId, entry.documentVersionId),
                    text = span.exactText,
                    label = label,
                    spans = state.evidence.occurrences(label),
                )
                passageVersions += entry.documentVersionId
            }
        }
        // shown counts evidence items, not passages, since one item can yield several passages.
        return Hits(inScope, shown.size, labels, dated(passages, passageVersions), navigation)
    }

    /** Attaches each passage's version dating, or returns the passages
     *  unchanged when the ports carry no dater. */
    private suspend fun dated(
        passages: List<ContentBlock>,
        versions: List<DocumentVersionId>,
    ): List<ContentBlock> {
        val dater = ports.dater ?: return passages
        val byId = dater.of(versions.toSet())
        // Passages and versions are index-aligned; a version the dater does not know gets null
        // dating.
        return passages.mapIndexed { index, passage -> passage.copy(dating = byId[versions[index]]) }
    }

    /** Adds the source handle, page and parent section to each labelled
     *  passage, and an overview (name, paragraphs, pages) per source. */
    private suspend fun addressed(
        hits: Hits, allowed: Map<DocumentVersionId, SourceManifestEntry>, state: KnowledgeRunState,
    ): Hits {
        val handles = state.handles
        // Section context comes from the parent section of the hit's unit.
        // One batched read per level for all labelled hits; spans stay
        // index-aligned with the passages.
        val spans = hits.labels.map { state.evidence.span(it) }
        // There are two batched reads: the hit units, then their parents. Labels with no span are
        // skipped.
        val heldUnits = ports.units.getUnits(spans.mapNotNull { it?.unitId }.distinct()).associateBy { it.id }
        val sections = ports.units
            .getUnits(heldUnits.values.mapNotNull { it.parentUnitId }.distinct())
            .associateBy { it.id }
        // Spans are aligned with passages because labels and passages were built one for one. A
        // label with no span leaves its block unchanged.
        val marked = hits.passages.mapIndexed { index, block ->
            val hit = spans.getOrNull(index) ?: return@mapIndexed block
            val hitUnit = heldUnits[hit.unitId]
            // Only a SECTION parent supplies a heading; a parent of any other type gives none.
            val parent = hitUnit?.parentUnitId?.let(sections::get)
                ?.takeIf { it.unitType == UnitType.SECTION }
            block.copy(
                source = handles.handleOf(hit.versionId),
                page = hitUnit?.pageNumber,
                section = parent?.text?.trim()?.take(MAX_SECTION_CHARS)?.ifBlank { null },
            )
        }
        val versions = spans.mapNotNull { it?.versionId }.distinct()
        // A version outside the allowed map, or without a handle, gets no overview entry.
        val sources = versions.mapNotNull { version ->
            val entry = allowed[version] ?: return@mapNotNull null
            val handle = handles.handleOf(version) ?: return@mapNotNull null
            // The paragraph count is cached in the run state, so repeated searches do not recount.
            val paragraphs = state.paragraphs(version) { ports.units.countParagraphs(version) }
            buildJsonObject {
                put("handle", handle)
                // A missing document yields an empty name rather than dropping the overview.
                put("name", ports.documents.getDocument(entry.documentId)?.displayName ?: "")
                put("paragraphs", paragraphs)
                // The pages key is omitted when no report or page count exists.
                ports.reports.getReport(version)?.pageCount?.let { put("pages", it) }
            }
        }
        return Hits(hits.inScope, hits.shown, hits.labels, marked, hits.navigation, sources)
    }

    /** After each passage, appends the passages its contents entry points to,
     *  for at most [MAX_FOLLOWED_ENTRIES] entries. Labels already shown are
     *  not repeated. */
    private suspend fun followed(
        hits: Hits, allowed: Map<DocumentVersionId, SourceManifestEntry>, state: KnowledgeRunState,
    ): Hits {
        // Seeded with every label already shown, so a followed target that is also a direct hit is
        // never repeated.
        val consumed = hits.labels.toHashSet()
        val passages = ArrayList<ContentBlock>(hits.passages.size)
        val labels = ArrayList<String>(hits.labels.size)
        var followedEntries = 0
        hits.passages.forEach { hit ->
            passages.add(hit)
            hit.label?.let(labels::add)
            // Only an entry that actually added passages uses up the budget; an entry whose
            // targets were all duplicates does not count.
            if (followedEntries < MAX_FOLLOWED_ENTRIES) {
                val added = pointedTo(hit, allowed, state)
                    .filter { addition -> addition.label?.let(consumed::add) ?: false }
                if (added.isNotEmpty()) followedEntries++
                passages.addAll(added)
                labels.addAll(added.mapNotNull(ContentBlock::label))
            }
        }
        // Without any followed entry the hits are returned unchanged.
        return if (followedEntries == 0) hits
            else Hits(hits.inScope, hits.shown, labels, passages, hits.navigation, hits.sources)
    }

    /** The target passages one parent hit points to, and only those: the
     *  entry is re-checked against the admitted parent span and each
     *  destination is admitted explicitly. */
    private suspend fun pointedTo(
        block: ContentBlock,
        allowed: Map<DocumentVersionId, SourceManifestEntry>,
        state: KnowledgeRunState,
    ): List<ContentBlock> {
        val parentLabel = block.label ?: return emptyList()
        // A cheap length check runs before any ledger or unit lookup.
        if (ContentsEntryFollower.normalize(block.text).length !in ContentsEntryFollower.ENTRY_CHARS) {
            return emptyList()
        }
        // Only a label issued by this run's own ledger resolves to a span.
        val parent = state.evidence.span(parentLabel) ?: return emptyList()
        val parentEntry = allowed[parent.versionId] ?: return emptyList()
        // The followable document is cached per version, and it is null when the paragraph cap in
        // paragraphsOf is exceeded.
        val document = state.followable(parent.versionId) { paragraphsOf(parentEntry, state) }
            ?: return emptyList()
        val parentIndex = document.indexOf(parent.unitId) ?: return emptyList()
        // The passage text must equal the follower's key at that index, so a span covering only
        // part of an entry, or a different entry, is not followed.
        if (ContentsEntryFollower.normalize(block.text) != document.follower.key(parentIndex)) {
            return emptyList()
        }
        // Each destination is admitted as its whole unit, from 0 to the unit's text length.
        return document.follower.follow(parentIndex).map { index ->
            val unit = document.units[index]
            val label = state.evidence.admit(
                EvidenceSpan(
                    parentEntry.documentVersionId,
                    parentEntry.sourceRevisionId,
                    unit.id, 0, unit.text.length, unit.text, null,
                ),
            )
            ContentBlock(
                kind = "passage",
                handle = state.handles.unitHandle(unit.id, parentEntry.documentVersionId),
                text = unit.text,
                label = label,
                spans = state.evidence.occurrences(label),
                dating = block.dating,
                // Inserted passages carry the parent's source, and a page
                // only when a source is shown.
                source = block.source,
                page = if (block.source != null) unit.pageNumber else null,
                follows = parentLabel,
            )
        }
    }

    /** The readable paragraphs of one allowed version in order, or null when
     *  the version has too many paragraphs to follow. */
    private suspend fun paragraphsOf(
        entry: SourceManifestEntry,
        state: KnowledgeRunState,
    ): FollowableDocument? {
        val version = entry.documentVersionId
        // The cached paragraph count is checked before the bulk read.
        val total = state.paragraphs(version) { ports.units.countParagraphs(version) }
        // A version with more than 20,000 paragraphs is never bulk-read, and following is skipped
        // for it.
        if (total > 20_000) return null
        // Follower indexes refer to this filtered list, which holds only readable, non-blank
        // paragraphs sorted by position.
        val units = ports.units.getUnits(version)
            .filter { it.unitType == UnitType.PARAGRAPH && it.isReadable() && it.text.isNotBlank() }
            .sortedBy { it.sequence }
        return FollowableDocument(units)
    }

    /**
     * The handle comes from the first contributing unit; a summary with no unit has none.
     */
    private fun summaryHandle(summary: EvidenceItem, handles: RunHandles): String? =
        summary.contributingUnitIds.firstOrNull()?.let { handles.unitHandle(it) }

    private fun toEvidenceSpan(span: RawSpan, entry: SourceManifestEntry): EvidenceSpan = EvidenceSpan(
        entry.documentVersionId,
        entry.sourceRevisionId,
        span.unitId,
        span.charStart,
        span.charEnd,
        span.exactText,
        null,
    )

    /**
     * Any result other than Materialized yields no spans, which turns the hit into a navigation
     * snippet.
     */
    private suspend fun materializedSpans(source: SpanSource.Chunk, entry: SourceManifestEntry): List<RawSpan> =
        (ports.materializer.materialize(source, entry.sourceRevisionId) as? RawSpans.Materialized)?.spans
            ?: emptyList()

    /**
     * navigationOnly is derived from navigation, so the two cannot disagree.
     */
    private class Hits(
        val inScope: Int,
        val shown: Int,
        val labels: List<String>,
        val passages: List<ContentBlock>,
        val navigation: List<ContentBlock>,
        val sources: List<JsonObject> = emptyList(),
    ) { val navigationOnly: Int get() = navigation.size }

    private companion object {
        const val DEFAULT_MAX_HITS = 8

        /** At most this many contents entries are followed per answer. */
        const val MAX_FOLLOWED_ENTRIES = 3

        /** Cap on a passage's section heading. */
        const val MAX_SECTION_CHARS = 80
        /**
         * seed and admit share this call id.
         */
        const val SEED_CALL_ID = "seed"
        /**
         * This is both the schema's maximum query length and the cut applied to synthetic queries.
         */
        const val MAX_QUERY_CHARS = 500

        /** Stem-matching constants for the relevance order. */
        const val MIN_TERM_CHARS = 4
        const val STEM_CHARS = 6

        /** Error code when nothing was imported in the requested period. */
        const val OUT_OF_IMPORT_RANGE = "OUT_OF_IMPORT_RANGE"

        /**
         * Splits on runs of anything that is not a Unicode letter or digit.
         */
        val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
        val QUESTION_WORDS = QuestionWords.ALL

        /** The output bound declared in the descriptor. */
        const val OUTPUT_BOUND = 48 * 1024
    }
}
