/*
 * Builds fixed Ask screen states for review captures, each made by copying one shared base state,
 * or a variant of it, and changing a few fields. Run activity comes from activityAt: it turns the
 * scripted calls into timed start and completion events plus a drafting event, keeps those at or
 * before the requested moment, and folds them through ActivityReducer from a WORKING start. The
 * cited answer's later copies get new ids, content and presentation blocks for tables, charts,
 * comparisons and row groups. Object initializers run top to bottom, so a value that reads another
 * must stay below it, while const values are inlined and exempt.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.BrainNavItem
import com.dordatro.desktop.app.shell.WorkspaceNavItem
import com.dordatro.desktop.core.agent.prompt.HelpDocsSearchPrompt
import com.dordatro.desktop.core.chat.CapabilityKind
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.chat.ProgressTarget
import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.domain.chat.AnswerPresentation
import com.dordatro.desktop.core.domain.chat.BlockKind
import com.dordatro.desktop.core.domain.chat.ChartSpec
import com.dordatro.desktop.core.domain.chat.ChartType
import com.dordatro.desktop.core.domain.chat.ChatDayGroup
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ColumnType
import com.dordatro.desktop.core.domain.chat.ComparisonAxis
import com.dordatro.desktop.core.domain.chat.DecimalMark
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.chat.PresentationBlock
import com.dordatro.desktop.core.domain.chat.PresentationColumn
import com.dordatro.desktop.core.domain.chat.RowGroup
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.product.ChatTipsSource
import com.dordatro.desktop.core.search.assemble.CitationSource
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.features.ask.ActivityPhase
import com.dordatro.desktop.features.ask.ActivityReducer
import com.dordatro.desktop.features.ask.AiRouteSummary
import com.dordatro.desktop.features.ask.AnswerTimingUi
import com.dordatro.desktop.features.ask.AskAccountPlan
import com.dordatro.desktop.features.ask.AskExecutionState
import com.dordatro.desktop.features.ask.AskMessageItem
import com.dordatro.desktop.features.ask.AskProviderState
import com.dordatro.desktop.features.ask.AskUiError
import com.dordatro.desktop.features.ask.AskUiState
import com.dordatro.desktop.features.ask.RunActivity
import com.dordatro.desktop.features.ask.RunPromptTexts
import com.dordatro.desktop.features.ask.RunPromptUi
import com.dordatro.desktop.features.ask.ScopeBrainItem
import com.dordatro.desktop.features.ask.ThreadListItem
import com.dordatro.desktop.features.ask.ended
import com.dordatro.desktop.ui.components.AnswerTableLimits
import com.dordatro.desktop.ui.components.ContentState
import java.time.Instant

/**
 * Fixed Ask screen states for review captures: a tax question, a cited
 * answer with three sources, its activity, and variants of how answers are
 * laid out.
 */
internal object AskPreview {

    /**
     * Public sizes for the captures, in two separate sets: the general width and height, and a
     * taller height with a density factor for the typography states.
     */
    const val WIDTH = 1238
    const val HEIGHT = 759
    const val TYPOGRAPHY_HEIGHT = 960
    const val TYPOGRAPHY_DENSITY = 2

    /**
     * These brain ids are shared by the shell's navigation, the composer scope and every citation
     * built by cite.
     */
    private val tony = BrainId("brain-tony")
    private val allData = BrainId("brain-all")
    /**
     * The thread and turn ids tie the question, the answer, the folded activity and the Cancelled
     * and Failed states to the same run.
     */
    private val thread = ChatThreadId("chat-tax-week")
    private val turn = ChatTurnId("turn-1")
    /**
     * Every event time here is this instant plus a millisecond offset, so only the offsets differ
     * between states.
     */
    private val start = Instant.parse("2026-10-08T09:00:00Z")

    /**
     * This is used both as the first thread's title and as the user message, so the list and the
     * conversation match.
     */
    private const val QUESTION = "What did we add to the tax case this week?"

    // Fourteen lines of pasted text for the composer and the thread list.
    private val LONG_QUESTION =
        List(14) { "Line ${it + 1} of a long pasted question about the tax case, the notice and the reply draft." }
            .joinToString("\n")

