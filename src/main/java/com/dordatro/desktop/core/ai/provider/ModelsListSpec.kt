/*
 * Serializable settings for fetching and filtering a provider's model list; validate collects
 * every problem as a message instead of stopping at the first.
 */
package com.dordatro.desktop.core.ai.provider

import kotlinx.serialization.Serializable

/** How to enumerate a provider's models. */
@Serializable
data class ModelsListSpec(
    val url: String,
    val auth: AuthSpec? = null,
    val headers: Map<String, String> = emptyMap(),
    val itemsPath: String = "data",
    val idPath: String = "id",
    val namePath: String? = null,
    val idStripPrefix: String? = null,
    val require: RequireRule? = null,
    val includeIdRegex: String? = null,
    val excludeIdRegex: String? = null,
) {
    /**
     * Messages from nested auth and require checks get a "models." prefix so each names its field
     * path; an empty list means nothing failed.
     */
    fun validate(): List<String> = buildList {
        addAll(validateUrl(url, "models.url"))
        auth?.validate()?.forEach { add("models.$it") }
        if (idPath.isBlank()) add("models.idPath must not be blank")
        require?.validate()?.forEach { add("models.$it") }
        // A null from compiles counts as failure; an absent regex is skipped.
        if (includeIdRegex != null && compiles(includeIdRegex) == null) add("models.includeIdRegex does not compile")
        if (excludeIdRegex != null && compiles(excludeIdRegex) == null) add("models.excludeIdRegex does not compile")
    }
}
