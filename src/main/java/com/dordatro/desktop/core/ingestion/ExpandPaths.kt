/*
 * Passes the paths unchanged to folders.expand and returns its FolderContents list as is.
 */
package com.dordatro.desktop.core.ingestion

import java.nio.file.Path

internal fun ImportDocumentsUseCase.expandPaths(paths: List<Path>): List<FolderContents> =
    folders.expand(paths)