    /**
     * The three targets appear in the scripted calls and in the citations, where cite also derives
     * a version id from each document id, such as "v-doc-notice".
     */
    private val notice = ProgressTarget(DocumentId("doc-notice"), "Assessment-notice.pdf")
    private val reply = ProgressTarget(DocumentId("doc-reply"), "Reply-draft-v3.docx")
    private val counsel = ProgressTarget(DocumentId("doc-counsel"), "Counsel-note.md")

    /** One scripted capability call, started at [at] and completed at [until]. */
    private data class DemoCall(
        val name: String,
        val kind: CapabilityKind,
        val target: ProgressTarget?,
        val at: Long,
        val until: Long,
    )

    /**
     * Seven calls in time order, where each call's until is earlier than the next call's at, so no
     * two calls overlap. Their list positions become ordinals 1 to 7.
     */
    private val calls = listOf(
        DemoCall("Inspect structure", CapabilityKind.INSPECT, notice, 900, 1500),
        DemoCall("Update plan", CapabilityKind.PLAN, null, 1700, 2200),
        DemoCall("Inspect structure", CapabilityKind.INSPECT, reply, 2400, 2950),
        DemoCall("Inspect structure", CapabilityKind.INSPECT, counsel, 3100, 3650),
        DemoCall("Read source", CapabilityKind.READ, notice, 3900, 4250),
        DemoCall("Read source", CapabilityKind.READ, reply, 4300, 4650),
        DemoCall("Read source", CapabilityKind.READ, counsel, 4700, 5000),
    )

    /**
     * Drafting starts 300 ms after the last read completes at 5000 and before END, so the drafting
     * phase lasts 1600 ms in the full run.
     */
    private const val DRAFTING_AT = 5300L

    /** When the help search starts, and the moment the help capture is frozen at. */
    private const val HELP_SEARCH_AT = 600L
    /**
     * The help capture is pinned 800 ms after its search starts at 600, and no completion is ever
     * reduced, so the search still shows as running.
     */
    private const val HELP_CARD_AT = 1400L

    /**
     * This is public and marks where the scripted run closes. done folds activity up to this
     * value, and the typography answer's timing uses the same 6900.
     */
    const val END = 6900L

    /** The run [elapsedMs] into its activity, still retrieving. */
    fun working(elapsedMs: Long) = base.copy(executionState = AskExecutionState.Retrieving, activity = activityAt(elapsedMs))

    /** The activity a run would have shown at [millis]. */
    fun activityAt(millis: Long): RunActivity {
        // Each call adds a start and a completion, and drafting adds one more, giving 15 events.
        // The filter is inclusive: for activityAt(2000), the events at 900, 1500 and 1700 remain,
        // and call two's completion at 2200 is dropped. Sorting keeps the fold in time order even
        // if the calls are edited out of sequence.
        val events =
            buildList {
                // The ordinal index + 1 pairs a call's start with its own completion. "Inspect
                // structure" appears three times, so the ordinal is what tells those calls apart.
                // listOfNotNull gives the plan call, which has no target, an empty list.
                calls.forEachIndexed { index, call ->
                    add(
                        call.at to
                            ChatExecutionEvent.CapabilityStarted(
                                call.name,
                                index + 1,
                                call.kind,
                                listOfNotNull(call.target),
                            ),
                    )
                    // Every completion carries the same one-entry result map, so calls differ only
                    // in name, kind, target and timing.
                    add(
                        call.until to
                            ChatExecutionEvent.CapabilityCompleted(call.name, index + 1, mapOf("ok" to 1)),
                    )
                }
                // Drafting is added after all calls, and the sort places it by its offset.
                add(DRAFTING_AT to ChatExecutionEvent.DraftingStarted)
            }.filter { it.first <= millis }.sortedBy { it.first }

        // The fold starts from a new WORKING activity for the shared turn and thread. It reduces
        // each event at start plus its offset, so the reducer sees timestamps in order.
        val folded =
            events.fold(RunActivity(turn, thread, start, phase = ActivityPhase.WORKING)) { state, (offset, event) ->
                ActivityReducer.reduce(state, event, start.plusMillis(offset))
            }
        // Before END the run stays WORKING, and endedAt is pinned to the capture moment so
        // elapsed times read as of millis. From END on, the run is closed as DONE at END, even
        // when millis is later.
        return if (millis >= END) {
            // At END or later the filter has kept all 15 events. The result is closed as DONE at
            // END itself, so a later millis adds no time.
            folded.ended(ActivityPhase.DONE, start.plusMillis(END))
        } else {
            // Pinning endedAt to millis makes a mid-run capture read as if taken at that moment.
            // For example, working(2000) shows call two started but not finished.
            folded.copy(endedAt = start.plusMillis(millis))
        }
    }

