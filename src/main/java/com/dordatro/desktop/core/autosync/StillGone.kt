package com.dordatro.desktop.core.autosync

import java.nio.file.Files
import java.nio.file.Path

/**
 * Whether [path] under [root] still does not exist.
 */
internal fun stillGone(root: Path, path: String): Boolean =
    !Files.exists(root.resolve(path))
