/*
 * Turns a user's chat message into a ResolvedCurrentRequest. It trims the message, recognizes its
 * constraints, and ties each reference to a document handle or records why that could not be done.
 * build first asks the resolver for a named source. It then handles either the explicitly selected
 * choice or the regex-found anaphora, sending each one to ordinal, "other" or demonstrative
 * resolution. Earlier chat messages are gathered under a byte budget only when the request points
 * back at them. The results are deduplicated, and the request is stamped with a fingerprint
 * derived from the finished draft.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.search.intent.ReferenceResolver

/**
 * priorContextBytes is one UTF-8 byte budget shared by all prior fragments of a single request.
 */
class ResolvedCurrentRequestBuilder(private val resolver: ReferenceResolver, private val priorContextBytes: Int) {
    fun build(input: CurrentRequestInput): ResolvedCurrentRequest {
        val message = input.message.trim()
        val resolved = mutableListOf<ResolvedReferent>()
        val unresolved = mutableListOf<UnresolvedReference>()
        val constraints = RequestConstraintsRecognizer.recognize(message)
        resolveNamedSource(message, input, resolved, unresolved)
        val selected = input.selectedChoiceIndex
        // A selected choice suppresses anaphor scanning entirely. Each pattern contributes at most
        // its first match, because find returns only the earliest occurrence.
        val mentions =
            if (selected == null) ANAPHORA.mapNotNull { it.find(message) }
            else emptyList()

        // History is read only when something may need it: a selection, a back-reference, or a
        // request for an item of a prior answer.
        val fragments =
            if (selected != null || mentions.isNotEmpty() || constraints.priorAnswerItem != null) {
                priorFragments(input.history)
            } else {
                emptyList()
            }
        if (selected != null) {
            // selectedChoiceIndex is zero-based while phrases and resolveOrdinal are one-based, so
            // index 0 becomes "Option 1" and reads priorChoiceSet[0].
            val phrase = "Option ${selected + 1}"
            when (val outcome = resolveOrdinal(selected + 1, input)) {
                is Anaphor.Resolved ->
                    resolved +=
                        ResolvedReferent(
                            phrase,
                            outcome.handle,
                            outcome.via,
                        )
                is Anaphor.Unresolved ->
                    unresolved +=
                        UnresolvedReference(
                            phrase = phrase,
                            reason = outcome.reason,
                            candidates = outcome.candidates,
                        )
            }
        }
        mentions.forEach { mention -> resolveAnaphor(mention, input, resolved, unresolved) }
        // This check runs against the fragments that survived the byte budget, not against the
        // whole history. An assistant reply that exists but did not fit is reported as
        // CONTEXT_TOO_LARGE, and having no reply at all is reported as NO_REFERENT.
        if (constraints.priorAnswerItem != null && fragments.none { it.role == ChatRole.ASSISTANT }) {
            val phrase = "item ${constraints.priorAnswerItem}"
            val reason =
                if (input.history.any { it.role == ChatRole.ASSISTANT }) UnresolvedReason.CONTEXT_TOO_LARGE
                else UnresolvedReason.NO_REFERENT
            unresolved += UnresolvedReference(phrase, reason)
        }
        // Resolved entries are deduplicated by their phrase and handle pair, so one phrase can
        // still keep several handles. For unresolved entries only the first per phrase survives,
        // and the order is named source, then selection, then anaphora, then prior item.
        val draft = ResolvedCurrentRequest(
            message = message,
            priorFragments = fragments,
            resolvedReferences = resolved.distinctBy { it.phrase to it.handle },
            unresolvedReferences = unresolved.distinctBy { it.phrase },
            constraints = constraints,
            fingerprint = "",
        )
        // The fingerprint is computed from the otherwise complete draft and then copied in.
        return draft.copy(fingerprint = ResolvedCurrentRequest.fingerprintOf(draft))
    }
    private fun resolveNamedSource(
        message: String,
        input: CurrentRequestInput,
        resolved: MutableList<ResolvedReferent>,
        unresolved: MutableList<UnresolvedReference>,
    ) {
        val reference = resolver.resolve(message, input.documents, input.previousCitedDocumentIds)
        // Without a mention range the message names no source, so nothing is recorded, resolved or
        // not.
        val range = reference.mentionRange ?: return
        val phrase = message.substring(range)
        val document = reference.document
        when {
            document != null -> {
                // A matched document that has no handle is dropped without being reported as
                // unresolved.
                val handle = input.handles.handleOf(document.versionId) ?: return
                resolved +=
                    ResolvedReferent(
                        phrase,
                        handle,
                        ReferentSource.SCOPE_NAME,
                    )
            }
            // Candidates lacking handles are left out, so an ambiguous reference can carry an
            // empty candidate list.
            reference.isAmbiguous -> {
                val candidates = reference.candidates.mapNotNull { input.handles.handleOf(it.versionId) }
                unresolved += UnresolvedReference(phrase, UnresolvedReason.AMBIGUOUS, candidates)
            }
        }
    }

