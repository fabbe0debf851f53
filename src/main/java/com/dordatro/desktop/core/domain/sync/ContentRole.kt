package com.dordatro.desktop.core.domain.sync

/**
 * The role of one content block of a payload, identified by a stable integer [code]. [fromCode] returns null
 * for an unknown code.
 */
enum class ContentRole(val code: Int) {
    /**
     * Changing or reusing a code makes fromCode map it to another role.
     */
    ORIGINAL_SOURCE(1), CANONICAL_TEXT(2), SNAPSHOT(3), PII_SPANS(4);

    companion object {
        fun fromCode(code: Int): ContentRole? = entries.firstOrNull { it.code == code }
    }
}
