package com.dordatro.desktop.features.brains

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.dordatro.desktop.features.documents.DocumentsUiState
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppMenu
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.PageIconButton
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.design.DordatroIcon
import java.time.Duration
import java.time.Instant

@Composable
private fun MoreButton(onProtectedNames: () -> Unit) {
    // Remembered so the menu stays open across recompositions until it is dismissed.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        PageIconButton(DordatroIcon.More.vector, "More", { open = true })
        AppMenu(
            open,
            { open = false },
            listOf(MenuItem("Protected Names", onProtectedNames)),
        )
    }
}

/** The brain's metadata line: folder status wins over the calm "Updated …" line. */
private fun brainMetaLine(state: DocumentsUiState, now: Instant): String? {
    // Unknown content gives no metadata line at all, rather than a zero-document count.
    if (state.content == ContentState.Unknown) return null
    // Documents without an updatedAt are skipped; if none has one, the "Updated" line gets no
    // time.
    val newest = state.documents.mapNotNull { it.updatedAt }.maxOrNull()
    // Only a positive unreadable count replaces the "Updated" line, so zero keeps the calm text.
    val holdings = state.unreadableCount.takeIf { it > 0 }?.let {
        Strings.brainHoldings(state.documents.size, it)
    }
    return holdings ?: Strings.brainUpdated(
        state.documents.size,
        newest?.let { updatedWhen(it, now) },
    )
}

/**
 * Compact timestamp when the update is less than an hour old, relative time otherwise.
 */
private fun updatedWhen(at: Instant, now: Instant): String =
    if (Duration.between(at, now).toMinutes() < 60) Strings.compactWhen(at, now)
    else Strings.relativeTime(at, now)

/**
 * The failure and loading panes of the brain route.
 */
@Composable
private fun BrainUnavailable(brainsContent: ContentState) = ScreenScaffold("Brains") {
    // Any other state draws the scaffold with an empty body.
    when (brainsContent) {
        ContentState.Loading -> LoadingState(Strings.Loading)
        ContentState.OfflineOrForbidden -> ReachabilityState()
        else -> Unit
    }
}
