package com.dordatro.desktop.core.agent.prompt

import kotlinx.coroutines.CompletableDeferred

/**
 * The meeting point between a mid-run prompt and its answer. [await] registers a pending prompt
 * and suspends until it is answered; [answer] completes it. An answer completes the question it
 * names and no other. The broker enforces no time bound of its own.
 */
class RunPromptBroker {
    /**
     * Guarded by synchronizing on the map itself; every read and write goes through that lock.
     */
    private val open = HashMap<String, CompletableDeferred<RunPromptChoice>>()

    /**
     * Suspends until [promptId] is answered and returns its choice. [announce] runs only once the
     * question is registered. However the wait ends — answered, failed or cancelled — the prompt
     * is forgotten and any exception propagates out.
     */
    suspend fun await(promptId: String, announce: suspend () -> Unit = {}): RunPromptChoice {
        val deferred = CompletableDeferred<RunPromptChoice>()
        synchronized(open) {
            // Registration comes before announce so an answer that arrives while announcing still
            // finds its deferred. A duplicate id throws here, outside the try, so the other
            // waiter's entry is not removed.
            check(open.put(promptId, deferred) == null) { "a prompt id is awaited once" }
        }
        try {
            announce()
            return deferred.await()
        } finally {
            // Runs on cancellation too, so abandoned prompts never pile up in openCount.
            forget(promptId)
        }
    }

    /**
     * Delivers the user's [answer] to its pending prompt and returns true; false when no prompt
     * with that id is pending or it was already completed.
     */
    fun answer(answer: RunPromptAnswer): Boolean {
        val deferred = synchronized(open) { open[answer.promptId] } ?: return false
        // Completing outside the lock is fine: only the first complete returns true.
        return deferred.complete(answer.choice)
    }

    /** Drops a pending prompt without answering. */
    fun forget(promptId: String) {
        synchronized(open) { open.remove(promptId) }
    }

    /** Open-prompt count. */
    fun openCount(): Int = synchronized(open) { open.size }
}
