package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.product.RuntimeFact

/**
 * The inputs used to build one turn's runtime context.
 *
 * The fields after [profile] are optional and default to absent or empty
 * values.
 */
data class RuntimeContextInputs(
    val facts: List<RuntimeFact>,
    val scope: AgentKnowledgeScope,
    val manifest: SourceManifest,
    val namedSources: Map<String, String>,
    val mode: RequestModeDecision,
    val profile: RunProfileKind,
    val summaryHint: String? = null,
    val availableTools: List<String> = emptyList(),
    val fullExposure: Boolean = false,
    val unavailableTools: Map<String, String> = emptyMap(),
    val turnsRemaining: Int? = null,
    val domainCallsRemaining: Int? = null,
    val maxAnswerUnits: Int? = null,
    val maxAnswerBytes: Int? = null,
    val modelMarksCitations: Boolean = false,
    val unresolvedReferences: Int = 0,
    val choiceSets: List<RuntimeChoiceSet> = emptyList(),
    val answerLanguage: String? = null,
    val requestedParts: List<String> = emptyList(),
    val transformRules: Boolean = false,
    val temporal: RuntimeTemporal? = null,
)
