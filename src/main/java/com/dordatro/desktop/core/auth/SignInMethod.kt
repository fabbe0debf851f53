package com.dordatro.desktop.core.auth

/**
 * Which identity-provider method completed sign-in.
 */
enum class SignInMethod {
    GOOGLE,
    MICROSOFT,
    PASSWORD,
    MAGIC_CODE,

    /** Catch-all for unrecognized values. */
    OTHER;

    companion object {
        /**
         * Maps a sign-in method wire value to a [SignInMethod]. `null` or
         * blank yields `null`; an unrecognized value yields [OTHER].
         */
        fun fromWire(value: String?): SignInMethod? {
            // Input is trimmed and lowercased first, so " GoogleOAuth " maps to GOOGLE, and a
            // whitespace-only value becomes "" and yields null.
            val normalized = value?.trim()?.lowercase() ?: return null
            return when (normalized) {
                "google", "googleoauth" -> GOOGLE
                "microsoft", "microsoftoauth" -> MICROSOFT
                "password" -> PASSWORD
                "magic_code", "magiccode", "magicauth" -> MAGIC_CODE
                "" -> null
                else -> OTHER
            }
        }
    }
}
