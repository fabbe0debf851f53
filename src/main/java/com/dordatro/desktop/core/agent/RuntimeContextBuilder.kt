/*
 * Builds the per-turn runtime context text the agent reads, as a list of headed sections built
 * from facts, scope, mode, plan, budget, capability and time inputs. `build` fills an
 * insertion-ordered map in a fixed sequence, and each private helper returns the body of one
 * section. The map is then rendered as "Header:" followed by its lines. If the rendered text is
 * over the configured byte bound, the optional sections are removed one at a time until it fits.
 * The resulting `RuntimeBlock` also records which sections were dropped and whether it is still
 * over the bound.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.product.FactCategory
import com.dordatro.desktop.core.product.RuntimeFact
import com.dordatro.desktop.core.settings.AgentContextConfig
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Assembles the `runtime_context` [RuntimeBlock] for one turn from named
 * sections, kept within [AgentContextConfig.runtimeBlockBytes] by dropping
 * optional sections in a fixed order.
 */
class RuntimeContextBuilder(private val config: AgentContextConfig) {

    /**
     * Builds the sections in their fixed order, then drops optional sections in
     * [DROP_ORDER] order until the rendered block fits the byte bound.
     */
    fun build(inputs: RuntimeContextInputs): RuntimeBlock {
        // `LinkedHashMap` keeps insertion order, so the order of these assignments is the order
        // the sections appear in the rendered block.
        val body = LinkedHashMap<String, String>()
        body[SECTION_BUILD] = factLines(inputs.facts, FactCategory.BUILD)
        // With no temporal input, the Now section is left out entirely rather than rendered empty.
        inputs.temporal?.let { body[SECTION_NOW] = nowLines(it) }
        body[SECTION_SCOPE] = scopeLines(inputs)
        body[SECTION_MODE] = modeLines(inputs)
        // `planLines` returns null when none of its three parts apply, so the Plan key is only
        // added when there is something to say.
        planLines(inputs)?.let { body[SECTION_PLAN] = it }
        body[SECTION_ROUTE] = factLines(inputs.facts, FactCategory.AI_ROUTE, FactCategory.WORKSPACE)
        body[SECTION_BUDGET] = budgetLines(inputs)
        if (inputs.modelMarksCitations) body[SECTION_CITATIONS] = CITATION_LINES
        inputs.summaryHint?.let { body[SECTION_SUMMARY] = "Whole-source plan: $it" }
        body[SECTION_CAPABILITIES] = capabilityLines(inputs)
        body[SECTION_SUPPORT] = factLines(inputs.facts, FactCategory.SUPPORT, FactCategory.FORMATS)
        if (inputs.namedSources.isNotEmpty()) body[SECTION_NAMED] = namedLines(inputs.namedSources)
        body[SECTION_LIMITATIONS] = factLines(inputs.facts, FactCategory.LIMITATIONS)

        // Only the five `DROP_ORDER` sections can be removed. Build, Now, Scope, Mode, Plan,
        // Route, Budget and Citations always stay, so the block can still end over the bound.
        val dropped = mutableListOf<String>()
        for (section in DROP_ORDER) {
            // The size is checked before each removal, so removal stops as soon as the block fits.
            // The size is the UTF-8 byte count, not the character count.
            if (render(body).encodeToByteArray().size <= config.runtimeBlockBytes) break
            // A section that was never added, such as Summary with a null hint, makes `remove`
            // return null and is not recorded. A section that is present but blank is recorded as
            // dropped even though removing it does not change the rendered size.
            if (body.remove(section) != null) dropped.add(section)
        }

        // The block is rendered again after dropping so that `text` and `bytes` describe exactly
        // what is returned. `overCap` is true only if every optional section is gone and the block
        // is still too large.
        val content = render(body)
        val bytes = content.encodeToByteArray().size
        return RuntimeBlock(
            text = content,
            bytes = bytes,
            droppedSections = dropped,
            overCap = bytes > config.runtimeBlockBytes,
        )
    }

