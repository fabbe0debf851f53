package com.dordatro.desktop.features.ask

import java.nio.file.Path

// Reveal an exported answer file.
private suspend fun AskViewModel.revealAnswerExport(exporter: AnswerExporter, file: Path): Boolean =
    exporter.reveal(file)
