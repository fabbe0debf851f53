package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.export.SaveFailure
import com.dordatro.desktop.core.reporting.UsageEvent
import java.nio.file.Path

/** The single modal Ask may show at a time. */
sealed interface AskDialogState {

    /** Rename a chat. */
    data class RenameThread(
        val threadId: ChatThreadId,
        val currentTitle: String,
    ) : AskDialogState

    /** Confirm deleting a chat. */
    data class ConfirmDeleteThread(
        val threadId: ChatThreadId,
        val title: String,
    ) : AskDialogState

    /** The hidden confirmation, carrying the backend's [details]. */
    data class Hidden(val details: HiddenDetails) : AskDialogState

    /**
     * The save-as-document modal. [canSave] is false while saving or while the
     * title is blank. [failure] holds a failed save; [savedFile] the saved file.
     */
    data class SaveDocument(
        val messageId: ChatMessageId,
        val title: String,
        val includeSources: Boolean,
        val saving: Boolean = false,
        val failure: SaveFailure? = null,
        val savedFile: Path? = null,
        val showFailed: Boolean = false,
        /** Which entry point opened the modal. */
        val from: UsageEvent.ExportSource = UsageEvent.ExportSource.CONTROL,
        /** Whether the user chose PDF. */
        val askedForPdf: Boolean = false,
    ) : AskDialogState {
        /**
         * A whitespace-only title counts as blank, so "  " cannot be saved. While saving is true a
         * second save is refused. failure, savedFile and showFailed play no part here, so a modal
         * holding a failed or finished save can be saved again once saving is false.
         */
        val canSave: Boolean get() = !saving && title.isNotBlank()
    }

}
