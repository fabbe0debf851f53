/*
 * Bundles six ledger and authority objects into one holder so they can be passed together. It adds
 * no state of its own. Its one derived lookup indexes the authority state's revisions by document
 * version and returns the result unchanged.
 */
package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.ledger.AuthorityState
import com.dordatro.desktop.core.agent.ledger.ClarificationChoiceSets
import com.dordatro.desktop.core.agent.ledger.EvidenceLedger
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityLedger
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityVersions
import com.dordatro.desktop.core.agent.ledger.RunAuthorityLedger
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Every property is a read-only val fixed at construction, so the holder itself never swaps a
 * ledger out.
 */
class FinalizationLedgers(
    val evidence: EvidenceLedger,
    val runAuthority: RunAuthorityLedger,
    val productAuthority: ProductAuthorityLedger,
    val choiceSets: ClarificationChoiceSets,
    val authorityState: AuthorityState,
    val productVersions: ProductAuthorityVersions,
) {
    /** The current revision recorded in the authority state for [version], or null. */
    fun currentRevision(version: DocumentVersionId): String? =
        authorityState.revisions[version]
}
