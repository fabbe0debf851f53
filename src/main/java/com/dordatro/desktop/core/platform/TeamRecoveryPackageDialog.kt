package com.dordatro.desktop.core.platform

import java.nio.file.Path

/**
 * Both methods return a path only; nothing in this interface reads or writes the package.
 */
interface TeamRecoveryPackageDialog {
    // Select an existing package to import (open dialog). Returns null if none was chosen.
    suspend fun chooseImportPath(): Path?

    // Select where to export (save dialog), suggesting [defaultFileName]. Returns null if none was chosen.
    suspend fun chooseExportPath(defaultFileName: String): Path?
}
