package com.dordatro.desktop.core.crypto

/** Identity-binding state: [HOME], [COPIED], or [UNKNOWN]. */
enum class IdentityBinding {
    HOME,
    COPIED,
    /**
     * Reordering these constants changes their ordinals.
     */
    UNKNOWN,
}
