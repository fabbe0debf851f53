package com.dordatro.desktop.core.agent.prompt

import com.dordatro.desktop.core.agent.RunBudget
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

/**
 * The [RunPrompts] of a chat run. It handles four concerns behind the
 * capability's one method:
 *
 *  - **Remembered choices:** a remembered choice that is still offered answers
 *    at once — no event, no pause.
 *  - **One open prompt per run:** concurrent askers of the same question share
 *    the answer rather than stacking prompts.
 *  - **A count limit:** once a run has raised [maxPrompts] prompts, further
 *    ones are refused with their dismissed choice.
 *  - **Pause the clock:** [budget] is paused while the user has the question.
 */
class EngineRunPrompts(
    private val send: suspend (ChatExecutionEvent) -> Unit,
    private val ports: RunPromptPorts,
    private val runId: String,
    private val budget: RunBudget,
    private val maxPrompts: Int = MAX_PROMPTS_PER_RUN,
) : RunPrompts {

    /**
     * Counts every asker that took the empty slot, refused ones included; shared asks never count.
     * The count also numbers the prompt ids.
     */
    private val raised = AtomicInteger(0)

    /** The one unanswered prompt of this run, awaiting its user. */
    private val open = AtomicReference<OpenPrompt?>(null)

    override suspend fun ask(prompt: RunPrompt): RunPromptChoice {
        // A remembered choice still has to be *offered* to be honoured.
        val remembered = ports.remembered.get(prompt.kind)
        if (remembered != null && remembered in prompt.choices) {
            log(prompt, OUTCOME_REMEMBERED)
            return remembered
        }

        val mine = OpenPrompt(prompt)
        // Only the asker that swaps the empty slot for its own prompt raises the event and pauses
        // the budget.
        if (!open.compareAndSet(null, mine)) {
            // Someone else owns this run's open prompt: share the answer.
            val current = open.get()
            // The owner may have released the slot between the failed swap and this read. Only an
            // equal prompt is shared.
            if (current == null || current.prompt != prompt) {
                // The slot is free again or holds a different prompt.
                return refused(prompt, REASON_OPEN)
            }
            log(prompt, OUTCOME_SHARED)
            // The owner completes this on every path, including a failure, so a sharer is not left
            // waiting.
            return current.decision.await()
        }

        // This caller now owns the run's open prompt.
        val ordinal = raised.incrementAndGet()
        // With the default limit of 3, the fourth owner is refused.
        if (ordinal > maxPrompts) {
            // Over the limit: release the slot and hear the dismissal.
            open.set(null)
            mine.decision.complete(prompt.dismissed)
            return refused(prompt, REASON_COUNT)
        }

        // For example, run "r1" and ordinal 2 give "r1:p2".
        val promptId = "$runId:p$ordinal"
        val dismissed = prompt.dismissed

        // Pin the clock the whole time the human has the question.
        budget.pause()
        val answer = try {
            ports.broker.await(promptId) {
                send(ChatExecutionEvent.PromptRequested(promptId, prompt))
            }.takeIf { it in prompt.choices } ?: dismissed
        } catch (failure: Throwable) {
            // Settle the clock and release anything still sharing this answer
            // with the dismissal before rethrowing.
            budget.resume()
            ports.broker.forget(promptId)
            open.set(null)
            mine.decision.complete(dismissed)
            throw failure
        }
        budget.resume()
        ports.broker.forget(promptId)
        // The slot is released and sharers get their answer before the store write below, so a
        // slow store does not hold them up.
        open.set(null)
        mine.decision.complete(answer)

        // Record the answer only when the prompt's rule asks for this choice.
        val rule = prompt.remember
        if (rule is RememberRule.Choice && answer == rule.choice) {
            remember(prompt, answer)
        }
        log(prompt, if (answer == prompt.dismissed) OUTCOME_DISMISSED else OUTCOME_ANSWERED)
        return answer
    }

    /** Stores the choice; a failure is only reported, the decision stands. */
    private suspend fun remember(prompt: RunPrompt, choice: RunPromptChoice) {
        try {
            ports.remembered.set(prompt.kind, choice)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failed: Exception) {
            ports.diagnostics.runPromptRememberFailed(prompt.kind.code, failed::class.simpleName)
        }
    }

    private fun refused(prompt: RunPrompt, reason: String): RunPromptChoice {
        ports.diagnostics.runPrompt(prompt.kind.code, OUTCOME_REFUSED, reason)
        return prompt.dismissed
    }

    private fun log(prompt: RunPrompt, outcome: String) =
        ports.diagnostics.runPrompt(prompt.kind.code, outcome)

    /** A prompt awaiting its user, and the answer every sharer receives. */
    private class OpenPrompt(val prompt: RunPrompt) {
        val decision = CompletableDeferred<RunPromptChoice>()
    }

    companion object {
        /** How many prompts a run may raise before further ones are refused. */
        const val MAX_PROMPTS_PER_RUN = 3

        const val REASON_OPEN = "OPEN"
        const val REASON_COUNT = "COUNT"

        const val OUTCOME_REMEMBERED = "remembered"
        const val OUTCOME_ANSWERED = "answered"
        const val OUTCOME_DISMISSED = "dismissed"
        const val OUTCOME_REFUSED = "refused"
        const val OUTCOME_SHARED = "shared"
    }
}
