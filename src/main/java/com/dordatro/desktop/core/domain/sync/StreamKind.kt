/*
 * Converts stream codes to entries and back; fromCode returns null when no entry matches.
 */
package com.dordatro.desktop.core.domain.sync

// Wire `stream_kind` code.
enum class StreamKind(val code: Int) {
    ACCOUNT_PRIVATE(1),
    BRAIN(2),
    MEMBER_PRIVATE(3);

    companion object {
        fun fromCode(code: Int): StreamKind? = entries.firstOrNull { it.code == code }
    }
}
