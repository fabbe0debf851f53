package com.dordatro.desktop.core.agent.finalize

/**
 * Decides which link destinations may survive sanitization.
 */
fun interface LinkPolicy {
    fun allows(destination: String): Boolean

    companion object {
        /** Longest destination accepted. */
        private const val MAX_URL_LENGTH = 2048

        /**
         * The host allows only letters, digits, dots and hyphens, so userinfo with `@` never
         * matches. A path, query or fragment must begin with `/`, `?` or `#`.
         */
        private val SAFE_HTTPS =
            Regex("^https://[A-Za-z0-9.-]+(?::\\d{1,5})?(?:[/?#][^\\s<>\"'`\\\\()]*)?$")

        /**
         * HTTPS-only allowlist: destinations with userinfo, other schemes, whitespace or the characters
         * `< > " ' `` ` `` \ ( )` are denied, and the rest must start with one of [prefixes]. An empty
         * list denies every destination.
         */
        fun allowListed(prefixes: List<String>): LinkPolicy = LinkPolicy { url ->
            url.length <= MAX_URL_LENGTH &&
                SAFE_HTTPS.matches(url) &&
                prefixes.any { url.startsWith(it) }
        }
    }
}
