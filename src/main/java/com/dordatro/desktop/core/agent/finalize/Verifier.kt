package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.agent.AgentRunException
import com.dordatro.desktop.core.agent.TurnKind
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.AgentRequestMetadata
import com.dordatro.desktop.core.ai.agent.ConservativeTokenEstimator
import com.dordatro.desktop.core.ai.agent.PromptSegment
import com.dordatro.desktop.core.ai.agent.ToolChoice
import com.dordatro.desktop.core.ai.agent.ToolDefinition

import kotlinx.coroutines.delay

/**
 * Judges verification batches with one verifier model call per batch and collects
 * the item failures, unverified answer ids and unconfirmed item types.
 */
class Verifier(private val deps: VerifierDependencies) {
    private enum class Applicability {
        /** The verdict supports the item. */
        PASS,

        /** A judged verdict that does not support the item. */
        FAIL,

        /** A verdict the item's type does not allow; such rows are never judged. */
        FORBIDDEN,
    }

    private fun applicability(
        item: VerificationItem,
        verdict: VerificationVerdict,
    ): Applicability = when (item) {
        is VerificationItem.Answer -> when (verdict) {
            VerificationVerdict.SUPPORTED -> Applicability.PASS
            // A coverage statement cannot be non-factual.
            VerificationVerdict.NON_FACTUAL -> when (item.unit) {
                is AnswerUnit.Coverage -> Applicability.FORBIDDEN
                else -> Applicability.PASS
            }
            // An answer item never takes these verdicts. Every other non-supporting verdict counts
            // as a judged failure.
            VerificationVerdict.NOT_APPLICABLE,
            VerificationVerdict.MISSING_FROM_ANSWER,
            -> Applicability.FORBIDDEN
            else -> Applicability.FAIL
        }
        is VerificationItem.Sentinel -> when (verdict) {
            VerificationVerdict.SUPPORTED -> Applicability.PASS
            VerificationVerdict.NON_FACTUAL,
            VerificationVerdict.NOT_APPLICABLE,
            VerificationVerdict.UNMAPPED_FACTUAL,
            -> Applicability.FORBIDDEN
            else -> Applicability.FAIL
        }
        is VerificationItem.Agenda -> when (verdict) {
            VerificationVerdict.SUPPORTED -> Applicability.PASS
            VerificationVerdict.NON_FACTUAL,
            VerificationVerdict.UNMAPPED_FACTUAL,
            -> Applicability.FORBIDDEN
            // Only conditional obligations may be NOT_APPLICABLE.
            VerificationVerdict.NOT_APPLICABLE -> if (item.obligation.conditional) {
                Applicability.PASS
            } else {
                Applicability.FORBIDDEN
            }
            else -> Applicability.FAIL
        }
    }

    suspend fun review(
        plan: VerificationPlan,
        pkg: VerificationPackage,
    ): ReviewResult {
        val failures = mutableListOf<ItemFailure>()
        val unverified = mutableListOf<String>()
        val unconfirmed = mutableListOf<String>()
        // One reask in total, shared by all batches of the review.
        var reasksLeft = 1
        for (batch in plan.batches) {
            var pending = batch.items
            val rows = mutableMapOf<String, VerificationRow>()
            var attempt = 0
            while (true) {
                attempt++
                judge(VerificationBatch(batch.batchId, pending), pkg, attempt, rows)
                // Rows with a forbidden verdict never enter rows, so their items stay pending and
                // are asked again, just like items the reply skipped.
                pending = pending.filter { it.id !in rows }
                // The single reask is shared by every batch, so once an earlier batch has spent
                // it, later batches get one call each. A batch therefore gets at most two calls,
                // and only the first batch that needs a reask receives one.
                if (pending.isEmpty() || reasksLeft == 0) break
                reasksLeft--
            }
            // Items still unjudged: answer ids are unverified, everything else is
            // recorded by its type.
            pending.forEach { item ->
                when (item) {
                    is VerificationItem.Answer -> unverified.add(item.id)
                    else -> unconfirmed.add(typeOf(item))
                }
            }
            // The lookup cannot miss, because judge only stores rows whose id belongs to the
            // batch's items.
            val byId = batch.items.associateBy { it.id }
            rows.forEach { (id, row) ->
                val item = byId.getValue(id)
                if (applicability(item, row.verdict) != Applicability.PASS) {
                    // Record verdict, reason and item type.
                    failures.add(ItemFailure(id, row.verdict, setOfNotNull(row.reason), typeOf(item)))
                }
            }
        }
        // The review passes only when there are no failures, no unverified answers and no
        // unconfirmed items.
        return if (failures.isEmpty() && unverified.isEmpty() && unconfirmed.isEmpty()) {
            ReviewResult.Passed
        } else {
            ReviewResult.Failed(failures, unverified, unconfirmed)
        }
    }

