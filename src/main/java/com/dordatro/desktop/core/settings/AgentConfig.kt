package com.dordatro.desktop.core.settings

/** True when [pattern] is not blank and compiles as a regular expression. */
internal fun compiles(pattern: String): Boolean {
    // An empty pattern would compile and match every string.
    val candidate = pattern.takeIf(String::isNotBlank) ?: return false
    return runCatching { Regex(candidate) }.isSuccess
}
