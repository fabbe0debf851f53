package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.ledger.ChoiceSet
import com.dordatro.desktop.core.agent.ledger.RunAuthorityItem
import com.dordatro.desktop.core.agent.ledger.SupportResolution
import com.dordatro.desktop.core.product.ProductAuthorityItem

/** The result of a successful finish: the canonical answer, its units and their support bindings. */
class ValidatedFinish(
    /** The payload as the model submitted it. */
    val payload: FinishPayload,
    val answer: CanonicalAnswer,
    val units: List<AnswerUnit>,
    val claimMap: ClaimMap,
    val sourceSupports: Map<String, List<SupportResolution.Resolved>>,
    val productSupports: Map<String, List<ProductAuthorityItem>>,
    val runSupports: Map<String, List<RunAuthorityItem>>,
    val citations: List<CitationBinding>,
    val coverageAuthority: List<RunAuthorityItem>,
    val choiceSet: ChoiceSet?,
)