    /**
     * Sends one judging call for [batch] and merges the rows whose verdict is
     * judgeable for their assigned item into [judged] by id; a later row for the same
     * id replaces an earlier one. An unusable reply, missing items or rows for
     * unassigned ids are reported to the diagnostics.
     */
    private suspend fun judge(
        batch: VerificationBatch,
        pkg: VerificationPackage,
        attempt: Int,
        judged: MutableMap<String, VerificationRow>,
    ) {
        val rejectedExtras: Int
        var errors: String? = null
        // rejectedExtras is assigned on every branch, so it stays a val.
        val failure = when (val response = call(batch, pkg, attempt)) {
            is BatchResponse.Bad -> {
                rejectedExtras = 0
                errors = response.errors
                response.reason
            }
            is BatchResponse.Ok -> {
                val payload = response.payload
                // A reply for another batch keeps no rows, so every item of this batch remains
                // missing.
                if (payload.batchId != batch.batchId) {
                    rejectedExtras = 0
                    MalformedVerification.BATCH_ID_MISMATCH
                } else {
                    val byId = batch.items.associateBy { it.id }
                    // Rows for unassigned ids are counted here. Rows with a forbidden verdict are
                    // not counted; they show up as missing items instead.
                    rejectedExtras = payload.rows.count { it.id !in byId }
                    // Keep only rows for assigned items whose verdict is judgeable for
                    // that item.
                    payload.rows.filter { row ->
                        // Rows for unassigned ids are dropped.
                        val application = byId[row.id]?.let { applicability(it, row.verdict) }
                            ?: return@filter false
                        application in JUDGED
                    }.forEach { judged[it.id] = it }
                    null
                }
            }
        }
        val missing = batch.items.filter { it.id !in judged }
        // Nothing is reported when there is no failure, every item is judged and no extra rows
        // came back.
        if (failure == null && missing.isEmpty() && rejectedExtras == 0) return
        deps.diagnostics?.verifierReply(
            batchId = batch.batchId,
            attempt = attempt,
            reason = (failure ?: if (missing.isNotEmpty()) MalformedVerification.ITEM_SET_MISMATCH else null)?.name,
            assigned = batch.items.size,
            judged = batch.items.size - missing.size,
            missingTypes = missing.map { typeOf(it) },
            extra = rejectedExtras,
            // Summary of the argument parse error; null for every other outcome.
            errors = errors,
        )
    }

    /** The item's type as logged: UNIT, COVERAGE_STATEMENT, REQUEST_SENTINEL or the
        obligation's kind name. */
    private fun typeOf(item: VerificationItem): String = when (item) {
        is VerificationItem.Answer -> when (item.unit) {
            is AnswerUnit.Coverage -> "COVERAGE_STATEMENT"
            else -> "UNIT"
        }
        is VerificationItem.Agenda -> item.obligation.kind.name
        is VerificationItem.Sentinel -> "REQUEST_SENTINEL"
    }

    private sealed interface BatchResponse {
        data class Ok(val payload: VerificationPayload) : BatchResponse

        /** @param errors Summary of the argument parse error, if any. */
        data class Bad(val reason: MalformedVerification, val errors: String? = null) : BatchResponse
    }

    /** The verdicts offered for a batch: those not forbidden for at least one of its
     *  items. */
    private fun verdictsFor(batch: VerificationBatch): List<VerificationVerdict> =
        VerificationVerdict.entries.filter { verdict ->
            batch.items.any { applicability(it, verdict) != Applicability.FORBIDDEN }
        }

