package com.dordatro.desktop.features.brains

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.CentredNote
import com.dordatro.desktop.ui.components.ChatListRow
import com.dordatro.desktop.ui.components.PinLimitNote
import com.dordatro.desktop.ui.components.PinnedChatCard
import com.dordatro.desktop.ui.components.SubHeading
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.PageSpace
import java.time.Instant
import kotlinx.coroutines.delay

// Lists the pinned chats of a Brain, then all of its chats.
@Composable
private fun ChatsTab(
    chats: List<BrainChatItem>,
    pinnedChats: Set<ChatThreadId>,
    onOpenChat: (ChatThreadId) -> Unit,
    onTogglePin: (ChatThreadId, Boolean) -> Unit,
    brainId: BrainId,
    pinLimitReached: Boolean,
    onPinNoticeSeen: () -> Unit,
    now: Instant,
) {
    // An empty list returns here, so the limit notice is not shown and onPinNoticeSeen is not
    // called in that case.
    if (chats.isEmpty()) {
        CentredNote(DordatroGlyphs.chat, "No chats with this Brain yet. Start one with New Chat.")
        return
    }

    // Keeps the order of chats, not the pin order. Pinned ids with no chat in the list are
    // dropped.
    val pinned = chats.filter { it.id in pinnedChats }
    if (pinned.isNotEmpty()) {
        SubHeading(
            "Pinned",
            Strings.brainPinnedTop(pinned.size),
            description = null,
            first = true,
        )
        // Pinned forms a grid: with 4 pins, 2 per row (a 2x2 block); with 1-3 pins, one row.
        val perRow = if (pinned.size == 4) 2 else pinned.size
        Column(verticalArrangement = Arrangement.spacedBy(PageSpace.pinnedGap), horizontalAlignment = Alignment.Start) {
            // chunked needs perRow > 0, and pinned is non-empty here.
            pinned.chunked(perRow).forEach { rowItems ->
                Row(
                    Modifier.height(IntrinsicSize.Min), // forms equal heights in the row
                    horizontalArrangement = Arrangement.spacedBy(PageSpace.pinnedGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEach { c ->
                        val kicker = Strings.brainPinnedKicker(c.updatedAt?.let { Strings.compactWhen(it, now) } ?: "")
                        val titleText = c.title
                        val previewText = c.preview
                        // Keyed on the item, so each card gets a new lambda only when its chat
                        // changes.
                        val openChat = remember(onOpenChat, c) { { onOpenChat(c.id) } }
                        PinnedChatCard(
                            kicker = kicker,
                            title = titleText,
                            preview = previewText,
                            onClick = openChat,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    repeat(perRow - rowItems.size) { Spacer(Modifier.weight(1f)) } // keep widths even if the row is short
                }
            }
        }
    }

    // This heading counts as the first on the page only when no Pinned section was drawn.
    SubHeading("All chats", chats.size.toString(), description = null, first = pinned.isEmpty())
    // Limit notice, shown while pinLimitReached; reported as seen after four seconds.
    if (pinLimitReached) {
        // Keyed on Unit, so recompositions do not restart the four-second timer. It starts again
        // only after the notice leaves the composition and pinLimitReached becomes true again.
        LaunchedEffect(Unit) {
            delay(4000)
            onPinNoticeSeen()
        }
        PinLimitNote("Four chats are already pinned. Unpin one first.")
    }
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs), horizontalAlignment = Alignment.Start) {
        chats.forEach { c ->
            val isPinned = c.id in pinnedChats
            val title = c.title
            val preview = c.preview
            // A chat with no updatedAt shows an empty timestamp.
            val timestamp = c.updatedAt?.let { Strings.compactWhen(it, now) } ?: ""
            val openChat = remember(onOpenChat, c) { { onOpenChat(c.id) } }
            // isPinned is a key so each click asks for the opposite of the state shown now.
            // Without it, a stale lambda would keep sending the first value.
            val togglePin = remember(onTogglePin, c, isPinned) { { onTogglePin(c.id, !isPinned) } }
            ChatListRow(
                title = title,
                preview = preview,
                timestamp = timestamp,
                pinned = isPinned,
                onClick = openChat,
                onTogglePin = togglePin,
                pinLabel = Strings.chatPinLabel(c.title, isPinned),
            )
        }
    }
}
