package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.RequestConstraints
import com.dordatro.desktop.core.agent.RequestedDepth
import com.dordatro.desktop.core.agent.RequestedFormat
import com.dordatro.desktop.core.agent.UnresolvedReason
import com.dordatro.desktop.core.agent.UnresolvedReference
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.search.intent.QueryIntent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Validates a provider argument document into a [ValidatedTurnPlan] or a
 * [PlanRejection], running the checks in order: schema and version, handle
 * existence and currency, kind-retrieval agreement, intent-coverage
 * contradictions, targeted-retrieval targets, literal preservation, answer
 * language and locators. Only a plan that passes every check is minted.
 */
object TurnPlanValidator {

    fun validate(input: PlanValidationInput): PlanValidation {
        val parsed = parse(input.arguments)
        if (parsed !is Parsed.Ok) {
            return PlanValidation.Rejected((parsed as Parsed.Refused).rejection)
        }
        // Runs before Fields and every check, so an OTHER plan carries no references, intent or
        // exact phrase into them.
        val wire = bounded(parsed.wire)
        val fields = Fields(wire)
        // Ordered checks; the first failure wins and names the rejection.
        val checks = listOf<() -> PlanRejection?>(
            { handles(wire, input) },
            { kindRetrieval(fields) },
            { intentCoverage(wire, fields) },
            { literals(wire, fields, input.literals) },
            { languageAndLocators(wire) },
        )
        checks.firstNotNullOfOrNull { it() }?.let { return PlanValidation.Rejected(it) }
        // plan() relies on handles() and languageAndLocators() having passed. Its checkNotNull
        // calls and the item-path `!!` hold only because a failing plan never reaches here.
        return PlanValidation.Valid(plan(wire, fields, input))
    }

    private sealed interface Parsed {
        data class Ok(val wire: TurnPlanWire) : Parsed
        data class Refused(val rejection: PlanRejection) : Parsed
    }

    private fun parse(arguments: String): Parsed {
        val element = runCatching {
            Json.parseToJsonElement(arguments)
        }.getOrNull() ?: return Parsed.Refused(PlanRejection.SCHEMA)
        val root = element as? JsonObject ?: return Parsed.Refused(PlanRejection.SCHEMA)
        val version = (root["schemaVersion"] as? JsonPrimitive)?.intOrNull
        // A missing or non-integer version passes this step and is left to the schema parse.
        if (version != null && version != 1) {
            return Parsed.Refused(PlanRejection.UNKNOWN_SCHEMA_VERSION)
        }
        return try {
            // Missing `retrieval`/`coverage` get their defaults before the schema parse.
            val completed = withDefaults(root)
            // The byte cap measures the completed document, so the added defaults count toward the
            // 8192 bytes.
            val planArguments = ToolArguments.parse(
                schema = TurnPlanSchema.SCHEMA,
                argumentsJson = completed.toString(),
                maxArgumentBytes = TurnPlanSchema.MAX_ARGUMENT_BYTES,
            )
            Parsed.Ok(TurnPlanWire.from(planArguments))
        } catch (e: ToolArgumentException) {
            Parsed.Refused(PlanRejection.SCHEMA)
        }
    }

    /**
     * Supplies defaults for the `retrieval` and `coverage` members. A missing
     * `retrieval` defaults to AGENT for an OTHER kind; for any other kind the
     * document is left untouched and the schema names the absent member. A
     * missing `coverage` defaults by the retrieval: UNCERTAIN for a searched
     * retrieval (FULL/TARGETED), FOCUSED otherwise.
     */
    private fun withDefaults(element: JsonObject): JsonObject {
        val kind = (element["kind"] as? JsonPrimitive)?.content
        val proposed = (element["retrieval"] as? JsonPrimitive)?.content
            ?: if (kind == "OTHER") "AGENT" else return element
        val searched = proposed == "FULL" || proposed == "TARGETED"
        // Only an absent coverage is defaulted; a present value is passed on unchanged. For
        // example, REUSE_PRIOR with no coverage gets FOCUSED.
        val coverage = element["coverage"] ?: JsonPrimitive(if (searched) "UNCERTAIN" else "FOCUSED")
        return JsonObject(
            element + mapOf("retrieval" to JsonPrimitive(proposed), "coverage" to coverage),
        )
    }

    /** The resolved kind/retrieval/coverage the later checks read. */
    private class Fields(wire: TurnPlanWire) {
        val kind = PlannedTurnKind.valueOf(wire.kind)
        /** The retrieval the provider REQUESTED (validated against the kind). */
        val proposed = PlanRetrieval.valueOf(wire.retrieval)
        /**
         * A challenge stores FULL, but kindRetrieval and PlanExecution.derive read the proposal. A
         * challenge proposing REUSE_PRIOR is therefore stored as FULL and executed from
         * REUSE_PRIOR.
         */
        private val challenge = kind == PlannedTurnKind.CHALLENGE_PRIOR

        /** The stored retrieval: a challenge always stores FULL, any other kind its proposal. */
        val retrieval = if (challenge) PlanRetrieval.FULL else proposed