    private fun resolveAnaphor(
        mention: MatchResult,
        input: CurrentRequestInput,
        resolved: MutableList<ResolvedReferent>,
        unresolved: MutableList<UnresolvedReference>,
    ) {
        val phrase = mention.value
        // An ordinal takes precedence, then "the other ..." phrasing. Anything else, which is the
        // this/that pattern, is treated as demonstrative.
        val ordinal = mention.ordinal()
        val outcome = when {
            ordinal != null -> resolveOrdinal(ordinal, input)
            OTHER_ONE.containsMatchIn(phrase) -> resolveOther(input)
            else -> resolveDemonstrative(input)
        }
        when (outcome) {
            is Anaphor.Resolved ->
                resolved +=
                    ResolvedReferent(
                        phrase,
                        outcome.handle,
                        outcome.via,
                    )
            is Anaphor.Unresolved ->
                unresolved +=
                    UnresolvedReference(
                        phrase = phrase,
                        reason = outcome.reason,
                        candidates = outcome.candidates,
                    )
        }
    }
    private fun resolveOrdinal(ordinal: Int, input: CurrentRequestInput): Anaphor {
        // getOrNull turns an out-of-range position into null, which is then reported as
        // STALE_CHOICE_SET. For example, "third option" with a two-entry choice set reads index 2
        // and gets null.
        val entry = input.priorChoiceSet.getOrNull(ordinal - 1)
        val documentVersionId = entry?.documentVersionId?.let(input.handles::handleOf)
        val source = documentVersionId?.let(input.handles::source)
        // A choice only resolves while its source revision is still the current one.
        return if (
            documentVersionId != null &&
            source != null &&
            source.sourceRevisionId == entry?.sourceRevisionId
        ) Anaphor.Resolved(documentVersionId, ReferentSource.CHOICE_SET)
        else Anaphor.Unresolved(UnresolvedReason.STALE_CHOICE_SET)
    }

    private fun resolveOther(input: CurrentRequestInput): Anaphor {
        // Without prior citations there is nothing for "the other" to contrast with. Otherwise the
        // uncited documents in scope decide. With two in scope and one cited, the remaining one
        // resolves; with three in scope and one cited, two remain and the result is ambiguous.
        val cited = input.previousCitedDocumentIds.toSet()
        if (cited.isEmpty()) return Anaphor.Unresolved(UnresolvedReason.NO_REFERENT)
        val remaining =
            input.documents
                .filterNot { it.documentId in cited }
                .mapNotNull { input.handles.handleOf(it.versionId) }
        return when (remaining.size) {
            0 -> Anaphor.Unresolved(UnresolvedReason.NO_REFERENT)
            1 -> Anaphor.Resolved(remaining.single(), ReferentSource.REMAINING_SOURCE)
            else ->
                Anaphor.Unresolved(UnresolvedReason.AMBIGUOUS, remaining.take(MAX_CANDIDATES))
        }
    }

    private fun resolveDemonstrative(input: CurrentRequestInput): Anaphor {
        // Cited ids are deduplicated in citation order, and ids that are absent from the current
        // documents are dropped.
        val cited =
            input.previousCitedDocumentIds
                .distinct()
                .mapNotNull { id -> input.documents.firstOrNull { it.documentId == id } }
                .mapNotNull { input.handles.handleOf(it.versionId) }
        val scope = input.documents.mapNotNull { input.handles.handleOf(it.versionId) }
        // Prior citations win over scope. A single cited document resolves even when the scope
        // holds many, and the scope decides only when no cited id maps to a handle.
        return when {
            cited.size == 1 ->
                Anaphor.Resolved(cited.single(), ReferentSource.PRIOR_CITATION)
            cited.size > 1 -> Anaphor.Unresolved(UnresolvedReason.AMBIGUOUS, cited.take(MAX_CANDIDATES))
            scope.size == 1 ->
                Anaphor.Resolved(scope.single(), ReferentSource.SINGLE_SOURCE)
            scope.isEmpty() ->
                Anaphor.Unresolved(UnresolvedReason.NO_REFERENT)
            else -> Anaphor.Unresolved(UnresolvedReason.AMBIGUOUS, scope.take(MAX_CANDIDATES))
        }
    }