    /**
     * Sections whose body is blank get no header at all. For example, Route with no matching facts
     * is omitted, and the remaining sections are joined as "Key:\nbody".
     */
    private fun render(body: Map<String, String>): String =
        body.entries
            .filter { it.value.isNotBlank() }
            .joinToString("\n") { "${it.key}:\n${it.value}" }

    /**
     * Keeps the order of the input facts and keeps only those whose category is one of the given
     * categories. It returns an empty string when none match, which `render` then skips.
     */
    private fun factLines(facts: List<RuntimeFact>, vararg categories: FactCategory): String =
        facts.filter { it.category in categories }
            .joinToString("\n") { "- ${it.key}: ${it.value} [${it.authorityId}]" }

    private fun scopeLines(inputs: RuntimeContextInputs): String = when (val scope = inputs.scope) {
        AgentKnowledgeScope.NoKnowledgeScope ->
            "- no knowledge scope: knowledge tools are unavailable; product questions can still be answered"
        is AgentKnowledgeScope.Brain -> buildString {
            // The source count comes from the manifest size, not from the brains, so it reflects
            // what this turn can actually use.
            append("- brains: ${scope.scope.brainIds.size}; eligible sources: ${inputs.manifest.size}")
            if (scope.documentFilter != null) append(" (a document filter is active)")
            append("\n- source handles: src_1..src_${inputs.manifest.size}; call knowledge.list_sources for details")
            if (inputs.unresolvedReferences > 0) {
                append("\n- unresolved references in the request: ${inputs.unresolvedReferences}")
            }
            // Each choice set becomes one line that pairs every alias with its source, for example
            // "a = X, b = Y", followed by the handle the model must name when it finishes with
            // NEEDS_INPUT.
            inputs.choiceSets.forEach { set ->
                append(
                    "\n- clarification choice set ${set.handle}: " +
                        set.choices.joinToString(", ") { (alias, source) -> "$alias = $source" } +
                        "; to ask the user which one they mean, finish NEEDS_INPUT naming this handle",
                )
            }
        }
    }

