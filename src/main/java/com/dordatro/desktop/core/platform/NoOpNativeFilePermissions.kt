/*
 * Implements NativeFilePermissions with a prepareExecutable that does nothing.
 */
package com.dordatro.desktop.core.platform

import java.nio.file.Path

object NoOpNativeFilePermissions : NativeFilePermissions {
    override fun prepareExecutable(binary: Path, directory: Path) = Unit
}
