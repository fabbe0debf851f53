/*
 * Builds fixed UI states for preview captures of the Brains screens: an app shell, a four-brain
 * directory, a 240-brain directory, one brain with its files, chats and pinned threads, and a
 * 5132-entry document list. Every timestamp comes from the single instant AT through ago, so
 * relative ages come out the same on each run. Brain ids are shared between the shell, the
 * directory and lastQuestions so their entries line up. All values are built once, when the object
 * initialises, and the large document list is generated in one pass at that point.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.BrainNavItem
import com.dordatro.desktop.app.shell.WorkspaceNavItem
import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.features.brains.BrainChatItem
import com.dordatro.desktop.features.brains.BrainListItem
import com.dordatro.desktop.features.brains.BrainSortOrder
import com.dordatro.desktop.features.brains.BrainUiState
import com.dordatro.desktop.features.documents.DocumentItemStatus
import com.dordatro.desktop.features.documents.DocumentListItem
import com.dordatro.desktop.features.documents.DocumentsUiState
import com.dordatro.desktop.ui.components.ContentState
import java.time.Duration
import java.time.Instant

/**
 * Preview fixtures for the Brains directory, a single-brain knowledge base
 * and a large document list.
 */
internal object BrainsPreview {
    const val WIDTH = 1238
    const val HEIGHT = 824
    const val PAGE_HEIGHT = 810

    /**
     * Fixed reference instant; deriving every time from it keeps ages stable between captures.
     */
    val AT: Instant = Instant.parse("2026-09-24T09:00:00Z")

    /**
     * Subtracts from AT, so ago(Duration.ofHours(2)) gives 07:00 UTC on the same day.
     */
    private fun ago(duration: Duration): Instant = AT.minus(duration)

    private val vasBrainId = BrainId("brain-vas")
    private val allDataBrainId = BrainId("brain-all-data")
    private val ggBrainId = BrainId("brain-gg")
    private val toBrainId = BrainId("brain-to")

    /**
     * The pinned entries repeat the ids, names and counts of the two pinned brains in directory,
     * so the sidebar and the directory agree.
     */
    val shell: AppShellUiState = AppShellUiState(
        destination = AppDestination.Brains,
        pinnedBrains = listOf(
            BrainNavItem(vasBrainId, "Vas", BrainDocumentCounts(1, 0)),
            BrainNavItem(allDataBrainId, "ALL data", BrainDocumentCounts(47, 7)),
        ),
        activeWorkspaceName = "Personal",
        workspaces = listOf(
            WorkspaceNavItem(WorkspaceId("ws-personal"), name = "Personal", active = true),
        ),
    )

    /**
     * The positional 51 and 7 equal the sums of the four brains' counts, 1 + 47 + 3 + 0 = 51 and 0
     * + 7 + 0 + 0 = 7, so changing any holdings here means updating them too.
     */
    val directory: BrainUiState = BrainUiState(
        brains = listOf(
            BrainListItem(vasBrainId, "Vas", isPinned = true, holdings = BrainDocumentCounts(1, 0), lastOpenedAt = ago(Duration.ofHours(2))),
            BrainListItem(allDataBrainId, "ALL data", isPinned = true, holdings = BrainDocumentCounts(47, 7), lastOpenedAt = ago(Duration.ofHours(2))),
            BrainListItem(ggBrainId, "GG", isPinned = false, holdings = BrainDocumentCounts(3, 0), lastOpenedAt = ago(Duration.ofHours(3))),
            BrainListItem(toBrainId, "To", isPinned = false, holdings = BrainDocumentCounts(0, 0), lastOpenedAt = ago(Duration.ofHours(2))),
        ),
        BrainSortOrder.LAST_OPENED,
        51,
        7,
        null,
        false,
        null,
        ContentState.Loaded,
    )

    /**
     * The directory at scale: SCALE_BRAINS brains with made-up counts; the totals are the sums of
     * their counts.
     */
    private const val SCALE_BRAINS = 240
    /**
     * Index i gets counts i % 40 and i % 3 and was opened i hours before AT, and only indices 0
     * and 1 are pinned; index 0 is the most recent and index 239 was opened 239 hours earlier.
     */
    private val scaleBrains: List<BrainListItem> = List(SCALE_BRAINS) { index ->
        BrainListItem(
            BrainId("brain-scale-$index"),
            "Matter ${index + 1}",
            isPinned = index < 2,
            holdings = BrainDocumentCounts(index % 40, index % 3),
            lastOpenedAt = ago(Duration.ofHours(index.toLong())),
        )
    }
    /**
     * Totals are summed from scaleBrains, with a null holdings counted as zero, so they stay
     * consistent if SCALE_BRAINS or the count pattern changes.
     */
    val scale: BrainUiState = BrainUiState(
        brains = scaleBrains,
        documentTotal = scaleBrains.sumOf { it.holdings?.total ?: 0 },
        unreadableTotal = scaleBrains.sumOf { it.holdings?.unreadable ?: 0 },
        content = ContentState.Loaded,
    )

    /**
     * Keyed by directory brain ids; the brain named To has no entry here.
     */
    val lastQuestions: Map<BrainId, String> = mapOf(
        vasBrainId to "What are the key terms in the RVC agreement?",
        allDataBrainId to "Which files mention the March invoice?",
        ggBrainId to "Summarise these documents",
    )

    private val tonyBrainId = BrainId("brain-arjun")

