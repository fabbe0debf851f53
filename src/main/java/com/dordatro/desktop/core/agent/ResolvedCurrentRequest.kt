package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.RunCursorCodec
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The current request together with the prior fragments, the resolved and
 * unresolved references, the constraints and an optional plan.
 */
@Serializable
data class ResolvedCurrentRequest(
    val message: String,
    val priorFragments: List<PriorFragment>,
    val resolvedReferences: List<ResolvedReferent>,
    val unresolvedReferences: List<UnresolvedReference>,
    val constraints: RequestConstraints,
    val fingerprint: String,
    /**
     * The interpreted request, if any. Left out of the wire encoding when null.
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val plan: RequestPlanView? = null,
) {
    /**
     * True when any unresolved reference is material.
     */
    val needsClarification: Boolean get() = unresolvedReferences.any { it.material }

    /**
     * The handles of the resolved referents followed by the candidates of the
     * unresolved references, without duplicates.
     */
    val referencedHandles: List<String>
        get() = (resolvedReferences.map { it.handle } +
            unresolvedReferences.flatMap { it.candidates })
            .distinct()

    /** Rewrites the free-text fields through [transform]; the fingerprint is kept as is. */
    fun mapText(transform: (String) -> String): ResolvedCurrentRequest = copy(
        message = transform(message),
        priorFragments = priorFragments.map { it.copy(text = transform(it.text)) },
        resolvedReferences = resolvedReferences.map { it.copy(phrase = transform(it.phrase)) },
        unresolvedReferences = unresolvedReferences.map { it.copy(phrase = transform(it.phrase)) },
        constraints = constraints.copy(entities = constraints.entities.map(transform)),
        plan = plan?.let { p ->
            p.copy(
                standaloneQuestion = transform(p.standaloneQuestion),
                requestedParts = p.requestedParts.map(transform),
                searchQuery = p.searchQuery?.let(transform),
            )
        },
    )

    companion object {
        /**
         * SHA-256 of the canonical JSON encoding of [request] with its fingerprint
         * blanked, so the stored fingerprint never affects the result.
         */
        fun fingerprintOf(request: ResolvedCurrentRequest): String = RunCursorCodec.sha256(
            CANONICAL.encodeToString(request.copy(fingerprint = "")),
        )

        // Any change to these settings, or to the names or order of the serialized properties,
        // changes every computed fingerprint, so fingerprints stored earlier stop matching.
        private val CANONICAL = Json {
            // Properties are written even when they hold their default values, but a null plan is
            // still left out because its EncodeDefault NEVER overrides this setting.
            encodeDefaults = true
            // Output is compact with no whitespace, so the hashed text depends only on the data.
            prettyPrint = false
        }
    }
}
