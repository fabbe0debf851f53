/*
 * Removes the source temp file, returning true only if one was deleted.
 */
package com.dordatro.desktop.core.sync

import java.nio.file.Files
import java.nio.file.Path

internal fun deleteSourceTemp(sourceTemp: Path) = Files.deleteIfExists(sourceTemp)
