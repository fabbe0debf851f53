package com.dordatro.desktop.core.ai.local.engine

import java.nio.file.Path

/**
 * A resolved engine build: its [binary], the [directory] it lives in, and its [build]
 * identifier, or null when unknown.
 */
data class EngineInstall(
  val binary: Path,
  val directory: Path,
  val build: String?,
)
