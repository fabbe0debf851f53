package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.team.RedactionService
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ImportedFileStore

/**
 * Ports usati dalla sincronizzazione di team per i documenti.
 *
 * [redactionService] e' opzionale; [onCanonicalRefreshed] e [onArrived] ricevono l'id della
 * versione del documento e di default non fanno nulla.
 */
data class TeamSyncDocumentPorts(
    val fileStore: ImportedFileStore,
    val importPersistence: ImportPersistencePort,
    val indexers: DocumentIndexers,
    val redactionService: RedactionService? = null,
    val onCanonicalRefreshed: suspend (DocumentVersionId) -> Unit = {},
    val onArrived: suspend (DocumentVersionId) -> Unit = {},
)
