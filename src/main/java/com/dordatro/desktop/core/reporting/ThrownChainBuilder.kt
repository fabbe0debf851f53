package com.dordatro.desktop.core.reporting

import java.net.UnknownHostException
import kotlinx.serialization.SerializationException

/**
 * Builds the structured [ThrownChain] from a **live** [Throwable].
 *
 *  - **No deep trace.** The top [maxFrames] frames of each throwable are kept, not the whole tree.
 *  - **Bounded cause chain.** At most [MAX_CAUSES] throwables are described, and each at most once.
 *  - **No quoted input.** Messages go through [MessageCleaner], except for exception types that quote their
 *    own input (see [quotesItsInput]), whose messages are withheld entirely.
 */
internal class ThrownChainBuilder(
    private val cleaner: MessageCleaner,
    private val maxFrames: Int = MAX_FRAMES,
) {

    fun build(throwable: Throwable): ThrownChain {
        // Throwable's own equals is identity, so this set records which throwables were already
        // described; a cause pointing back to an earlier link ends the chain.
        val seen = mutableSetOf<Throwable>()
        // The sequence is lazy and stops at a null cause, so causes are walked only until a repeat
        // or MAX_CAUSES links, whichever comes first.
        val chain = generateSequence(throwable) { it.cause }
            // Stops at the first throwable already described, so a cause chain that loops back on itself
            // is not described twice.
            .takeWhile { seen.add(it) }
            .take(MAX_CAUSES)
            .map { thrown(it) }
            .toList()
        return ThrownChain(chain)
    }

    private fun thrown(throwable: Throwable): Thrown {
        // A withheld message is recorded as null, the same as a throwable that has no message.
        val withholdMessage = quotesItsInput(throwable)
        return Thrown(
            type = throwable.javaClass.name,
            message = if (withholdMessage) null else cleaner.clean(throwable.message),
            frames = throwable.stackTrace.take(maxFrames).map { frame ->
                Frame(
                    module = frame.className,
                    function = frame.methodName,
                    file = frame.fileName,
                    line = frame.lineNumber.takeIf { it > 0 },
                    // Decided by package name, not by where the description is built.
                    inApp = frame.className.startsWith(APP_PACKAGE),
                )
            },
        )
    }

    /**
     * Does this exception type quote caller-supplied data in its own *message*? Such messages are withheld
     * rather than passed to [cleaner].
     */
    private fun quotesItsInput(throwable: Throwable): Boolean = throwable is SerializationException ||
        throwable is UnknownHostException

    companion object {
        /**
         * The trailing dot keeps packages that merely begin with "com.dordatro" from counting as
         * application code.
         */
        const val APP_PACKAGE = "com.dordatro."

        /** How many stack frames of each throwable are kept, from the top. */
        const val MAX_FRAMES = 60

        /** How many links of the cause chain are described at most. */
        const val MAX_CAUSES = 8
    }
}
