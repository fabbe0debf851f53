package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.ledger.RunIds
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.pii.DetectionCache
import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiAliases
import com.dordatro.desktop.core.settings.AgentSpeedConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AgentEgress(
    private val session: EgressSession,
    private val pseudonymizer: TextPseudonymizer,
    private val fixedInstructions: Set<String> = emptySet(),
) {

    // Structural JSON must not carry PII: any prose leaf the pseudonymizer would change is rejected.
    private suspend fun guardStructural(value: JsonElement, path: String): JsonElement {
        when (value) {
            is JsonObject -> value.forEach { (key, child) -> guardStructural(child, "$path.$key") }
            is JsonArray -> value.forEachIndexed { index, child -> guardStructural(child, "$path[$index]") }
            is JsonPrimitive -> {
                // Only non-code-shaped strings count as prose: numbers, booleans, snake_case names
                // such as "get_weather" and JSON text pass unchecked.
                val prose = value.isString && !CODE_SHAPED.matches(value.content)
                if (!prose) return value
                // Any change by the pseudonymizer means it found PII, and the error names the
                // path, e.g. "$.tools[0].function.description".
                if (pseudonymizer.pseudonymize(value.content, session) != value.content) {
                    throw AgentEgressException(EgressRejection.STRUCTURAL_PII, path)
                }
            }
        }
        return value
    }

    /**
     * The flag comes only from the nearest enclosing object key, and arrays pass it to their
     * elements. So a string is restored only if its own key, or its array's key, is in leaves.
     */
    private fun restoreLeaves(element: JsonElement, restoreHere: Boolean, leaves: Set<String>): JsonElement =
        when (element) {
            is JsonObject -> JsonObject(
                element.mapValues { (key, value) -> restoreLeaves(value, key in leaves, leaves) },
            )
            is JsonArray -> JsonArray(element.map { restoreLeaves(it, restoreHere, leaves) })
            is JsonPrimitive -> if (restoreHere && element.isString) {
                JsonPrimitive(restoreText(element.content))
            } else {
                element
            }
        }

    private fun checkPlaceholders(text: String) {
        // A fragment such as "<person_3" or "email_2>" is rejected outright rather than left for
        // the whole-placeholder scan.
        if (PARTIAL.containsMatchIn(text)) throw AgentEgressException(EgressRejection.PARTIAL_ALIAS)
        PiiAliases.PLACEHOLDER.findAll(text).forEach { match ->
            if (session.surfaceOf(match.value) == null) {
                throw AgentEgressException(EgressRejection.UNKNOWN_ALIAS)
            }
        }
    }

    companion object {
        val RESTORABLE_KEYS = setOf("content", "tool_calls", "refusal")
        val STRUCTURAL_KEYS = setOf("description", "name", "strict", "function", "parameters")

        // Machine-shaped strings: snake_case identifiers or JSON text.
        private val CODE_SHAPED = Regex("""\A[a-z][a-z0-9_]*\z|\A\s*[{\[]""")

        // A placeholder that is missing its opening or closing bracket.
        private val PARTIAL = Regex("""<(person|email|phone)_\d+|\b(?:person|email|phone)_\d+>""")

        fun keyFor(scope: AgentKnowledgeScope, workspaceId: String): BrainId = when (scope) {
            is AgentKnowledgeScope.Brain -> EgressSession.keyFor(scope.brainIds)
            AgentKnowledgeScope.NoKnowledgeScope -> BrainId("ws:$workspaceId")
        }

        fun forRun(
            scope: AgentKnowledgeScope,
            workspaceId: String,
            pseudonymizer: TextPseudonymizer,
            runId: String? = null,
            speed: AgentSpeedConfig? = null,
        ): AgentEgress {
            val key = keyFor(scope, workspaceId)
            // Without a runId, no minted-identifier pattern is set.
            val mintedIdentifiers = runId?.let(::mintedIdentifiers)
            return AgentEgress(
                session = EgressSession(
                    key,
                    mintedIdentifiers = mintedIdentifiers,
                    detectionCache = DetectionCache().takeIf { speed?.spanCache == true },
                    secret = PiiAliases.processSecret.takeIf { speed?.keyedPlaceholders == true },
                ),
                pseudonymizer = pseudonymizer,
                fixedInstructions = if (speed?.skipFixedInstruction == true) {
                    AgentSystemInstruction.FIXED
                } else {
                    emptySet()
                },
            )
        }

        /**
         * The lookarounds make a token count only when it stands alone: "S12" and "u_42" match,
         * "xS12" does not. The salt is escaped so its characters match literally.
         */
        fun mintedIdentifiers(runId: String): Regex {
            val salt = Regex.escape(RunIds.saltOf(runId))
            val kinds = RunIds.Kind.entries.joinToString("") { it.prefix.toString() }
            return Regex(
                """(?<![A-Za-z0-9_])(?:S\d{1,4}|u_?\d{1,6}|b\d{1,3}|src_\d{1,6}|p_\d{1,6}|h_S\d{1,4}|""" +
                    "[$kinds]$salt" +
                    """[0-9a-z]{1,8})(?![A-Za-z0-9_])""",
            )
        }
    }
}
