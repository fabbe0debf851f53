package com.dordatro.desktop.core.ingestion.classic

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.ingestion.ImportProgress

/** Events published while a Classic import runs. */
sealed interface ClassicImportEvent {

    /** The ids of the brains the import has made ready. */
    data class BrainsReady(val brainIds: List<BrainId>) : ClassicImportEvent

    /** A progress update of the import. */
    data class Progress(val progress: ImportProgress) : ClassicImportEvent
}
