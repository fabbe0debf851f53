/*
 * Lets a Compose desktop composable accept files dragged in from the operating system and draw a
 * framed overlay for the drag. fileDropTarget builds one remembered drag target per call site. A
 * drag session starts only when the AWT transferable offers a file list. The target reports hover
 * true on enter and false on exit, end or drop, and passes non-empty dropped path lists to the
 * caller. rememberDropHover supplies a state for that hover flag, and DropOverlay draws a message
 * with a warning border and tone when accepting is false.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Path

@Composable
fun Modifier.fileDropTarget(
    onFilesDropped: (List<Path>) -> Unit,
    onHover: (Boolean) -> Unit,
): Modifier {
    // rememberUpdatedState lets the remembered target call the newest lambdas after recomposition
    // without being rebuilt.
    val latestDrop = rememberUpdatedState(onFilesDropped)
    val latestHover = rememberUpdatedState(onHover)
    // Remembered so each recomposition hands dragAndDropTarget the same target object instead of a
    // new one.
    val target = remember {
        object : DragAndDropTarget {
            override fun onStarted(event: DragAndDropEvent) = Unit

            override fun onEntered(event: DragAndDropEvent) {
                latestHover.value(true)
            }

            override fun onMoved(event: DragAndDropEvent) = Unit

            override fun onChanged(event: DragAndDropEvent) = Unit

            override fun onExited(event: DragAndDropEvent) {
                latestHover.value(false)
            }

            override fun onEnded(event: DragAndDropEvent) {
                latestHover.value(false)
            }

            /**
             * Hover is cleared first so the overlay goes away even when the drop yields no files.
             * An empty list returns false, meaning the drop is not accepted, and onFilesDropped is
             * not called.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean {
                latestHover.value(false)
                val paths = event.droppedFiles()
                if (paths.isEmpty()) return false
                latestDrop.value(paths)
                return true
            }
        }
    }
    // Remembered so the same predicate instance is passed on every recomposition.
    val shouldStart = remember {
        { event: DragAndDropEvent -> event.holdsFiles() }
    }
    return dragAndDropTarget(
        shouldStartDragAndDrop = shouldStart,
        target = target,
    )
}

private fun DragAndDropEvent.holdsFiles(): Boolean {
    // A missing transferable, or one whose access throws, means no drag session starts.
    val transferable = transferableOrNull() ?: return false
    return transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
}

private fun DragAndDropEvent.droppedFiles(): List<Path> {
    val transferable = transferableOrNull() ?: return emptyList()
    // Any exception while reading the data, such as getTransferData failing for a flavor that was
    // reported as supported, yields an empty list instead of propagating.
    return runCatching {
        // runCatching's block is inline, so this return leaves droppedFiles itself with an empty
        // list.
        if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return emptyList()
        @Suppress("UNCHECKED_CAST")
        val files = transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
        files.map { it.toPath() }
    }.getOrDefault(emptyList())
}

/**
 * Reading awtTransferable is opted into as experimental and may throw; runCatching turns any
 * failure into null.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun DragAndDropEvent.transferableOrNull(): Transferable? =
    runCatching { awtTransferable }.getOrNull()

@Composable
fun rememberDropHover(): MutableState<Boolean> = remember { mutableStateOf(false) }

@Composable
fun DropOverlay(
    message: String,
    modifier: Modifier = Modifier,
    accepting: Boolean = true,
) {
    val colors = DordatroTheme.colors
    // When not accepting, the ink border switches to the warning colour, matching the warning text
    // tone below.
    val border = if (accepting) colors.ink else colors.signalWarn
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(DordatroSpacing.lg)
            .clip(DordatroShapes.drop)
            .background(colors.inkWash)
            .border(DordatroSizes.hairline, border, DordatroShapes.drop)
            .semantics(mergeDescendants = false) {
                contentDescription = message
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md, alignment = Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DocumentStackMark(lifted = accepting)
            AppText(
                message,
                role = TextRole.Title,
                tone = if (accepting) ContentTone.Primary else ContentTone.Warn,
            )
        }
    }
}