    private fun planLines(inputs: RuntimeContextInputs): String? {
        val lines = listOfNotNull(
            inputs.answerLanguage?.let {
                "- answer in the language $it unless the user asked for another language"
            },
            inputs.requestedParts
                .takeIf { it.isNotEmpty() }
                ?.let { "- the request has ${it.size} parts; answer each or say plainly that the sources do not cover it: " + it.joinToString("; ") },
            TRANSFORM_LINES.takeIf { inputs.transformRules },
        )
        return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    /**
     * The coverage note is appended only for `DEEP_SOURCE`. Any other mode gives the single "mode;
     * profile" line.
     */
    private fun modeLines(inputs: RuntimeContextInputs): String =
        "- request mode: ${inputs.mode.mode.name}; profile: ${inputs.profile.name}" +
            if (inputs.mode.mode == RequestMode.DEEP_SOURCE) "; whole-source coverage is measured by the engine" else ""

    /**
     * Each of the three budget lines is optional, and a newline is added only when text already
     * precedes it. So if only domain calls is set to 3, the result is "- domain tool calls
     * remaining: 3" with no leading newline.
     */
    private fun budgetLines(inputs: RuntimeContextInputs): String = buildString {
        inputs.turnsRemaining?.let { append("- model turns remaining before the finish reserve: $it") }
        inputs.domainCallsRemaining?.let {
            if (isNotEmpty()) append('\n')
            append("- domain tool calls remaining: $it")
        }
        inputs.maxAnswerUnits?.let {
            if (isNotEmpty()) append('\n')
            append("- final answer: max $it units (one sentence, list item, table cell or heading each)")
            // The byte limit is shown only when a unit limit is also set, and it uses integer
            // division. For example, 2500 bytes shows as "max 2 KB".
            inputs.maxAnswerBytes?.let { bytes -> append(", max ${bytes / KIB} KB text") }
            append("; over the bound is rejected, not shortened")
        }
    }

    private fun capabilityLines(inputs: RuntimeContextInputs): String = buildString {
        append("- available capabilities: ${inputs.availableTools.size}")
        // When exposure is full, only the count is given. Otherwise the tool names are listed and
        // the model is told to call the discovery tool before refusing.
        if (inputs.fullExposure) {
            append("; your tool list is the complete set for this run, so there is nothing further to discover")
        } else {
            append(" (${inputs.availableTools.joinToString(", ")})")
            append("\n- call agent.discover_capabilities before saying Dordatro cannot do something")
        }
        if (inputs.unavailableTools.isNotEmpty()) {
            append("\n- unavailable: ")
            append(inputs.unavailableTools.entries.joinToString(", ") { "${it.key} (${it.value})" })
        }
    }

    /**
     * `with` brings the context's locale, today, zoneId, now, weekStart and fiscalYearStartMonth
     * into scope. The zone offset is taken at `now`, so it reflects daylight-saving time at that
     * instant.
     */
    private fun nowLines(temporal: RuntimeTemporal): String = with(temporal.context) {
        val longForm = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
            .withLocale(locale)
            .format(today)
        // A zero offset prints as "Z"; spell it out after the "UTC" prefix.
        val offset = zoneId.rules.getOffset(now).id.replace("Z", "+00:00")
        "- today: $today ($longForm)\n- time zone: ${zoneId.id} (UTC$offset)\n- week starts on: " +
            "${weekStart.name}; fiscal year starts in: ${fiscalYearStartMonth.name}" +
            "\n- a newest relevant source older than ${temporal.staleAfterMonths} months is stale"
    }

    /**
     * Lists at most `MAX_NAMED_SOURCES` entries, following the map's iteration order. Any entries
     * after the eighth are silently left out.
     */
    private fun namedLines(named: Map<String, String>): String =
        named.entries.take(MAX_NAMED_SOURCES)
            .joinToString("\n") { "- ${it.key}: ${it.value}" }

    companion object {
        /**
         * Used only to convert the answer byte limit into whole kibibytes for display.
         */
        private const val KIB = 1024

        /**
         * These names serve as the map keys and also as the headers printed in the block. The same
         * constants are used in `DROP_ORDER` to pick which sections to remove.
         */
        const val SECTION_BUILD = "Build"
        const val SECTION_SCOPE = "Scope"
        const val SECTION_MODE = "Mode"
        const val SECTION_ROUTE = "Route"
        const val SECTION_BUDGET = "Budget"
        const val SECTION_SUMMARY = "Summary"
        const val SECTION_CAPABILITIES = "Capabilities"
        const val SECTION_SUPPORT = "Support"
        const val SECTION_NAMED = "Selected sources"
        const val SECTION_LIMITATIONS = "Limitations"
        const val SECTION_CITATIONS = "Citations"
        const val SECTION_PLAN = "Plan"
        const val SECTION_NOW = "Now"

        /** Emitted only when the transform rules apply to this turn. */
        const val TRANSFORM_LINES =
            "- this turn reshapes the previous answer from its re-read passages (PRIOR_EVIDENCE): " +
                "keep every supported number, unit, negation, condition, uncertainty and attribution exactly\n" +
                "- add no new facts, and never present a claim of the previous answer as sourced unless a passage here states it\n" +
                "- a knowledge search means you need facts outside these passages"

        /** Citation instructions, added when the model marks its own citations. */
        const val CITATION_LINES =
            "- mark them yourself: double-checking is off, so Dordatro will not ask which sources back your sentences\n" +
                "- after each sentence, list item or table cell stating a fact from the documents, write the labels of the passages you read that state it, e.g. [S1] or [S2][S5]; only labels from this run"

        /** Maximum number of selected sources listed in the selected-sources section. */
        const val MAX_NAMED_SOURCES = 8

        /** Optional sections, in the order they are dropped while the block is over its byte bound. */
        val DROP_ORDER = listOf(
            SECTION_NAMED,
            SECTION_LIMITATIONS,
            SECTION_SUPPORT,
            SECTION_CAPABILITIES,
            SECTION_SUMMARY,
        )
    }
}
