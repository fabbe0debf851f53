package com.dordatro.desktop.core.ai.provider

import kotlinx.serialization.Serializable
import java.net.URI

/**
 * External provider catalog: the list of AI providers the app knows about, loaded from the
 * bundled resource or a per-install override.
 */
@Serializable
data class AiProviderCatalog(
    val catalogVersion: Int = CURRENT_VERSION,
    val providers: List<AiProviderEntry> = emptyList(),
) {
    /** Catalog-level problems (empty = loadable). Per-provider problems are on each entry. */
    fun validate(): List<String> = buildList {
        if (catalogVersion != CURRENT_VERSION) add("catalogVersion $catalogVersion is not supported")
        // Each repeated id is listed once. For example, ids a, b, a report "duplicate ids: a".
        val duplicateIds = providers.groupBy { it.id }.filterValues { it.size > 1 }.keys
        if (duplicateIds.isNotEmpty()) add("duplicate ids: ${duplicateIds.joinToString()}")
    }

    /**
     * The provider list the app can actually use: every valid, enabled entry, in catalog order,
     * followed by [AiProvider.custom]. Invalid entries are skipped (reported through [onInvalid])
     * rather than failing the whole load. The `custom` sentinel is always present and always last.
     *
     * Disabled entries are left out of the result.
     */
    fun usable(onInvalid: (String) -> Unit = {}): List<AiProvider> = buildList {
        for (entry in providers) {
            val problems = entry.validate()
            when {
                // Validation runs before the enabled check, so a disabled entry with problems
                // still reports them through onInvalid.
                problems.isNotEmpty() -> problems.forEach(onInvalid)
                !entry.enabled -> Unit
                else -> add(entry.toProvider())
            }
        }
        // Added after the loop, so an empty catalog yields just [custom].
        add(AiProvider.Custom)
    }

    companion object {
        const val CURRENT_VERSION = 1

        /** Bundled default catalog, shipped on the app classpath. */
        const val RESOURCE_PATH = "/config/ai-providers.json"

        /** Optional per-install override file name. */
        const val OVERRIDE_FILE_NAME = "ai-providers.json"
    }
}

/** Shared URL shape check: an absolute URL with a host. https required (http only on loopback). */
internal fun validateUrl(value: String, field: String): List<String> {
    // A malformed string makes URI throw. runCatching turns that into null, so it gets the same
    // "absolute URL" message as a hostless one.
    val uri = runCatching { URI(value) }.getOrNull()
    // Absolute AND hosted: strings such as "mailto:x" parse but have no host,
    // and would otherwise slip past with a null host.
    if (uri == null || uri.host.isNullOrBlank()) {
        return listOf("$field must be an absolute URL")
    }
    val allowed = uri.scheme == "https" ||
        (uri.scheme == "http" && (uri.host == "localhost" || uri.host == "127.0.0.1" || uri.host == "[::1]"))
    return if (allowed) emptyList()
    else listOf("$field must use https (http is allowed on loopback only)")
}

/** The compiled pattern, or null when it doesn't compile. */
internal fun compiles(pattern: String): Regex? = runCatching { Regex(pattern) }.getOrNull()