    private sealed interface Anaphor {
        data class Resolved(val handle: String, val via: ReferentSource) : Anaphor
        data class Unresolved(
            val reason: UnresolvedReason,
            val candidates: List<String> = emptyList(),
        ) : Anaphor
    }

    private fun MatchResult.ordinal(): Int? {
        // Looking up a named group the pattern lacks throws on the JVM; OTHER_ONE and the
        // this/that pattern have no "ordinal" group. runCatching turns that into null.
        val raw = runCatching { groups["ordinal"]?.value }.getOrNull() ?: return null
        val normalized = raw.lowercase()
        // Words and suffixed forms come from ORDINALS, while the bare digits 1-8 from the "option
        // N" pattern fall through to toIntOrNull.
        return ORDINALS[normalized] ?: normalized.toIntOrNull()
    }

    private fun priorFragments(history: List<ChatMessage>): List<PriorFragment> {
        var remaining = priorContextBytes
        val chosen = mutableListOf<PriorFragment>()
        // Turn ids are listed in reverse order of first appearance, so messages of the newest turn
        // get turnsBack 1.
        val turnOrder = history.map { it.turnId }.distinct().reversed()
        // Walk newest first, skipping messages that no longer fit the byte budget.
        for (message in history.asReversed()) {
            val bytes = message.content.encodeToByteArray().size
            // An oversized message is skipped rather than ending the walk, so older, smaller ones
            // may still fit. With a budget of 100 and sizes 80, 50, 15 from newest back, the 80
            // and 15 are taken and 5 bytes remain.
            if (bytes > remaining) continue
            remaining -= bytes
            chosen +=
                PriorFragment(
                    role = message.role,
                    text = message.content,
                    turnsBack = turnOrder.indexOf(message.turnId) + 1,
                    messageId = message.id,
                )
            if (chosen.size == MAX_FRAGMENTS) break
        }
        // Fragments are collected newest first and returned in chronological order.
        return chosen.asReversed()
    }

    companion object {
        private const val MAX_FRAGMENTS = 4
        private const val MAX_CANDIDATES = 8
        /**
         * The same pattern both detects a mention in ANAPHORA and routes it to resolveOther in
         * resolveAnaphor.
         */
        private val OTHER_ONE =
            Regex("(?i)\\bthe\\s+other\\s+(?:one|document|file|source|chapter|section)\\b")
        private val ORDINALS = mapOf(
            "first" to 1, "1st" to 1,
            "second" to 2, "2nd" to 2,
            "third" to 3, "3rd" to 3,
            "fourth" to 4, "4th" to 4,
            "fifth" to 5, "5th" to 5,
            "sixth" to 6,
            "seventh" to 7,
            "eighth" to 8,
            "one" to 1, "two" to 2, "three" to 3, "four" to 4, "five" to 5,
        )
        /**
         * The list order sets the order in which mentions are resolved. Only the second and third
         * patterns capture an "ordinal" group.
         */
        private val ANAPHORA =
            listOf(
                OTHER_ONE,
                Regex(
                    "(?i)\\b(?:the\\s+)?(?<ordinal>first|second|third|fourth|fifth|sixth|seventh|eighth|1st|2nd|3rd|4th|5th)\\s+(?:one|option|choice|document|file|source)\\b",
                ),
                Regex(
                    "(?i)\\b(?:option|choice|number)\\s+(?<ordinal>one|two|three|four|five|[1-8])\\b",
                ),
                Regex(
                    "(?i)\\b(?:that|this)\\s+(?:chapter|section|document|file|source|paper|report|book|pdf|one)\\b",
                ),
            )

        /**
         * This applies the same back-reference tests that build uses to decide whether to gather
         * prior fragments, minus the selected-choice case.
         */
        fun mentionsPriorReferent(message: String): Boolean =
            ANAPHORA.any { it.containsMatchIn(message) } ||
                RequestConstraintsRecognizer.recognize(message).priorAnswerItem != null
    }
}
