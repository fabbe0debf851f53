/*
 * Holds the directory whose files passed verification and the languages checked.
 */
package com.dordatro.desktop.core.ocr

import java.nio.file.Path

class LoadedOcrAssets(
    val tessdataDirectory: Path,
    val languages: List<String>,
)
