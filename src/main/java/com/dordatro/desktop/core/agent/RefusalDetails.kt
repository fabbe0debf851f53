package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolArgumentError
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.ai.agent.EngineRefusalDetail

/**
 * Builds the fixed, engine-authored refusal-reason detail. Every string this
 * mints names only fixed vocabulary — issue codes, field/value names from the author's
 * own schema, the egress rejection KIND (never the rejected value), and a module's code —
 * and must fit the [EngineRefusalDetail] grammar. Each minter
 * returns null when its own output does not re-validate against that grammar, so a refusal
 * can never carry a malformed or unvetted interpolation and can only ever degrade
 * to the honest code.
 */
object RefusalDetails {
    /** At most this many distinct issues are cited, keeping the reason bounded. */
    const val MAX_ISSUES = 16

    /** Stands in for a path that does not start at the arguments root; it matches no step. */
    private const val MASK_ALL = " "

    /**
     * The lookahead rejects names longer than 32 characters outright rather than matching their
     * prefix, so an oversized key reads as "?".
     */
    private val NAME_STEP = Regex("^\\.([A-Za-z][A-Za-z0-9_]{0,31})(?![A-Za-z0-9_])")
    /**
     * An index of more than five digits fails here because "]" must follow, and it too reads as
     * "?".
     */
    private val INDEX_STEP = Regex("^\\[\\d{1,5}]")

    /**
     * The detail for an argument rejection: the engine issue codes, distinct and joined
     * in order, each with the path re-keyed to the SCHEMA's own field names and the
     * engine-authored allowed vocabulary — the addressing the author holds, never the
     * offered (possibly masked) value.
     */
    fun ofArgumentErrors(schema: ToolSchema.Obj, errors: List<ToolArgumentError>): String? {
        // Duplicates are removed before the cap, so repeats never use up any of the MAX_ISSUES
        // slots.
        val joined = errors
            .map { error ->
                EngineRefusalDetail.issue(
                    error.code.name,
                    schemaPath(schema, error.path),
                    error.allowed,
                )
            }
            .distinct()
            .take(MAX_ISSUES)
            .joinToString(", ")
        // The whole joined string is validated, so one bad issue voids the entire detail rather
        // than trimming it.
        return joined.checked()
    }

    /**
     * The detail for an egress rejection: the engine rejection kind plus the one
     * self-help the author can act on — a placeholder with no receipt behind it in THIS
     * run. Never the unknown placeholder, never a near-match, never a value.
     */
    fun ofEgress(rejection: EgressRejection): String? {
        val hint = when (rejection) {
            EgressRejection.UNKNOWN_ALIAS ->
                ": a privacy placeholder in the arguments was not given to you in this run; " +
                    "copy one exactly as you received it, or use the ordinary words of the request"
            else -> ""
        }
        // Rejection kinds other than UNKNOWN_ALIAS carry no hint, only "EGRESS_" plus the kind
        // name.
        return "EGRESS_${rejection.name}$hint".checked()
    }

    /**
     * A minted code crossing the boundary. The same fail-closed stance as every other
     * minter: the module author controls the code's length and characters, so
     * re-validate it with EngineRefusalDetail. A non-conforming code reads as no
     * detail — the honest code alone.
     */
    fun ofCode(reason: String): String? = reason.takeIf { EngineRefusalDetail.isCode(it) }

    /**
     * The author's own path for the engine's masked one: "$..." in the arguments object,
     * each ".name" kept only where the schema declares that property — so a nested value
     * reads as the "$.searchFilters.limit" the author wrote — and an array step keeps its
     * numeric index. A step that names nothing the schema declares (a map key, a removed
     * property) is replaced by "?" and the walk stops: the rest of the path addresses a
     * shape not in the schema.
     */
    fun schemaPath(schema: ToolSchema.Obj, raw: String): String {
        val pathBuilder = StringBuilder("$")
        var node: ToolSchema = schema
        // A raw path without the leading "$" becomes a single space, which neither step pattern
        // matches, so the walk yields exactly "$.?". A bare "$" yields "$".
        var rest = if (raw.startsWith("$")) raw.substring(1) else MASK_ALL
        while (rest.isNotEmpty()) {
            val objNode = node as? ToolSchema.Obj
            val arrNode = node as? ToolSchema.Arr
            val name = NAME_STEP.find(rest)
            val index = INDEX_STEP.find(rest)
            val nameProp = objNode?.takeIf { name != null }?.properties?.get(name!!.groupValues[1])
            when {
                // A name step is tried before an index step. On an array node only an index
                // advances the walk.
                nameProp != null && name != null -> {
                    pathBuilder.append(name.value)
                    rest = rest.substring(name.value.length)
                    node = nameProp
                }
                arrNode != null && index != null -> {
                    pathBuilder.append(index.value)
                    rest = rest.substring(index.value.length)
                    node = arrNode.items
                }
                else -> {
                    // Everything after the first unknown step is dropped. For example,
                    // "$.searchFilters.extra.x" becomes "$.searchFilters.?".
                    pathBuilder.append(".?")
                    break
                }
            }
        }
        return pathBuilder.toString()
    }

    private fun String.checked(): String? =
        takeIf(EngineRefusalDetail::isEngineBuilt)
}