        /**
         * Whether the turn searches the corpus: a FULL or TARGETED proposal, or any
         * challenge. The retrieval intent is kept only for such a turn.
         */
        val acquires = proposed == PlanRetrieval.FULL || proposed == PlanRetrieval.TARGETED || challenge
        /**
         * The intent name is converted even when it is then dropped. Dropping it means
         * intentCoverage sees no contradiction for a REUSE_PRIOR or AGENT turn.
         */
        val intent: QueryIntent? = wire.retrievalIntent?.let { QueryIntent.valueOf(it) }
            .let { if (acquires) it else null }
        val coverage = PlanCoverage.valueOf(wire.coverage)
    }

    private fun handles(wire: TurnPlanWire, input: PlanValidationInput): PlanRejection? {
        val digest = input.digest
        // Existence: every turn reference names a known thread turn.
        val turnsKnown = wire.priorTurnRefs.all { TURN_HANDLE.matches(it) && digest.turn(it) != null }
        if (!turnsKnown) return PlanRejection.UNKNOWN_TURN_HANDLE
        wire.priorAnswerItem?.let { item ->
            val handle = ITEM_PATH.matchEntire(item)?.let { digest.turn(it.groupValues[1]) }
            if (handle == null) return PlanRejection.UNKNOWN_TURN_HANDLE
        }
        val wanted = wire.sourceRefs + wire.locations.map { it.sourceHandle }
        // A clarification reply may only name the offered choices; other kinds
        // name the digest's sources.
        val accepted = if (wire.kind == "CLARIFICATION_REPLY") {
            // For a clarification reply, a source handle that is not an offered choice is
            // rejected.
            digest.choiceHandles.toSet()
        } else {
            digest.sourceHandles
        }
        val knownSources = wanted.all { it in accepted }
        if (!knownSources) return PlanRejection.UNKNOWN_SOURCE_HANDLE
        // Each unresolved candidate must name a known source handle, a thread turn
        // handle, or an outline item path.
        val candidatesKnown = wire.unresolved.flatMap { it.candidateHandles }.all {
            // A candidate is checked for existence only. It is not included in the currency check
            // below.
            digest.sourceHandles.contains(it) || digest.turn(it) != null || it in digest.outline.itemPaths
        }
        if (!candidatesKnown) return PlanRejection.UNKNOWN_SOURCE_HANDLE
        // Currency: every named source handle must still be current.
        if (wanted.any { !input.current(it) }) return PlanRejection.STALE_HANDLE
        return null
    }

    private fun kindRetrieval(fields: Fields): PlanRejection? {
        // The `when` is exhaustive over PlannedTurnKind, so adding a kind fails to compile until
        // its allowed retrievals are listed.
        val allowed = when (fields.kind) {
            PlannedTurnKind.OTHER -> setOf(PlanRetrieval.AGENT)
            PlannedTurnKind.NEW_QUESTION,
            PlannedTurnKind.FOLLOW_UP_NEW_FACTS,
            PlannedTurnKind.CLARIFICATION_REPLY,
            -> setOf(PlanRetrieval.FULL)
            PlannedTurnKind.TRANSFORM_PRIOR -> setOf(PlanRetrieval.REUSE_PRIOR, PlanRetrieval.FULL)
            PlannedTurnKind.ELABORATE_PRIOR -> setOf(PlanRetrieval.TARGETED, PlanRetrieval.FULL)
            // A challenge may reuse the prior answer or search the corpus again.
            PlannedTurnKind.CHALLENGE_PRIOR -> setOf(
                PlanRetrieval.REUSE_PRIOR,
                PlanRetrieval.TARGETED,
                PlanRetrieval.FULL,
            )
        }
        return if (fields.proposed !in allowed) PlanRejection.KIND_RETRIEVAL_MISMATCH else null
    }

    private fun intentCoverage(wire: TurnPlanWire, fields: Fields): PlanRejection? {
        // Contradictions: an exhaustive or summary intent with FOCUSED coverage,
        // a direct read without a location, an exact search without an exact phrase.
        val contradictory = when (fields.intent) {
            QueryIntent.GLOBAL_SUMMARY,
            QueryIntent.EXHAUSTIVE_DOCUMENT_SEARCH,
            -> fields.coverage == PlanCoverage.FOCUSED
            QueryIntent.DIRECT_SOURCE_READ -> wire.locations.isEmpty()
            QueryIntent.EXACT_DOCUMENT_SEARCH -> wire.exactPhrase.isNullOrBlank()
            else -> false
        }
        if (contradictory) return PlanRejection.INTENT_COVERAGE_CONTRADICTION
        // A TARGETED choice must name what it targets.
        val named = wire.sourceRefs.isNotEmpty() || wire.locations.isNotEmpty() || wire.priorTurnRefs.isNotEmpty()
        return if (fields.proposed == PlanRetrieval.TARGETED && !named) PlanRejection.TARGETED_WITHOUT_TARGETS else null
    }

