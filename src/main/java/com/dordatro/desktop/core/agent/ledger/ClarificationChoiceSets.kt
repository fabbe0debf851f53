package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Creates run-local numeric [ChoiceSet]s for clarification and validates a
 * supplied set under a current manifest hash before it may be used.
 *
 * At most [maxSets] sets are stored; once that many exist, no further set is created.
 */
class ClarificationChoiceSets(
    private val ids: RunIds,
    private val maxSets: Int = DEFAULT_MAX_SETS,
) {
    /**
     * Sets are never removed here, so once maxSets are stored, create always returns null.
     */
    private val sets = LinkedHashMap<String, ChoiceSet>()

    /**
     * Offers [candidates] as numbered choices under [manifestHash]; at most
     * [MAX_CHOICES] distinct document versions are offered. Fewer than two, or
     * [maxSets] sets already stored, yields no set.
     */
    @Synchronized
    fun create(candidates: List<ChoiceCandidate>, manifestHash: String): ChoiceSet? {
        // Deduplicating before take keeps repeats of one version from using choice slots. The
        // first candidate per version wins.
        val options = candidates.distinctBy { it.entry.documentVersionId }.take(MAX_CHOICES)
        // Counted after deduplication, so several candidates for a single version yield no set.
        if (options.size < 2 || sets.size >= maxSets) return null
        // Choice ids and selection numbers both count from 1 in offered order. The third option is
        // "choice_3" and "3".
        val choices = options.mapIndexed { index, candidate ->
            ClarificationChoice(
                choiceId = "choice_${index + 1}",
                referenceKind = REFERENCE_KIND,
                referenceId = candidate.entry.documentVersionId.value,
                documentVersionId = candidate.entry.documentVersionId,
                sourceRevisionId = candidate.entry.sourceRevisionId,
                alias = (index + 1).toString(),
                displaySnapshot = candidate.displayName,
            )
        }
        val set = ChoiceSet(ids.next(RunIds.Kind.CHOICE_SET), manifestHash, choices)
        sets[set.handle] = set
        return set
    }

    /**
     * Validates [handle] under [manifestHash]: unknown and cross-run sets are
     * rejected; a set minted under a different manifest is rejected, as is one
     * whose document revision has since changed.
     */
    @Synchronized
    fun check(
        handle: String,
        manifestHash: String,
        currentRevision: (DocumentVersionId) -> String?,
    ): ChoiceSetCheck {
        val set = sets[handle]
        // A missing handle is UNKNOWN if ids recognise it as this run's CHOICE_SET, and CROSS_RUN
        // otherwise.
        set ?: return ChoiceSetCheck.Rejected(
            if (ids.belongs(handle, RunIds.Kind.CHOICE_SET)) ChoiceSetRejection.UNKNOWN
            else ChoiceSetRejection.CROSS_RUN,
        )
        // The manifest is checked first, so a changed manifest reports SCOPE_CHANGED even if
        // revisions are also stale.
        if (set.manifestHash != manifestHash) {
            return ChoiceSetCheck.Rejected(ChoiceSetRejection.SCOPE_CHANGED)
        }
        // One stale choice rejects the whole set. A null version is stale; otherwise the current
        // revision must equal the stored one.
        val stale = set.choices.any { choice ->
            val version = choice.documentVersionId
            version == null || currentRevision(version) != choice.sourceRevisionId
        }
        return if (stale) ChoiceSetCheck.Rejected(ChoiceSetRejection.REVISION_CHANGED) else ChoiceSetCheck.Valid(set)
    }

    companion object {
        /** The accepted clarification reference kind choices are minted as. */
        const val REFERENCE_KIND = "DOCUMENT_VERSION"

        /** The cap on choices offered in one set. */
        const val MAX_CHOICES = 8

        /** The default cap on stored choice sets. */
        const val DEFAULT_MAX_SETS = 8
    }
}
