package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.settings.PiiModelVariant
import java.nio.file.Path

/**
 * Resolved on-disk handles for an installed PII model.
 *
 * Pure value type — no behavior, no I/O.
 */
class LoadedPiiModel(
    val variant: PiiModelVariant,
    val modelPath: Path,
    val tokenizerPath: Path,
    val labelsPath: Path,
)
