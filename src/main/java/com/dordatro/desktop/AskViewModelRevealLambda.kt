/*
 * Maps a document id to a reveal outcome in three steps: the repository origin, then a local path,
 * then the platform revealer.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.DocumentComponents
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.knowledge.localPathOf
import com.dordatro.desktop.core.platform.RevealOutcome

// Reveals a document's source file, if its origin points to a file on this computer.
internal class AskViewModelRevealLambda(
    private val documentComponents: DocumentComponents,
    private val dependencies: AppDependencies,
) : suspend (DocumentId) -> RevealOutcome {
    override suspend operator fun invoke(documentId: DocumentId): RevealOutcome {
        val origin = documentComponents.repository.originUri(documentId)
        // Both a missing origin and an origin for which localPathOf returns null end in
        // NOT_ON_THIS_COMPUTER.
        val file = origin?.let { localPathOf(it) }
        return if (file == null) {
            RevealOutcome.NOT_ON_THIS_COMPUTER
        } else {
            // The revealer is given the path as a string, and its outcome is passed back
            // unchanged.
            dependencies.fileRevealer.reveal(file.toString())
        }
    }
}
