package com.dordatro.desktop.core.ai.agent

/**
 * A pinned `bytes-per-token` ratio pair, split between ASCII and non-ASCII text.
 */
data class TokenizerBound(val asciiBytesPerToken: Double, val otherBytesPerToken: Double) {
    /**
     * With these ratios, 300 ASCII bytes estimate to 100 tokens, and 300 non-ASCII bytes to 300.
     */
    companion object {
        /** The conservative pinned default: ASCII `~1 token/3 bytes`, non-ASCII `~1 token/byte`. */
        val CONSERVATIVE_DEFAULT: TokenizerBound = TokenizerBound(asciiBytesPerToken = 3.0, otherBytesPerToken = 1.0)
    }
}