    /** A citation of [target] from the answer's message, marked `S[ordinal]`. */
    private fun cite(
        ordinal: Int,
        target: ProgressTarget,
        range: SourceRange,
    ) = MessageCitation(
        messageId = ChatMessageId("m2"),
        ordinal = ordinal,
        sourceLabel = "S$ordinal",
        brainId = tony,
        brainDisplayNameSnapshot = "Tony",
        source =
            CitationSource(
                documentId = target.documentId,
                documentVersionId = DocumentVersionId("v-${target.documentId.value}"),
                documentDisplayName = target.displayName,
                range = range,
            ),
    )

    /**
     * Navigation for the shell: two brains, each with document counts, and one workspace flagged
     * true. The first brain's first count, 4, equals base's scopeDocumentCount.
     */
    val shell =
        AppShellUiState(
            AppDestination.Ask,
            listOf(
                BrainNavItem(tony, "Tony", BrainDocumentCounts(4, 0)),
                BrainNavItem(allData, "ALL data", BrainDocumentCounts(47, 7)),
            ),
            "Personal",
            listOf(WorkspaceNavItem(WorkspaceId("ws-personal"), "Personal", true)),
        )

    /**
     * The first entry must stay the tax thread, because longQuestion replaces it using drop(1) and
     * helpDocsPrompt puts its own thread in front of all three.
     */
    val threads =
        listOf(
            ThreadListItem(thread, QUESTION, emptyList(), emptyList(), 0, null, ChatDayGroup.TODAY, null),
            ThreadListItem(
                ChatThreadId("c2"),
                "List about the income tax case",
                emptyList(),
                emptyList(),
                0,
                null,
                ChatDayGroup.TODAY,
                null,
            ),
            ThreadListItem(
                ChatThreadId("c3"),
                "Which files mention the March invoice?",
                emptyList(),
                emptyList(),
                0,
                null,
                ChatDayGroup.TODAY,
                null,
            ),
        )

    /**
     * The user turn, shared by every state. Only longQuestion changes its content, through copy.
     */
    private val question =
        AskMessageItem(
            id = ChatMessageId("m1"),
            turnId = turn,
            role = ChatRole.USER,
            content = QUESTION,
            citations = emptyList(),
        )

    /**
     * The [S1] to [S3] markers match the labels cite builds from ordinals 1 to 3. Each citation
     * points at one range: PDF page 2, paragraph 4 and paragraph 3. Copies made with new ids keep
     * these citations, and their message id stays "m2".
     */
    private val answer =
        AskMessageItem(
            id = ChatMessageId("m2"),
            turnId = turn,
            role = ChatRole.ASSISTANT,
            content =
                "Three documents came in this week: the assessment notice, the third draft of the " +
                    "reply, and counsel's note on it.[S1][S2][S3]\n\n" +
                    "The notice sets the reply deadline at **30 September** and asks for two years of " +
                    "bank statements.[S1] The draft answers the salary and capital-gains heads but still " +
                    "leaves house property open.[S2]\n\n" +
                    "Counsel recommends filing on time rather than asking for an extension.[S3]",
            citations =
                listOf(
                    cite(1, notice, SourceRange.PdfPages(2, 2)),
                    cite(2, reply, SourceRange.Paragraphs(4, 4)),
                    cite(3, counsel, SourceRange.Paragraphs(3, 3)),
                ),
        )

    /**
     * Shared starting state holding only the question, with no activity. Each variant copies it
     * and sets the fields that differ, so a change here reaches every state not overriding that
     * field.
     */
    private val base =
        AskUiState(
            threads = threads,
            selectedThreadId = thread,
            messages = listOf(question),
            messagesContent = ContentState.Loaded,
            availableBrains =
                listOf(
                    ScopeBrainItem(tony, "Tony", selected = true),
                    ScopeBrainItem(id = allData, name = "ALL data", selected = false),
                ),
            brainsContent = ContentState.Loaded,
            scopeDocumentCount = 4,
            providerState = AskProviderState.Ready,
            route = AiRouteSummary(true, null, "Qwen 4B"),
        )

