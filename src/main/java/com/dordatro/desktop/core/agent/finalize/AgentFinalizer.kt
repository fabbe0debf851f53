package com.dordatro.desktop.core.agent.finalize

/** Maximum number of distinct issue codes kept in a diagnosis. */
private const val MAX_LOGGED_ISSUE_CODES = 4

/**
 * The compact, code-only provenance of a finalization failure: the [stage]
 * plus up to [MAX_LOGGED_ISSUE_CODES] distinct codes from [issues], each
 * reduced to the part before any ':' and '@'.
 */
internal fun finalizationDiagnosis(stage: String, issues: List<String>): String {
    // For example, "a:b@c" and "x@y:z" reduce to "a" and "x", and repeats collapse after reducing.
    val codes = issues
        .map { it.substringBefore(':').substringBefore('@') }
        .filter { it.isNotBlank() }
        .distinct()
        .take(MAX_LOGGED_ISSUE_CODES)
    // With no usable codes, the diagnosis is the bare stage, without '@'.
    return if (codes.isEmpty()) {
        stage
    } else {
        "$stage@${codes.joinToString("+")}"
    }
}
