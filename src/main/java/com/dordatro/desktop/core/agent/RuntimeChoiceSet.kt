package com.dordatro.desktop.core.agent

/**
 * A handle together with its list of [choices], each a pair of strings.
 */
public data class RuntimeChoiceSet(
    val handle: String,
    val choices: List<Pair<String, String>>,
)