    /**
     * The finished run: the answer follows the question, and the activity holds all 15 events,
     * closed as DONE at END.
     */
    val done =
        base.copy(
            messages = listOf(question, answer),
            activity = activityAt(END),
        )

    /** The help docs answering a product question, caught while the search is still running. */
    val helpDocsPrompt = run {
        // The help variant uses its own turn and thread ids, so its activity cannot mix with the
        // tax run's.
        val helpTurn = ChatTurnId("turn-help")
        // A fourth thread for the list. It is placed before the existing three below.
        val helpThread =
            ThreadListItem(ChatThreadId("c-help"), "Remove an old laptop", emptyList(), emptyList(), 0, null, ChatDayGroup.TODAY, null)
        // A positional constructor call. The arguments follow the same order as the named ones in
        // question: id, turn, role, content and citations.
        val helpQuestion =
            AskMessageItem(
                ChatMessageId("m-help"),
                helpTurn,
                ChatRole.USER,
                "How do I remove an old laptop from my account?",
                emptyList(),
            )

        // A new WORKING activity that starts at the same start instant, with no events yet.
        val begun = RunActivity(helpTurn, helpThread.id, start, phase = ActivityPhase.WORKING)
        // A single HELP capability is started at 600 ms with ordinal 1, and nothing completes it.
        // endedAt is then pinned at 1400, so elapsed times read 800 ms into the search.
        val searchingHelp =
            ActivityReducer.reduce(
                begun,
                ChatExecutionEvent.CapabilityStarted(
                    displayName = "Search help",
                    ordinal = 1,
                    kind = CapabilityKind.HELP,
                ),
                start.plusMillis(HELP_SEARCH_AT),
            ).copy(endedAt = start.plusMillis(HELP_CARD_AT))
        // The same prompt text is passed to RunPromptUi twice: once as it is, and once through
        // RunPromptTexts.PRODUCTION.of.
        val prompt = HelpDocsSearchPrompt.PROMPT

        // Selecting helpThread.id and leaving only helpQuestion makes the help run the open
        // conversation, while the tax threads stay in the list below it.
        base.copy(
            threads = listOf(helpThread) + threads,
            selectedThreadId = helpThread.id,
            messages = listOf(helpQuestion),
            executionState = AskExecutionState.Retrieving,
            activity = searchingHelp,
            route = AiRouteSummary(false, "OpenAI", "GPT-4o mini"),
            runPrompt = RunPromptUi("run-help:p1", prompt, RunPromptTexts.PRODUCTION.of(prompt)),
        )
    }

    /** [done] with the answer's sources open. */
    val sourcesOpen = done.copy(sourcesFor = answer.id)

    /**
     * activityAt(4400) keeps events up to the read of the reply draft, which starts at 4300 but
     * completes only at 4650. That call is left open when the run is ended as STOPPED at 4400,
     * matching Cancelled for the same turn.
     */
    val stopped =
        base.copy(
            executionState = AskExecutionState.Cancelled(turn),
            activity = activityAt(4_400).ended(ActivityPhase.STOPPED, start.plusMillis(4_400)),
        )

    /** The run limit reached, with the upgrade offer shown in the composer. */
    val limitUpgrade =
        base.copy(
            executionState =
                AskExecutionState.Failed(
                    error = AskUiError.AiRunLimitReached,
                    retryTurnId = turn,
                ),
            personalWorkspace = true,
            accountPlan = AskAccountPlan(true, null),
            activity = null,
        )

    /** The same composer once the trial's AI quota is used up. */
    val trialUsedUp =
        limitUpgrade.copy(
            executionState =
                AskExecutionState.Failed(
                    error = AskUiError.AiQuotaExhausted(null),
                    retryTurnId = turn,
                ),
        )

    /** A finished thread opened again, without its run activity. */
    val reopened = base.copy(messages = listOf(question, answer), activity = null)

