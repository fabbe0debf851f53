package com.dordatro.desktop.core.agent.finalize

/** Adds two integers; the function form of `Int::plus`. */
internal object AskOrSettleSum : (Int, Int) -> Int {
    /**
     * Int addition wraps silently on overflow, as `Int::plus` does.
     */
    override fun invoke(a: Int, b: Int): Int = a + b
}
