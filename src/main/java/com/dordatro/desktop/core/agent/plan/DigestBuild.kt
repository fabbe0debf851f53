package com.dordatro.desktop.core.agent.plan

/** Result of building the digest for one request. */
sealed interface DigestBuild {
    /**
     * The digest met the char cap and, when checked, the token room.
     */
    data class Built(val digest: ConversationDigest) : DigestBuild

    /** The digest could not be trimmed to fit its caps. */
    data object TooLarge : DigestBuild
}