    /**
     * The first list entry is rebuilt with the fourteen-line text, and the other two are kept
     * through drop(1). The question message gets the same text, so list and conversation show the
     * same long content.
     */
    val longQuestion =
        base.copy(
            threads =
                listOf(ThreadListItem(thread, LONG_QUESTION, emptyList(), emptyList(), 0, null, ChatDayGroup.TODAY, null)) +
                    threads.drop(1),
            messages = listOf(question.copy(content = LONG_QUESTION), answer),
            activity = null,
        )

    /**
     * Nine quarter rows. The Q3 2025 revenue is empty, so its note becomes "Not in the report",
     * while every other row reads "Audited". The "--:" separator marks the Revenue column as
     * right-aligned in Markdown table syntax. "$0.9M" needs no escape because a digit cannot start
     * a Kotlin template name.
     */
    private val tableAnswer =
        answer.copy(
            id = ChatMessageId("m3"),
            content =
                "Revenue grew in every quarter that the report states.[S1]\n\n" +
                    "| Quarter | Revenue | Note |\n" +
                    "|---|--:|---|\n" +
                    listOf(
                        "Q1 2024" to "$0.9M [S1]",
                        "Q2 2024" to "$1.0M [S1]",
                        "Q3 2024" to "$1.1M [S2]",
                        "Q4 2024" to "$1.3M [S2]",
                        "Q1 2025" to "$1.2M [S1]",
                        "Q2 2025" to "$1.5M [S2][S3]",
                        // No revenue figure: its note reads "Not in the report".
                        "Q3 2025" to "",
                        "Q4 2025" to "$1.9M [S3]",
                        "Q1 2026" to "$2.0M [S3]",
                    ).joinToString("\n") { (quarter, revenue) ->
                        "| $quarter | $revenue | ${if (revenue.isEmpty()) "Not in the report" else "Audited"} |"
                    },
        )

    /**
     * Shared by table and chartBars, and through chartBars by chartLine, comparison and groups,
     * since those states copy it.
     */
    private val tables = AnswerTableLimits(8, 260)

    /**
     * A copy of base with the table answer, no activity and the shared limits.
     */
    val table =
        base.copy(
            messages = listOf(question, tableAnswer),
            activity = null,
            answerTables = tables,
        )

    /**
     * The same table state with the citation numbers switched on; messages and limits are unchanged.
     */
    val tableNumbers = table.copy(showInlineCitations = true)

    /**
     * Eight quarter rows with revenue and order counts, where Q3 2025 leaves both numbers empty.
     * Here "\$M" must be escaped, because "$M" would be read as a Kotlin template.
     */
    private val revenueTable =
        "Revenue by quarter, from the annual report.[S1]\n\n" +
            "| Quarter | Revenue (\$M) | Orders |\n" +
            "|---|--:|--:|\n" +
            "| Q1 2024 | 0.9 [S1] | 1840 |\n" +
            "| Q2 2024 | 1.0 [S1] | 1955 |\n" +
            "| Q3 2024 | 1.1 [S2] | 2102 |\n" +
            "| Q4 2024 | 1.3 [S2] | 2410 |\n" +
            "| Q1 2025 | 1.2 [S1] | 2230 |\n" +
            "| Q2 2025 | 1.5 [S2] | 2690 |\n" +
            "| Q3 2025 |  |  |\n" +
            "| Q4 2025 | 1.9 [S3] | 3120 |"

    /**
     * Only columns 0 and 1 get types: a period, and a number using a dot as its decimal mark. The
     * Orders column, at index 2, has none.
     */
    private val revenueColumns =
        listOf(
            PresentationColumn(0, ColumnType.PERIOD),
            PresentationColumn(1, ColumnType.NUMBER, DecimalMark.DOT),
        )

    /** The answer re-issued as [id] with [content] laid out by a single [block]. */
    private fun labelled(
        id: String,
        content: String,
        block: PresentationBlock,
    ) = answer.copy(
        id = ChatMessageId(id),
        content = content,
        presentation = AnswerPresentation(blocks = listOf(block)),
    )