    /**
     * An OTHER plan drops its reference members, so the handles it names are
     * never checked: an OTHER plan is valid on its type alone.
     */
    private fun bounded(wire: TurnPlanWire): TurnPlanWire {
        if (wire.kind != PlannedTurnKind.OTHER.name) return wire
        return wire.copy(
            retrievalIntent = null,
            priorTurnRefs = emptyList(),
            sourceRefs = emptyList(),
            locations = emptyList(),
            unresolved = emptyList(),
            priorAnswerItem = null,
            exactPhrase = null,
        )
    }

    private fun literals(wire: TurnPlanWire, fields: Fields, literals: List<String>): PlanRejection? {
        // An OTHER turn carries no queryable text, so the check does not apply.
        if (fields.kind == PlannedTurnKind.OTHER) return null
        // Every literal must appear, ignoring case, in the exact phrase, the
        // standalone question or a search term.
        val queryable = listOfNotNull(wire.exactPhrase, wire.standaloneQuestion) + wire.searchTerms
        // With no queryable text at all, any literal, even an empty one, counts as missing. An
        // empty literal list always passes.
        val missing = literals.any { literal -> queryable.none { it.contains(literal, ignoreCase = true) } }
        return if (missing) PlanRejection.LITERAL_DROPPED else null
    }

    private fun languageAndLocators(wire: TurnPlanWire): PlanRejection? {
        // This checks only the shape, not whether the language is registered.
        if (!LANGUAGE_TAG.matches(wire.answerLanguage)) return PlanRejection.BAD_LANGUAGE_TAG
        if (wire.locations.any { PlanLocators.parse(it) == null }) return PlanRejection.BAD_LOCATOR
        return null
    }

    private fun plan(wire: TurnPlanWire, fields: Fields, input: PlanValidationInput): ValidatedTurnPlan {
        val unresolved = wire.unresolved.map {
            UnresolvedReference(
                phrase = it.phrase,
                reason = UnresolvedReason.valueOf(it.reason),
                candidates = it.candidateHandles.filter(input.digest.sourceHandles::contains),
                material = it.material,
            )
        }
        // The fallback reads the stored retrieval, so a challenge without an intent always falls
        // back as FULL. For example, FULL with no source refs gives BRAIN_SEMANTIC_QUERY.
        val fallbackIntent = fields.intent ?: when (fields.retrieval) {
            PlanRetrieval.FULL -> if (wire.sourceRefs.isEmpty()) {
                QueryIntent.BRAIN_SEMANTIC_QUERY
            } else {
                QueryIntent.SEMANTIC_DOCUMENT_QUERY
            }
            PlanRetrieval.TARGETED -> QueryIntent.SEMANTIC_DOCUMENT_QUERY
            else -> null
        }
        val item = wire.priorAnswerItem
        // Duplicates collapse to one reference each. The digest lookup succeeds because handles()
        // checked every turn handle.
        val priorTurnRefs = wire.priorTurnRefs.distinct().map { handle ->
            PriorTurnRef(handle, checkNotNull(input.digest.turn(handle)).turnId)
        }
        val locations = wire.locations.map { location ->
            PlannedLocation(location.sourceHandle, checkNotNull(PlanLocators.parse(location)))
        }
        val constraints = RequestConstraints(
            format = wire.format?.let { RequestedFormat.valueOf(it) },
            depth = wire.length?.let { RequestedDepth.valueOf(it) },
            // The first numeric segment of the item path.
            priorAnswerItem = item?.let {
                // ITEM_PATH's second group keeps its leading dot, so split yields an empty first
                // part and parts[1] is the first segment. For example, "t2.3.1" gives ".3.1", then
                // ["", "3", "1"], then 3. The match cannot fail here because handles() already
                // rejected a non-matching path, and four digits at most always fit an Int.
                val parts = ITEM_PATH.matchEntire(it)!!.groupValues[2].split('.')
                parts[1].toInt()
            },
        )
        val kind = fields.kind
        return ValidatedTurnPlan(
            kind = kind,
            retrieval = fields.retrieval,
            intent = fallbackIntent,
            coverage = fields.coverage,
            standaloneQuestion = wire.standaloneQuestion,
            searchQuery = wire.searchQuery?.takeIf { it != wire.standaloneQuestion },
            priorTurns = priorTurnRefs,
            sources = wire.sourceRefs.distinct(),
            locations = locations,
            exactPhrase = wire.exactPhrase,
            searchTerms = wire.searchTerms,
            requestedParts = wire.requestedParts,
            unresolved = unresolved,
            answerLanguage = wire.answerLanguage,
            constraints = constraints,
            priorAnswerItemPath = item,
            execution = PlanExecution.derive(kind, fields.proposed, fields.coverage, fallbackIntent, unresolved),
            schemaVersion = 1,
            promptVersion = input.promptVersion,
            fingerprint = PlanFingerprint.of(input.arguments, input.promptVersion),
        )
    }

    /** BCP-47-shaped: a primary tag plus optional subtags. */
    private val LANGUAGE_TAG = Regex("^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*$")

    /** A `tN` turn handle, t1 through t9. */
    private val TURN_HANDLE = Regex("^t[1-9]$")

    /** A `tN` item path: a turn handle followed by one to four dotted numeric segments. */
    private val ITEM_PATH = Regex("^(t[1-9])((?:\\.[0-9]{1,4}){1,4})$")
}
