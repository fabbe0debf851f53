package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.PriorFragment
import com.dordatro.desktop.core.agent.ReferentSource
import com.dordatro.desktop.core.agent.RequestConstraints
import com.dordatro.desktop.core.agent.RequestConstraintsRecognizer
import com.dordatro.desktop.core.agent.RequestPlanView
import com.dordatro.desktop.core.agent.ResolvedCurrentRequest
import com.dordatro.desktop.core.agent.ResolvedReferent
import com.dordatro.desktop.core.agent.TextExcerpt
import com.dordatro.desktop.core.agent.UnresolvedReason
import com.dordatro.desktop.core.agent.UnresolvedReference
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.search.intent.ReferenceResolver

/**
 * Builds the current request for plan-driven turns. The wording the user typed is kept
 * (trimmed); earlier assistant answers become prior fragments; prior reads come only from the
 * validated plan's prior-turn refs and are budgeted in handle order; recognized constraints
 * take precedence over the planner's, which fill the gaps.
 */
class PlannedRequestBuilder(
    private val resolver: ReferenceResolver,
    private val priorContextBytes: Int,
    private val latestAnswerBytes: Int,
) {
    /**
     * The phrase match runs first because it filters the plan's unresolved entries below. The
     * fingerprint is taken only after every other field is settled.
     */
    fun build(input: PlannedRequestInput): ResolvedCurrentRequest {
        val plan = input.plan
        val message = input.message.trim()
        val resolved = mutableListOf<ResolvedReferent>()
        val unresolved = mutableListOf<UnresolvedReference>()

        // The user's document phrase is captured once; a known name adds a referent,
        // an ambiguous one adds an unresolved entry listing the candidates.
        val scopeScoped = scopedPhrase(message, input, resolved, unresolved)
        // Runs before the plan's entries are added, so too-large entries win the phrase dedup over
        // a plan entry with the same phrase.
        val prior = priorFragments(input, unresolved)

        // Referents from the validated plan: named sources, location sources and the
        // sources cited by referenced prior answers.
        resolved += planReferents(input)
        // The plan's unresolved entries are kept, except unknown source names that overlap
        // the phrase already matched against the documents.
        unresolved += plan.unresolved.filterNot {
            it.reason == UnresolvedReason.UNKNOWN_SOURCE_NAME &&
                scopeScoped != null && overlaps(it.phrase, scopeScoped)
        }
        // Locations outside their source span become no-referent entries naming the source.
        unresolved += input.unresolvableLocations.map { location ->
            UnresolvedReference(
                phrase = "location in ${location.sourceHandle}",
                reason = UnresolvedReason.NO_REFERENT,
                candidates = listOf(location.sourceHandle),
            )
        }

        val constraints = union(
            recognized = RequestConstraintsRecognizer.recognize(message),
            planned = plan.constraints,
        )
        val planView = RequestPlanView(
            kind = plan.kind.name,
            standaloneQuestion = plan.standaloneQuestion,
            answerLanguage = plan.answerLanguage,
            requestedParts = plan.requestedParts,
            searchQuery = plan.searchQuery,
            priorAnswerItem = plan.priorAnswerItemPath,
            planFingerprint = plan.fingerprint,
            schemaVersion = plan.schemaVersion,
        )
        val draft = ResolvedCurrentRequest(
            message = message,
            priorFragments = prior,
            resolvedReferences = resolved.distinctBy { it.phrase to it.handle },
            unresolvedReferences = unresolved.distinctBy { it.phrase },
            constraints = constraints,
            fingerprint = "",
            plan = planView,
        )
        // The fingerprint is derived from the finished draft, so any field changed afterwards
        // would not be reflected in it.
        return draft.copy(fingerprint = ResolvedCurrentRequest.fingerprintOf(draft))
    }

    private fun scopedPhrase(
        message: String,
        input: PlannedRequestInput,
        resolved: MutableList<ResolvedReferent>,
        unresolved: MutableList<UnresolvedReference>,
    ): String? {
        val legacy = resolver.resolve(message, input.documents)
        // Without a mention range there is no phrase, so nothing is added and no plan entry is
        // filtered.
        val range = legacy.mentionRange ?: return null
        val phrase = message.substring(range)
        val picked = legacy.document
        if (picked != null) {
            // A picked document without a run handle adds no referent, but its phrase is still
            // returned and still filters overlapping unknown-name entries.
            input.handles.handleOf(picked.versionId)?.let {
                resolved += ResolvedReferent(phrase, it, ReferentSource.SCOPE_NAME)
            }
        } else if (legacy.isAmbiguous) {
            unresolved += UnresolvedReference(
                phrase = phrase,
                reason = UnresolvedReason.AMBIGUOUS,
                candidates = legacy.candidates.mapNotNull { input.handles.handleOf(it.versionId) },
            )
        }
        return phrase
    }

    private fun planReferents(input: PlannedRequestInput): List<ResolvedReferent> {
        val plan = input.plan
        val named = (plan.sources + plan.locations.map { it.sourceHandle }).map {
            ResolvedReferent(PLAN_SOURCE, it, ReferentSource.PLAN_VALIDATED)
        }
        // Refs whose turn is absent from the input contribute nothing. Citations without a handle
        // are dropped.
        val prior = plan.priorTurns.flatMap { ref ->
            val turn = turnOf(input, ref) ?: return@flatMap emptyList()
            turn.citations.mapNotNull { citation ->
                input.handles.handleOf(citation.source.documentVersionId)?.let {
                    // Including the citation label keeps two citations of one source distinct
                    // under the phrase-and-handle dedup.
                    ResolvedReferent("${ref.handle}:${citation.sourceLabel}", it, ReferentSource.PLAN_VALIDATED)
                }
            }
        }
        return named + prior
    }

    private fun priorFragments(
        input: PlannedRequestInput,
        unresolved: MutableList<UnresolvedReference>,
    ): List<PriorFragment> {
        val transform = input.plan.kind == PlannedTurnKind.TRANSFORM_PRIOR
        var remaining = priorContextBytes
        val fragments = mutableListOf<PriorFragment>()
        // Sorted as strings, so earlier handles in that order draw on the shared byte budget
        // first.
        input.plan.priorTurns.sortedBy { it.handle }.forEach { ref ->
            val turn = turnOf(input, ref) ?: return@forEach
            // Expects a one-character prefix followed by digits. Any other form makes toInt throw
            // NumberFormatException.
            val distance = ref.handle.drop(1).toInt()
            val answer = turn.assistant
            // An answer over the explicit transform cap is recorded as too large rather
            // than mounted truncated.
            if (transform && answer != null) {
                // An answer within the cap is mounted whole and does not draw on the prior-context
                // budget.
                if (answer.content.encodeToByteArray().size > latestAnswerBytes) {
                    unresolved += UnresolvedReference(
                        phrase = "${ref.handle} answer",
                        reason = UnresolvedReason.CONTEXT_TOO_LARGE,
                    )
                } else {
                    fragments += answer.fragment(distance)
                }
            }
            // In transform mode only the user message is budgeted, since the answer was handled
            // above.
            val candidates = listOf(turn.user, if (transform) null else answer)
            for (candidate in candidates.filterNotNull()) {
                // If the user message does not fit, that turn's answer is skipped too. Later turns
                // are still tried with the budget that remains.
                val mounted = fitBytes(candidate.content, remaining) ?: break
                // Charges the encoded size, not the character count.
                remaining -= mounted.encodeToByteArray().size
                fragments += PriorFragment(
                    role = candidate.role,
                    text = mounted,
                    turnsBack = distance,
                    messageId = candidate.id,
                )
            }
        }
        return fragments
    }

    private fun fitBytes(text: String, budgetBytes: Int): String? {
        // Tries the byte budget as a character count, then a quarter of it (the widest
        // UTF-8 encoding); null when neither excerpt fits the byte budget.
        for (chars in listOf(budgetBytes, budgetBytes / MAX_UTF8_BYTES)) {
            val fit = TextExcerpt.toFit(text, chars)
            val fitted = fit?.text ?: continue
            if (fitted.encodeToByteArray().size <= budgetBytes) return fitted
        }
        return null
    }

    /**
     * Case-insensitive containment either way, so "Report" overlaps "the report draft".
     */
    private fun overlaps(a: String, b: String): Boolean =
        a.contains(b, ignoreCase = true) || b.contains(a, ignoreCase = true)

    private fun ChatMessage.fragment(distance: Int) =
        PriorFragment(
            role = ChatRole.ASSISTANT,
            text = content,
            turnsBack = distance,
            messageId = id,
        )

    private fun turnOf(input: PlannedRequestInput, ref: PriorTurnRef): PriorTurn? =
        input.priorTurns.firstOrNull { it.turnId == ref.turnId }

    /**
     * Every other field comes from the recognized constraints. Only these three fall back to the
     * plan.
     */
    private fun union(recognized: RequestConstraints, planned: RequestConstraints) = recognized.copy(
        format = recognized.format ?: planned.format,
        depth = recognized.depth ?: planned.depth,
        priorAnswerItem = recognized.priorAnswerItem ?: planned.priorAnswerItem,
    )

    private companion object {
        // Fixed phrase for referents named by the plan itself, not by the user's words.
        const val PLAN_SOURCE = "plan source"
        // The most bytes UTF-8 uses for one code point.
        const val MAX_UTF8_BYTES = 4
    }
}