    /**
     * The chart spec's 0 and listOf(1) are the same indices as the PERIOD and NUMBER columns in
     * revenueColumns, so the Orders column is not named in it.
     */
    val chartBars =
        base.copy(
            messages =
                listOf(
                    question,
                    labelled(
                        "m4",
                        revenueTable,
                        PresentationBlock(
                            0,
                            BlockKind.CHART,
                            revenueColumns,
                            chart = ChartSpec(ChartType.BAR, 0, listOf(1)),
                        ),
                    ),
                ),
            activity = null,
            answerTables = tables,
        )

    /**
     * This matches chartBars except for the id and the LINE chart type. It copies chartBars, so
     * activity and the table limits carry over.
     */
    val chartLine =
        chartBars.copy(
            messages =
                listOf(
                    question,
                    labelled(
                        "m5",
                        revenueTable,
                        PresentationBlock(
                            0,
                            BlockKind.CHART,
                            revenueColumns,
                            chart = ChartSpec(ChartType.LINE, 0, listOf(1)),
                        ),
                    ),
                ),
        )

    /**
     * Three proposals as columns, with points as rows. Kestrel's on-site support cell is empty.
     * The block gives no column types, only entitiesAre = COLUMNS.
     */
    val comparison =
        chartBars.copy(
            messages =
                listOf(
                    question,
                    labelled(
                        "m6",
                        "The three proposals compared.[S1]\n\n" +
                            "| Point | RoboPick Inc. | Atlas Automation | Kestrel Systems |\n" +
                            "|---|---|---|---|\n" +
                            "| Price | \$420,000 [S1] | \$385,000 [S1] | \$460,000 [S1] |\n" +
                            "| Delivery | 12 weeks | 16 weeks | 10 weeks |\n" +
                            "| Warranty | 3 years | 2 years | 5 years |\n" +
                            "| On-site support | 24/7 | Business hours |  |",
                        PresentationBlock(0, BlockKind.COMPARISON, entitiesAre = ComparisonAxis.COLUMNS),
                    ),
                ),
        )

    /**
     * Counting data rows from zero, the pairs set Salaries and Training (rows 1 and 2) against
     * Staff (row 0), and the two rent rows (4 and 5) against Premises (row 3).
     */
    val groups =
        chartBars.copy(
            messages =
                listOf(
                    question,
                    labelled(
                        "m7",
                        "Operating costs for 2025.[S1]\n\n" +
                            "| Item | Cost |\n" +
                            "|---|--:|\n" +
                            "| Staff | \$1.50M [S1] |\n" +
                            "| Salaries | \$1.40M [S1] |\n" +
                            "| Training | \$0.06M [S1] |\n" +
                            "| Premises | \$0.53M [S1] |\n" +
                            "| Warehouse rent | \$0.36M [S1] |\n" +
                            "| Office rent | \$0.12M [S1] |",
                        PresentationBlock(
                            0,
                            BlockKind.METRIC_GROUPS,
                            groups =
                                listOf(
                                    RowGroup(1, 0),
                                    RowGroup(2, 0),
                                    RowGroup(4, 3),
                                    RowGroup(5, 3),
                                ),
                        ),
                    ),
                ),
        )

    private val typographyAnswer =
        answer.copy(
            id = ChatMessageId("m8"),
            content =
                "## Conclusion of Sample Rice Mills vs Income-Tax\n\n" +
                    "The Tribunal **partly allowed** the appeal and held that the assessing officer could not " +
                    "treat the whole difference as *unexplained* income.[S1] The addition of **Rs. 4,20,184** " +
                    "was reduced to \u20b9 1,11,711, because the stock register agreed with the bank statements " +
                    "for nine of the twelve months.[S2]\n\n" +
                    "- **Trading addition:** Rs. 4,20,184 reduced to Rs. 1,11,711.[S1]\n" +
                    "- **Freight disallowed:** Rs. 2,08,960 deleted in full.[S2]\n" +
                    "- **Interest:** Rs. 71,117 to be worked out again by the officer.[S3]\n\n" +
                    "### What stays open\n\n" +
                    "1. The officer must give effect to the order within three months.\n" +
                    "2. The penalty notice for Rs. 1,11,111 is kept pending until then.[S3]\n\n" +
                    "Counsel reads the order as *settled on the trading addition* and advises against a " +
                    "further appeal.",
            hidden = HiddenPreview.details,
            timing = AnswerTimingUi(6900L, 4L),
        )

