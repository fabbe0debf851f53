package com.dordatro.desktop.features.ask

import java.nio.file.Path

// Open an exported answer file.
private suspend fun AskViewModel.openAnswerExport(exporter: AnswerExporter, file: Path): Boolean =
    exporter.open(file)
