/*
 * Holds fixed preview data for the Home dashboard: the shell state, a loaded HomeUiState, the last
 * question per brain, job cards, and a smaller single-brain state with its own window size. Every
 * timestamp is derived from the fixed instant AT through ago, so relative times read the same on
 * every run. The shell, the cards, the attention list and the question map share the same BrainId
 * values, so entries for one brain line up across them. The totals in home and small are written
 * by hand to match chosen cards, so changing a card's counts means updating those totals too.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.BrainNavItem
import com.dordatro.desktop.app.shell.WorkspaceNavItem
import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.features.home.HomeAttention
import com.dordatro.desktop.features.home.HomeBrainCard
import com.dordatro.desktop.features.home.HomeUiState
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.JobCardModel
import java.time.Duration
import java.time.Instant

/**
 * Fixtures for the Home dashboard previews.
 */
object HomePreview {

    /** Fixed clock; the preview's times are measured back from it. */
    val AT: Instant = Instant.parse("2026-09-23T18:00:00Z")

    /**
     * This subtracts from AT, so ago(Duration.ofHours(30)) gives 2026-09-22T12:00:00Z.
     */
    private fun ago(duration: Duration): Instant = AT.minus(duration)

    /**
     * Each id is reused across the shell, cards, attention entries and question map; this id also
     * backs the renamed card in small.
     */
    private val vas = BrainId("brain-vas")
    private val allData = BrainId("brain-all-data")
    private val gg = BrainId("brain-gg")
    private val to = BrainId("brain-to")
    private val tax = BrainId("brain-tax")
    private val clients = BrainId("brain-clients")

    /**
     * The sidebar holds only the two brains marked pinned in the home cards below.
     */
    val shell = AppShellUiState(
        destination = AppDestination.Home,
        pinnedBrains = listOf(
            BrainNavItem(vas, "Vas", BrainDocumentCounts(1, 0)),
            BrainNavItem(allData, "ALL data", BrainDocumentCounts(47, 7)),
        ),
        workspaces = listOf(WorkspaceNavItem(WorkspaceId("ws-personal"), "Personal", active = true)),
        activeWorkspaceName = "Personal",
    )

    /**
     * The totals cover Vas, ALL data, GG and To: 1 + 47 + 3 + 0 = 51 documents across 4 brains.
     * unreadableTotal matches the single attention entry for ALL data, which has count 7.
     */
    val home = HomeUiState(
        workspaceName = "Personal",
        continueWorking = listOf(
            HomeBrainCard(vas, "Vas", isPinned = true, BrainDocumentCounts(1, 0), lastOpenedAt = ago(Duration.ofHours(2))),
            HomeBrainCard(
                allData,
                "ALL data",
                isPinned = true,
                BrainDocumentCounts(47, 7),
                lastOpenedAt = ago(Duration.ofHours(2)),
            ),
            HomeBrainCard(gg, "GG", holdings = BrainDocumentCounts(3, 0), lastOpenedAt = ago(Duration.ofHours(3))),
            HomeBrainCard(to, "To", holdings = BrainDocumentCounts(0, 0), lastOpenedAt = ago(Duration.ofHours(2))),
            HomeBrainCard(tax, "Tax 2025", holdings = BrainDocumentCounts(63, 0), lastOpenedAt = ago(Duration.ofHours(30))),
            HomeBrainCard(
                clients,
                "Client contracts and renewals",
                holdings = BrainDocumentCounts(12, 0),
                lastOpenedAt = ago(Duration.ofHours(52)),
            ),
        ),
        brainTotal = 4,
        documentTotal = 51,
        unreadableTotal = 7,
        needsAttention = listOf(
            HomeAttention(allData, "ALL data", unreadable = 7),
        ),
        content = ContentState.Loaded,
    )

    /**
     * Only Vas, ALL data and GG have entries, so lookups for To, Tax 2025 or the clients brain
     * return null.
     */
    val lastQuestions: Map<BrainId, String> = mapOf(
        vas to "What are the key terms in the RVC agreement?",
        allData to "Which files mention the March invoice?",
        gg to "Summarise these documents",
    )

    /**
     * Each card gets an empty click lambda, so activating a job in the preview does nothing.
     */
    val jobs = listOf(
        JobCardModel("Brief me on this Brain", "A one-page brief of what is here.") {},
        JobCardModel("Compare two documents", "What differs, and what only one of them says.") {},
        JobCardModel("Pull dates, amounts and obligations", "A table with the source for every row.") {},
    )

    /**
     * Size of the full-size Home preview, paired with the small-window size below.
     */
    const val WIDTH = 1238
    const val HEIGHT = 824

    // Size for the small-window preview.
    const val SMALL_WIDTH = 960
    const val SMALL_HEIGHT = 660

    /**
     * The single pinned card holds 3 readable documents, which matches brainTotal 1 and
     * documentTotal 3. unreadableTotal and needsAttention are omitted here, so they keep whatever
     * defaults HomeUiState gives them. The card was last opened 20 minutes before AT, at 17:40Z.
     */
    val small = HomeUiState(
        workspaceName = "Personal",
        continueWorking = listOf(
            HomeBrainCard(vas, "Sample documents", isPinned = true, BrainDocumentCounts(3, 0), lastOpenedAt = ago(Duration.ofMinutes(20))),
        ),
        brainTotal = 1,
        documentTotal = 3,
        content = ContentState.Loaded,
    )
}