    /**
     * This copies done rather than base, so it keeps the full run's closed activity alongside the
     * typography answer.
     */
    val typography =
        done.copy(
            messages = listOf(question, typographyAnswer),
            showInlineCitations = true,
        )

    /**
     * The same state with the sources opened for the typography answer's id, "m8".
     */
    val typographySources = typography.copy(sourcesFor = typographyAnswer.id)

    /**
     * Uses heading levels 1 to 4 and keeps hidden and timing from typographyAnswer, changing only
     * the id and content.
     */
    private val longAnswer =
        typographyAnswer.copy(
            id = ChatMessageId("m9"),
            content =
                "# Sample Rice Mills vs Income-Tax\n\n" +
                    "## Overview\n\n" +
                    "The appeal concerned an addition of **Rs. 4,20,184** for the assessment year 1987-88, " +
                    "which the first appellate authority had upheld in full.[S1]\n\n" +
                    "## Facts of the Case\n\n" +
                    "The assessee recorded paddy sales of 2,509.65 quintals to a single buyer. The buyer denied " +
                    "the purchases and the sales tax forms produced in support were found to be bogus.[S1]\n\n" +
                    "The assessing officer treated the receipts as income from undisclosed sources.[S2]\n\n" +
                    "### Evidence on record\n\n" +
                    "- The stock register for twelve months.[S1]\n" +
                    "- Bank statements showing deposits of Rs. 1,11,711.[S2]\n" +
                    "- A statement from the buyer, taken without cross-examination.[S3]\n\n" +
                    "#### What the register shows\n\n" +
                    "The register agreed with the bank statements in nine of the twelve months.[S1]\n\n" +
                    "## CIT(A)'s Decision\n\n" +
                    "The Commissioner held that the burden of proof had not been met and confirmed the " +
                    "addition.[S2] The request to cross-examine the buyer was refused as it had been made " +
                    "late.[S2]\n\n" +
                    "## Tribunal's Reasoning\n\n" +
                    "The Tribunal noted that the books had never been rejected.[S3] Once the stock was " +
                    "accepted, the sale of that stock could not be treated as a fiction.[S3]\n\n" +
                    "## Final Conclusion\n\n" +
                    "The assessee's appeal was *allowed* and the addition of Rs. 4,20,184 was deleted. The " +
                    "Revenue's appeal was allowed for statistical purposes only.[S3]",
        )

    /**
     * Built from base, so it has no activity, unlike the typography states that copy done.
     */
    val longChat =
        base.copy(
            messages = listOf(question, longAnswer),
            activity = null,
            showInlineCitations = true,
        )

    /** An answer whose bold labels sit on lines of their own or run straight into the next. */
    val boldLines =
        base.copy(
            messages =
                listOf(
                    question,
                    typographyAnswer.copy(
                        id = ChatMessageId("m12"),
                        content =
                            "## Comparison of Two Cases\n\n" +
                                "**Case 1: Sample Mills vs Union (10 March 2004)**\n\n" +
                                "**Type and Issues:** A writ petition on the validity of a section.[S1]\n\n" +
                                "**Decision:** The petition was allowed.[S2]\n\n" +
                                "**Case 2: Sample Traders vs Commissioner**\n" +
                                "**Type and Issues:** An appeal on an addition of Rs. 4,20,184.[S3]\n\n" +
                                "**Decision:** The addition was deleted.[S3]",
                    ),
                ),
            activity = null,
            showInlineCitations = true,
        )

    /**
     * Five lines joined with "\n", giving the composer four line breaks to lay out.
     */
    private const val TYPED_LINES = 5

    /** [longChat] with a multi-line question being typed into the composer. */
    val longChatTyping =
        longChat.copy(
            composerText = List(TYPED_LINES) { "Line ${it + 1} of a longer question." }.joinToString("\n"),
        )

    /**
     * With no thread selected and no messages, the start tips are filled by passing the bundled
     * tips and a fixed seed of 7 to pick. The thread list from base is still shown.
     */
    val empty =
        base.copy(
            selectedThreadId = null,
            messages = emptyList(),
            messagesContent = ContentState.Empty,
            startTips = ChatTipsSource.pick(ChatTipsSource.loadBundled(), seed = 7L).map { it.text },
        )
}