    /** Sends one verifier call for [batch] and decodes its reply. A network failure
     *  before the stream has started is retried once after a short pause. */
    private suspend fun call(
        batch: VerificationBatch,
        pkg: VerificationPackage,
        attempt: Int,
    ): BatchResponse {
        // A verdict is offered if at least one item in the batch allows it. A row can therefore
        // still carry a verdict that is forbidden for its own item, and judge drops such a row.
        val verdicts = verdictsFor(batch)
        val schema = VerificationPayload.schemaFor(batch.items.map { it.id }, verdicts)
        var request = AgentModelRequest(
            system = listOf(PromptSegment(VerifierInstruction.TEXT, cacheBreakpoint = true)),
            messages = listOf(AgentMessage.User(pkg.render(batch, reask = attempt > 1))),
            tools = listOf(
                ToolDefinition(
                    name = deps.tool.id.value,
                    description = deps.tool.description,
                    parameters = schema.toJson(),
                    strict = deps.binding.capabilities.strictFinishSchema,
                ),
            ),
            toolChoice = ToolChoice.Function(deps.tool.id.value),
            maxOutputTokens = deps.budget.maxOutputFor(TurnKind.VERIFIER),
            binding = deps.binding,
            idempotencyKey = deps.idempotencyKeys(),
            metadata = AgentRequestMetadata(0, 1, 1),
        )
        // Let the egress hook rewrite the outgoing request.
        request = deps.egress?.outbound(request) ?: request
        // The estimate is taken after the egress hook, so the admitted budget matches the request
        // that is actually sent.
        val predicted = deps.estimator(request)
        deps.budget.admitModelTurn(TurnKind.VERIFIER, predicted, request.maxOutputTokens).orThrow()

        var streamPass = 1
        while (true) {
            var started = false
            var terminal: AgentModelEvent? = null
            // Only the last Completed or Failed event in the stream is kept.
            deps.provider.stream(request).collect { event ->
                if (event is AgentModelEvent.Started) started = true
                if (event is AgentModelEvent.Completed || event is AgentModelEvent.Failed) {
                    terminal = event
                }
            }
            // The retry happens only on the first pass, only when no Started event was seen, and
            // only when the last terminal event is a NetworkUnavailable failure. Both passes share
            // the single budget admission made above.
            if (streamPass == 1 && !started &&
                (terminal as? AgentModelEvent.Failed)?.error == AIError.NetworkUnavailable
            ) {
                // Nothing started yet: retry once after a pause.
                delay(RECONNECT_MILLIS)
                streamPass++
                continue
            }
            val end = terminal
            if (end is AgentModelEvent.Completed) {
                // Meter the output conservatively from the reply's bytes.
                val outputBytes = end.text.encodeToByteArray().size +
                    end.toolCalls.sumOf { it.arguments.encodeToByteArray().size }
                val estimate = ConservativeTokenEstimator.tokensForBytes(
                    ConservativeTokenEstimator.ByteClasses(outputBytes.toLong(), 0L),
                    deps.binding.tokenizer,
                )
                deps.budget.completeModelTurn(end.usage, estimate)
                return decode(end)
            }
            if (end is AgentModelEvent.Failed) {
                fail(end.error)
            }
            // This is reached when the stream ends with no Completed or Failed event, and also
            // after the retry when the failure is of a different kind.
            fail(AIError.StreamInterrupted)
        }
    }

    /** Releases the turn's reservation and ends the run with a provider failure. */
    private fun fail(error: AIError): Nothing {
        // A null usage with a zero estimate releases the reservation made by admitModelTurn.
        deps.budget.completeModelTurn(null, 0L)
        throw AgentRunException(
            code = AgentErrorCode.AGENT_PROVIDER_FAILED,
            message = "verifier batch failed",
            providerError = error,
        )
    }

    /** Decodes the reply: exactly one call to the verifier tool whose arguments parse
     *  and decode into a payload. */
    private fun decode(completed: AgentModelEvent.Completed): BatchResponse {
        if (completed.toolCalls.isEmpty()) return BatchResponse.Bad(MalformedVerification.NO_CALL)
        // The count checks come first so that single() below cannot throw.
        if (completed.toolCalls.size > 1) return BatchResponse.Bad(MalformedVerification.SEVERAL_CALLS)
        val call = completed.toolCalls.single()
        if (call.name != deps.tool.id.value) return BatchResponse.Bad(MalformedVerification.WRONG_TOOL)
        val arguments = try {
            ToolArguments.parse(deps.tool.inputSchema, call.arguments, deps.tool.maxArgumentBytes)
        } catch (e: ToolArgumentException) {
            // Parse again with the malformed rows left out.
            ToolArguments.parseWithoutBadRows(
                schema = deps.tool.inputSchema,
                raw = call.arguments,
                maxBytes = deps.tool.maxArgumentBytes,
                arrayField = "rows",
                original = e,
            ) ?: return BatchResponse.Bad(
                MalformedVerification.ARGUMENTS_INVALID,
                e.logSummary(),
            )
        }
        // The payload limits come from the budget profile.
        return when (val decoded = VerificationPayload.decode(arguments, deps.budget.profile.limits)) {
            is VerificationDecode.Valid -> BatchResponse.Ok(decoded.payload)
            is VerificationDecode.Invalid -> BatchResponse.Bad(MalformedVerification.PAYLOAD_INVALID)
        }
    }

    private companion object {
        /** Verdict classes kept as judged rows. */
        val JUDGED = setOf(Applicability.PASS, Applicability.FAIL)

        /** Pause before the single reconnect attempt. */
        const val RECONNECT_MILLIS: Long = 500L
    }
}
