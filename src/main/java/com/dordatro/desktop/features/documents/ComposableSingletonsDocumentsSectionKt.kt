/*
 * Holds three fixed composable lambdas for the documents section: an elephant mark, an
 * unreadable-file chip and a failure message, each built once as a property value.
 */
package com.dordatro.desktop.features.documents

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.ElephantMark
import com.dordatro.desktop.ui.components.FileStatusChip

/** Shared composable lambdas used by the documents section. */
internal object ComposableSingletonsDocumentsSectionKt {
    internal val elephantMark: @Composable () -> Unit = {
        ElephantMark()
    }

    /**
     * The Error tone marks the chip as an error state.
     */
    internal val unreadableChip: @Composable () -> Unit = {
        FileStatusChip("Couldn't be read", tone = ContentTone.Error)
    }

    internal val failureText: @Composable () -> Unit = {
        AppText("Something went wrong. Your existing data is safe. Please try again.")
    }
}