    /**
     * The holdings of 4 match the four files listed in tonyFiles.
     */
    val tonyBrains: List<BrainListItem> = listOf(
        BrainListItem(tonyBrainId, "Arjun", isPinned = true, holdings = BrainDocumentCounts(4, 0), lastOpenedAt = ago(Duration.ofMinutes(5))),
    )

    val tonyFiles: DocumentsUiState = DocumentsUiState(
        listOf(
            DocumentListItem(DocumentId("t1"), "Notice u/s 143(2).pdf", "PDF", 164_000, DocumentItemStatus.Ready, null, null, ago(Duration.ofMinutes(12))),
            DocumentListItem(DocumentId("t2"), "Reply draft — salary and capital gains.docx", "DOCX", 92_000, DocumentItemStatus.Ready, null, null, ago(Duration.ofHours(3))),
            DocumentListItem(DocumentId("t3"), "Counsel note — extension.pdf", "PDF", 48_000, DocumentItemStatus.Ready, null, null, ago(Duration.ofDays(8))),
            DocumentListItem(DocumentId("t4"), "Municipal tax receipts 2023–24.pdf", "PDF", 310_000, DocumentItemStatus.Ready, null, null, ago(Duration.ofDays(15))),
        ),
        ContentState.Loaded,
    )

    /**
     * Ages run from one hour to fifteen days, newest first.
     */
    val tonyChats: List<BrainChatItem> = listOf(
        BrainChatItem(ChatThreadId("c1"), "What did we add to the tax case this week?", "Three documents arrived; reply deadline is 30 September, two years of statements required…", ago(Duration.ofHours(1))),
        BrainChatItem(ChatThreadId("c2"), "List about the income tax case", "Assessment under 143(2), reply draft complete for salary and capital gains…", ago(Duration.ofHours(26))),
        BrainChatItem(ChatThreadId("c3"), "What is still open on house property?", "The head is marked open pending municipal tax receipts…", ago(Duration.ofDays(8))),
        BrainChatItem(ChatThreadId("c4"), "Should we seek an extension?", "Counsel advises filing under 143(2) rather than requesting more time…", ago(Duration.ofDays(15))),
    )

    /**
     * Three of the four chats are pinned; c4 is left out.
     */
    val tonyPinned: Set<ChatThreadId> = setOf(ChatThreadId("c1"), ChatThreadId("c2"), ChatThreadId("c3"))

    /**
     * Filler index i fails when i % 54 == 0, which gives 95 failed fillers (indices 0 to 5076)
     * plus the one named failure, 96 in all.
     */
    private const val FAILURE_EVERY = 54
    private const val FILLER_BASE_BYTES = 48000
    /**
     * Filler size is 48000 + 37 × index bytes, so it runs from 48000 for index 0 to 237514 for
     * index 5122.
     */
    private const val FILLER_STEP_BYTES = 37

    private val FILLER_SUBJECTS = listOf("supply", "licensing", "services", "maintenance", "distribution", "consultancy", "hosting", "support")
    private val named = listOf(
        Triple("Master Services Agreement.pdf", "PDF", 2_516_582L),
        Triple("Notice of renewal 2025.pdf", "PDF", 184_320L),
        Triple("Amendment No. 2.docx", "DOCX", 90_112L),
        Triple("Vendor terms — Q3 review.xlsx", "XLSX", 419_840L),
        Triple("NDA — Meridian Partners.pdf", "PDF", 122_880L),
        Triple("Statement of Work 14.docx", "DOCX", 65_536L),
        Triple("Renewal schedule.md", "MD", 8_192L),
        Triple("Framework agreement 2019.pdf", "PDF", 3_250_585L),
    )

    /**
     * Eight named documents come first, then one failed scan, then the generated filler, in that
     * order.
     */
    private val documents: List<DocumentListItem> = buildList {
        named.forEachIndexed { index, (name, format, size) ->
            add(
                DocumentListItem(
                    id = DocumentId("doc-n-$index"),
                    displayName = name,
                    typeLabel = format,
                    fileSizeBytes = size,
                    status = DocumentItemStatus.Ready,
                ),
            )
        }

        add(
            DocumentListItem(
                id = DocumentId("doc-failed-1"),
                displayName = "Scanned addendum.pdf",
                typeLabel = "PDF",
                fileSizeBytes = 14_680_064,
                status = DocumentItemStatus.Failed("ExtractionNoText"),
            ),
        )

        // Pad the list with generated filler documents up to 5132 entries in total.
        val remaining = 5132 - size
        // Here size is the number of items already added, 9, so 5123 fillers are generated with
        // indices 0 to 5122, and their doc-index ids cannot clash with the doc-n- or doc-failed-
        // ids.
        repeat(remaining) { index ->
            val failed = (index % FAILURE_EVERY) == 0
            // Subjects cycle through the eight entries by index % 8, so index 0 is named
            // "Agreement 1 — supply.pdf" and index 9 is "Agreement 10 — licensing.pdf".
            add(
                DocumentListItem(
                    id = DocumentId("doc-$index"),
                    displayName = "Agreement ${index + 1} — ${FILLER_SUBJECTS[index % FILLER_SUBJECTS.size]}.pdf",
                    typeLabel = "PDF",
                    fileSizeBytes = (FILLER_BASE_BYTES + (index * FILLER_STEP_BYTES)).toLong(),
                    status = if (failed) DocumentItemStatus.Failed("ExtractionNoText") else DocumentItemStatus.Ready,
                ),
            )
        }
    }

    /**
     * Exposes the generated list as loaded content.
     */
    val files: DocumentsUiState = DocumentsUiState(documents = documents, ContentState.Loaded)
}
