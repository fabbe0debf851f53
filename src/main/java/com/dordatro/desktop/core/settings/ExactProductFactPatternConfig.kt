/*
 * Serializable pairing of an ExactProductFactKind name with a regex, which isValid checks before
 * use.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class ExactProductFactPatternConfig(
    val fact: String,
    val regex: String,
) {
    fun isValid(): Boolean =
        ExactProductFactKind.entries.any { it.name == fact } &&
            compiles(regex) &&
            (fact != "FORMAT_SUPPORT" || Regex(regex).toPattern().matcher("").groupCount() >= 1)
}
