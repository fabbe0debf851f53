/*
 * Key scopes with integer codes 1 to 3; fromCode returns null for any other code.
 */
package com.dordatro.desktop.core.domain.sync

enum class KeyScope(val code: Int) {
    ACCOUNT_PRIVATE(1),
    BRAIN(2),
    MEMBER_PRIVATE(3);

    companion object {
        fun fromCode(code: Int): KeyScope? = entries.firstOrNull { it.code == code }
    }
}
