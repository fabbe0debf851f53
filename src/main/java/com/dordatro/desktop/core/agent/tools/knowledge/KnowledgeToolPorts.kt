package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolAvailability
import com.dordatro.desktop.core.chat.EvidenceService
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.SearchReadRepository
import com.dordatro.desktop.core.data.knowledge.ExtractionReportRepository
import com.dordatro.desktop.core.data.knowledge.LocatorRepository
import com.dordatro.desktop.core.data.knowledge.SummaryRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.knowledge.revision.MaterializationGuard
import com.dordatro.desktop.core.search.unit.RawSpanMaterializer
import com.dordatro.desktop.core.search.unit.RevisionPinnedReader
import com.dordatro.desktop.core.search.unit.UnitSearchService
import com.dordatro.desktop.core.search.unit.VersionLookup

/**
 * The persistence and evidence services the knowledge tools act through —
 * the [documents] registry, the [versions] lookup, the [units], raw
 * [chunks], the [reader], the [materializer], the [unitSearch] service,
 * the [guard] and the [evidence] service — together with the switches
 * that turn optional tool behaviour on.
 */
class KnowledgeToolPorts(
    val documents: DocumentRepository,
    val versions: VersionLookup,
    val units: UnitRepository,
    /** Container locators for paragraph mapping. */
    val locators: LocatorRepository,
    /** Extraction reports. */
    val reports: ExtractionReportRepository,
    /** Generated summaries. */
    val summaries: SummaryRepository,
    val reader: RevisionPinnedReader,
    val materializer: RawSpanMaterializer,
    val unitSearch: UnitSearchService,
    val guard: MaterializationGuard,
    val evidence: EvidenceService,
    val chunks: SearchReadRepository,
    /** The passage dater, or `null`. */
    val dater: PassageDater? = null,
    /** The timeline questions, or `null`. */
    val time: TimeQuestions? = null,
    /**
     * Whether a buffer-less `knowledge_read` may be served by resolving its
     * passage through the content store.
     */
    val resolvePassageSource: Boolean = false,
    /** Whether referenced rows carry a `page:N:pM` line address. */
    val passageAddress: Boolean = false,
    /** Whether rows carry short `c`-names for their cursors. */
    val shortCursor: Boolean = false,
    val readDatingOnce: Boolean = false,
    /**
     * Whether `knowledge_contents` accepts a followed entry and returns
     * its opened member listing.
     */
    val followContentsEntries: Boolean = false,
)

internal const val NO_SOURCE_SCOPE = "NO_SOURCE_SCOPE"
internal const val SOURCE_REVISION_CHANGED = "SOURCE_REVISION_CHANGED"
internal const val SOURCE_MATERIALIZATION_CHANGED = "SOURCE_MATERIALIZATION_CHANGED"
internal const val HEADING_NOT_FOUND = "HEADING_NOT_FOUND"
internal const val CURSOR_UNKNOWN = "CURSOR_UNKNOWN"
internal const val UNKNOWN_HANDLE = "UNKNOWN_HANDLE"
internal const val SOURCE_UNAVAILABLE = "SOURCE_UNAVAILABLE"

/**
 * Every knowledge tool checks availability here, so all of them switch on or off together; without
 * a knowledge scope the reason is NO_SOURCE_SCOPE.
 */
internal fun knowledgeAvailability(context: RunToolContext): ToolAvailability =
    if (context.hasKnowledgeScope) {
        ToolAvailability.Available
    } else {
        ToolAvailability.Unavailable(NO_SOURCE_SCOPE)
    }
