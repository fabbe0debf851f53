/*
 * Shows a native AWT file dialog on the Swing dispatcher to pick a recovery-package path, in load
 * mode for import or save mode with a prefilled name for export, and returns an absolute
 * normalized path or null.
 */
package com.dordatro.desktop.core.platform

import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing

/**
 * JVM recovery-package file picker.
 *
 * Uses the native AWT [FileDialog] on the Swing dispatcher; returns null when the user cancels.
 */
class AwtTeamRecoveryPackageDialog(
        private val importTitle: String,
        private val exportTitle: String,
) : TeamRecoveryPackageDialog {

    override suspend fun chooseImportPath(): Path? = choose(FileDialog.LOAD, importTitle, null)

    override suspend fun chooseExportPath(defaultFileName: String): Path? =
            choose(FileDialog.SAVE, exportTitle, defaultFileName)

    private suspend fun choose(mode: Int, title: String, defaultFileName: String?): Path? =
            withContext(Dispatchers.Swing) {
                val dialog = FileDialog(null as Frame?, title, mode)
                dialog.setFilenameFilter { _, name -> name.endsWith(FILE_EXTENSION, ignoreCase = true) }
                if (defaultFileName != null) dialog.file = defaultFileName
                // For a modal FileDialog this call blocks until the user closes it, so the choice
                // is read only afterwards.
                dialog.isVisible = true
                try {
                    // A cancelled dialog leaves directory or file null, and either one yields
                    // null.
                    val chosenDirectory = dialog.directory ?: return@withContext null
                    val chosenFile = dialog.file ?: return@withContext null
                    // For example, directory "/home/a/../b/" and file "x.dordatro-recovery" give
                    // "/home/b/x.dordatro-recovery".
                    Path.of(chosenDirectory, chosenFile).toAbsolutePath().normalize()
                } finally {
                    // Runs on both the early null returns and the normal path, so the native
                    // dialog is always released.
                    dialog.dispose()
                }
            }

    companion object {
        const val FILE_EXTENSION = ".dordatro-recovery"
    }
}
