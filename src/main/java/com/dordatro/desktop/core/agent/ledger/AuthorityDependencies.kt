package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.knowledge.revision.MaterializationSnapshot

/** A run's authority context: the epoch and manifest hash, the source-version
 *  set with its captured generations, the known fingerprints and the inputs. */
data class AuthorityDependencies(
    val epoch: Long,
    val manifestHash: String,
    val sourceRevisions: Map<DocumentVersionId, String> = emptyMap(),
    val generations: MaterializationSnapshot? = null,
    val fingerprints: Set<String> = emptySet(),
    val inputs: List<String> = emptyList(),
)
