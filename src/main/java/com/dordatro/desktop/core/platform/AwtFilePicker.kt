package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.UIManager

/**
 * JVM [FilePicker] backed by the AWT [FileDialog] (native file/save dialogs) and Swing
 * [JFileChooser] (the cross-platform folder picker), each shown on the EDT via
 * `Dispatchers.Swing`.
 *
 * @param dialogTitle title of the multi-document picker dialog
 * @param folderDialogTitle title of the folder-picker dialog
 * @param saveDialogTitle title of the single-file save dialog
 */
class AwtFilePicker(
    private val dialogTitle: String,
    private val folderDialogTitle: String,
    private val saveDialogTitle: String = "",
) : FilePicker {

    override suspend fun pickDocuments(allowedTypes: Set<SupportedDocumentType>): List<Path> =
        withContext(Dispatchers.Swing) {
            // An empty allowedTypes leaves this set empty, so the filter below hides every file; a
            // name with no '.' is checked as the extension "".
            val extensions = allowedTypes.flatMapTo(mutableSetOf()) { it.extensions }
            val dialog = FileDialog(null as Frame?, dialogTitle, FileDialog.LOAD).apply {
                isMultipleMode = true
                // Only offer files whose extension belongs to one of the allowed types.
                setFilenameFilter { _, name ->
                    name.substringAfterLast('.', "").lowercase() in extensions
                }
            }
            dialog.isVisible = true // blocks (EDT) until the user picks or cancels
            try {
                dialog.files.map { it.toPath() } // empty list on cancel
            } finally {
                dialog.dispose() // release the native peer
            }
        }

    override suspend fun pickSaveLocation(suggestedName: String, folder: Path?): Path? =
        withContext(Dispatchers.Swing) {
            val dialog = FileDialog(null as Frame?, saveDialogTitle, FileDialog.SAVE).apply {
                isMultipleMode = false
                // With no folder the dialog opens in the platform's default location.
                if (folder != null) directory = folder.toString()
                file = suggestedName
            }
            try {
                dialog.isVisible = true // blocks (EDT) until the user saves or cancels
                // The early return leaves the lambda, but the finally block still disposes the
                // dialog.
                val name = dialog.file ?: return@withContext null // user cancelled
                val dir = dialog.directory
                // A null directory leaves a bare file name, which resolves against the working
                // directory.
                if (dir != null) Path.of(dir, name) else Path.of(name)
            } finally {
                dialog.dispose() // release the native peer
            }
        }

    /**
     * Pick a folder: the native macOS [FileDialog] in directory mode on macOS, a Swing
     * [JFileChooser] (see [swingFolderChooser]) elsewhere.
     */
    override suspend fun pickFolder(): Path? = withContext(Dispatchers.Swing) {
        // IS_MAC is computed once, when the class loads.
        if (IS_MAC) macFolderDialog() else swingFolderChooser()
    }

    // The `apple.awt.fileDialogForDirectories` property is switched on around the dialog and
    // restored afterwards; the first selected entry is the chosen folder.
    private fun macFolderDialog(): Path? = withMacDirectoryDialogs {
        // The dialog is built and shown inside withMacDirectoryDialogs, so the property is already
        // "true" when it appears.
        val dialog = FileDialog(null as Frame?, folderDialogTitle, FileDialog.LOAD).apply {
            isMultipleMode = false
        }
        try {
            dialog.isVisible = true // blocks (EDT) until the user picks or cancels
            dialog.files.firstOrNull()?.toPath() // null on cancel
        } finally {
            dialog.dispose() // release the native peer
        }
    }

    private fun swingFolderChooser(): Path? {
        // Use the system look-and-feel for the chooser; best-effort, a failure leaves the
        // default look in place.
        runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }

        val chooser = JFileChooser().apply {
            dialogTitle = folderDialogTitle
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isMultiSelectionEnabled = false
        }
        val result = chooser.showOpenDialog(null) // blocks (EDT)
        // Cancel, close and an approved but empty selection all yield null.
        return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile?.toPath() else null
    }

    companion object {
        /**
         * A missing os.name property counts as non-mac instead of throwing.
         */
        val IS_MAC = (System.getProperty("os.name") ?: "").lowercase().contains("mac")

        /** The macOS AWT property that makes FileDialog select directories. */
        const val MAC_DIRECTORY_PROPERTY = "apple.awt.fileDialogForDirectories"

        /**
         * Run [block] with [MAC_DIRECTORY_PROPERTY] set to "true", then RESTORE the property to
         * exactly what it was BEFORE this call (unset it if it was absent) in a `finally` — so it
         * never leaks past the dialog, even if [block] throws.
         */
        internal fun <T> withMacDirectoryDialogs(block: () -> T): T {
            val previous = System.getProperty(MAC_DIRECTORY_PROPERTY)
            // The property is JVM-wide, so any other FileDialog shown while block runs also picks
            // folders.
            System.setProperty(MAC_DIRECTORY_PROPERTY, "true")
            return try {
                block()
            } finally {
                if (previous == null) System.clearProperty(MAC_DIRECTORY_PROPERTY)
                else System.setProperty(MAC_DIRECTORY_PROPERTY, previous)
            }
        }

    }
}
