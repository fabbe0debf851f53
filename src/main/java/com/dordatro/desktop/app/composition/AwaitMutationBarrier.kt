package com.dordatro.desktop.app.composition

/** Mutation barrier: runs the given freeze. */
class AwaitMutationBarrier(private val freeze: () -> Unit) {
    suspend operator fun invoke() {
        // The freeze is not a suspend call, so it runs inline and blocks this coroutine.
        freeze()
    }
}
