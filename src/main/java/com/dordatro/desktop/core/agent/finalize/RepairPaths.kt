package com.dordatro.desktop.core.agent.finalize

/**
 * Converts detailed semantic-repair diagnostics into small structural hints of the form `CODE@path`.
 * Only well-formed codes and field paths are kept; anything else becomes `OTHER`.
 */
object RepairPaths {
    fun of(issues: List<String>, limit: Int): List<String> = issues
        .take(limit)
        .map { issue ->
            val code = issue.substringBefore(':')
            // An issue with no colon gets an empty path, which fails SAFE_PATH and becomes OTHER.
            val raw = issue.substringAfter(':', "")
            val path = if (code == UNKNOWN_FIELD) {
                // The unknown field name is never echoed. For example,
                // "UNKNOWN_FIELD:$.coverageStatement.foo" becomes
                // "UNKNOWN_FIELD@$.coverageStatement.?".
                val parent = KNOWN_PARENTS.firstOrNull { raw.startsWith("$it.") } ?: "$"
                "$parent.?"
            } else raw
            if (CODE.matches(code) && SAFE_PATH.matches(path)) "$code@$path" else "OTHER"
        }
        .distinct()

    private val SAFE_PATH = Regex("^\\$(?:\\.(?:[A-Za-z][A-Za-z0-9_]{0,47}|\\?)|\\[\\d{1,5}])*$")
    private val CODE = Regex("[A-Z][A-Z0-9_]{1,63}")
    private const val UNKNOWN_FIELD = "UNKNOWN_FIELD"
    private val KNOWN_PARENTS = listOf("\$.coverageStatement")
}
