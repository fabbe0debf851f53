/*
 * Exposes two read-only agent tools as descriptors: one returns runtime facts about the build, and
 * the other answers help questions. The facts tool filters the provider's facts by category and
 * key. It then stamps each fact with an id from the per-call authority before packing facts and
 * ids into one observation. The help tool tries the hosted docs index first and falls back to the
 * bundled notes on any refusal. Every topic or fact returned carries an authority id minted from
 * the exact text shown, and the envelope lists those ids in the same order.
 */
package com.dordatro.desktop.core.agent.tools.product

import com.dordatro.desktop.core.agent.Guarded
import com.dordatro.desktop.core.agent.QueryNameGuard
import com.dordatro.desktop.core.agent.prompt.HelpDocsSearchPrompt
import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolAvailability
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolExecutor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolPolicy
import com.dordatro.desktop.core.agent.tools.ToolRisk
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.product.FactCategory
import com.dordatro.desktop.core.product.HelpCorpus
import com.dordatro.desktop.core.product.HelpDocsChunk
import com.dordatro.desktop.core.product.HelpDocsLookup
import com.dordatro.desktop.core.product.HelpDocsSearch
import com.dordatro.desktop.core.product.HelpLookup
import com.dordatro.desktop.core.product.ProductAuthority
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.product.RuntimeFact
import com.dordatro.desktop.core.product.RuntimeFactsProvider
import com.dordatro.desktop.core.settings.HelpDocsConfig
import com.dordatro.desktop.core.update.AppVersion
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Product tools: [RUNTIME_FACTS] reports live facts about this Dordatro build,
 * and [SEARCH_HELP] searches the help docs, falling back to the bundled notes.
 */
class ProductTools(
    private val metadata: ProductMetadata,
    private val facts: RuntimeFactsProvider,
    private val inputs: RuntimeFactInputsSource,
    private val help: HelpCorpus,
    private val appVersion: () -> AppVersion,
    private val locale: () -> String,
    /** Resolved per call. */
    private val authority: () -> ProductAuthority,
    private val docs: HelpDocsSearch? = null,
    private val docsConfig: HelpDocsConfig = HelpDocsConfig(),
    /** Name Guard for the hosted docs search; an unavailable guard vetoes it (docs -> notes). */
    private val nameGuard: QueryNameGuard = QueryNameGuard.UNAVAILABLE,
) {
    companion object {
        val RUNTIME_FACTS = ToolId("product.get_runtime_facts")
        val SEARCH_HELP = ToolId("product.search_help")

        /**
         * Used as the Unavailable reason when the hosted docs search does not finish within the
         * configured timeout.
         */
        const val TIMEOUT = "TIMEOUT"
    }

    /**
     * Builds fresh descriptors on each call, in a fixed order: runtime facts first, then help
     * search.
     */
    fun descriptors(): List<ToolDescriptor> = listOf(runtimeFacts(), searchHelp())

    private fun runtimeFacts(): ToolDescriptor = ToolDescriptor(
        id = RUNTIME_FACTS,
        version = 1,
        userFacingName = "Dordatro runtime facts",
        description = "Returns live facts about this Dordatro build: version, platform, " +
            "importable formats, capabilities, AI route and privacy disclosure, " +
            "workspace type and support contact. Use it for any claim about Dordatro; " +
            "never guess.",
        inputSchema = ToolSchema.obj {
            // The allowed values are every FactCategory name plus "ALL", which the executor treats
            // as "no category filter".
            enum(
                "category",
                FactCategory.entries.map { it.name } + "ALL",
                "Which facts",
            )
            array(
                "keys",
                ToolSchema.Str(maxLength = 64),
                "Specific fact keys",
                32,
            )
        },
        tags = setOf(
            "dordatro", "version", "formats", "supported", "privacy",
            "support", "capabilities", "product",
        ),
        policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        availability = { ToolAvailability.Available },
        executor = object : ToolExecutor {
            override suspend fun execute(
                call: ToolCallRequest,
                context: RunToolContext,
            ): ObservationEnvelope {
                // An absent category or "ALL" gives null, which disables the category filter. Any
                // other string goes to enum valueOf, so a name that is not a FactCategory entry
                // throws instead of matching nothing.
                val requestedCategory = call.arguments.string("category")
                    ?.takeIf { it != "ALL" }
                    ?.let(FactCategory::valueOf)
                // Null means no key filter. A present but empty list becomes an empty set, which
                // matches no fact and so yields NOT_FOUND.
                val keys = call.arguments.strings("keys")?.toSet()
                // Resolved once per execution, so every fact in this observation gets its id from
                // the same authority.
                val source = authority()
                val all = facts.facts(inputs.current(context)) { "" }
                // Both filters combine with AND. For example, category VERSION with keys {"a"}
                // keeps only facts whose category is VERSION and whose key is "a".
                val selected = all
                    .filter { requestedCategory == null || it.category == requestedCategory }
                    .filter { keys == null || it.key in keys }
                    // Bind each fact to the authority id this observation is minted under.
                    .map { fact ->
                        fact.copy(authorityId = source.idFor("fact", fact.key, fact.value))
                    }
                // The metadata facts and productAuthorityIds are built from the same selected
                // list, so they line up by position.
                return ObservationEnvelope(
                    callId = call.callId,
                    tool = call.tool,
                    version = call.version,
                    status = if (selected.isEmpty()) ObservationStatus.NOT_FOUND else ObservationStatus.OK,
                    metadata = buildJsonObject {
                        put("count", selected.size)
                        putJsonArray("facts") { selected.forEach { add(factJson(it)) } }
                    },
                    productAuthorityIds = selected.map { it.authorityId },
                )
            }
        },
    )

    /**
     * Serialises the fact after rebinding, so authorityId here is the one minted in the executor,
     * not the provider's original.
     */
    private fun factJson(fact: RuntimeFact): JsonObject = buildJsonObject {
        put("key", fact.key)
        put("category", fact.category.name)
        put("value", fact.value)
        put("authorityId", fact.authorityId)
    }

    private fun searchHelp(): ToolDescriptor = ToolDescriptor(
        id = SEARCH_HELP,
        version = 1,
        userFacingName = "Search Dordatro help",
        description = "Searches the Dordatro help docs and returns matching passages with " +
            "their docs links; falls back to the help notes bundled with the app. " +
            "For how-to questions about Dordatro.",
        inputSchema = ToolSchema.obj {
            string("query", "What the user wants to do", 300, 1)
            // The limit bounds the number of topics returned. The executor defaults it to 5 when
            // absent.
            integer("limit", "Max topics", 1, 8)
            required("query")
        },
        tags = setOf(
            "help", "how", "guide", "dordatro", "settings", "import",
            "sync", "team", "support",
        ),
        policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
        availability = { ToolAvailability.Available },
        executor = object : ToolExecutor {
            override suspend fun execute(
                call: ToolCallRequest,
                context: RunToolContext,
            ): ObservationEnvelope {
                val query = call.arguments.requireString("query")
                // Not clamped here. The docs path clamps it to the configured chunk count, while
                // the notes path passes it through unchanged.
                val limit = call.arguments.int("limit") ?: 5

                // The hosted index first. Any refusal -- no docs search, no
                // route consent, Name Guard veto, timeout, no result -- falls
                // through to the notes, so the tool answers either way.
                searchDocs(query, limit, context)?.let { chunks ->
                    docsObservation(call, chunks)?.let { return it }
                }
                // Reached whenever searchDocs gives null or docsObservation gives null. The notes
                // result, including Unavailable, is final.
                return notesObservation(call, query, limit)
            }
        },
    )

    /**
     * The hosted docs search, or null for "answer from notes instead".
     */
    private suspend fun searchDocs(
        query: String,
        limit: Int,
        context: RunToolContext,
    ): List<HelpDocsChunk>? {
        // With no hosted index configured, help always comes from the notes.
        val index = docs ?: return null
        val binding = context.binding
        // Consent depends on the bound AI route. DORDATRO_AI proceeds silently, OWN_KEY asks the
        // user and proceeds only on the exact ALLOW answer, and LOCAL or an unbound run never
        // searches remotely.
        val allowed = when (binding?.route) {
            AiRoute.DORDATRO_AI -> true
            AiRoute.OWN_KEY -> context.prompts.ask(HelpDocsSearchPrompt.PROMPT) ==
                HelpDocsSearchPrompt.ALLOW
            AiRoute.LOCAL, null -> false
        }
        if (!allowed) return null

        // With name protection on, a query the guard cannot mask does not
        // leave the device.
        val sanitized = if (!context.nameProtection) query else {
            // The guard is keyed by runId. Protected replaces the query with its masked text, and
            // Unavailable abandons the docs search for the notes.
            when (val guarded = nameGuard.protect(query, context.runId)) {
                is Guarded.Protected -> guarded.text
                Guarded.Unavailable -> return null
            }
        }

        // For example, a limit of 20 with maxChunks 6 requests 6, and a limit of 0 requests 1.
        // coerceIn throws if maxChunks is below 1.
        val wanted = limit.coerceIn(1, docsConfig.maxChunks)
        // withTimeoutOrNull cancels the search after requestTimeoutMillis and yields null. The
        // elvis turns that into Unavailable(TIMEOUT), which is not Found and so leads to the
        // notes.
        val outcome = withTimeoutOrNull(docsConfig.requestTimeoutMillis) {
            index.search(sanitized, wanted, context.runId)
        } ?: HelpDocsLookup.Unavailable(TIMEOUT)

        // Clamp to the configured chunk count; an empty result counts as none.
        return (outcome as? HelpDocsLookup.Found)?.chunks?.take(docsConfig.maxChunks)
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Turns docs chunks into a help observation. Position i in bodies, the topics array, content
     * and productAuthorityIds all refer to chunk i.
     */
    private fun docsObservation(
        call: ToolCallRequest,
        chunks: List<HelpDocsChunk>,
    ): ObservationEnvelope? {
        // Resolved once so all chunk ids in this observation share one authority.
        val source = authority()
        // The quoted body and the id it carries are minted from the same
        // truncated text.
        val bodies = chunks.mapIndexed { position, chunk ->
            Triple(
                "docs:${chunk.url.substringAfter("://").substringAfter('/').trimStart('/')}#$position",
                chunk.text.take(docsConfig.maxChunkChars),
                source.idFor("docs", "${chunk.url}#$position", chunk.text.take(docsConfig.maxChunkChars)),
            )
        }
        return ObservationEnvelope(
            callId = call.callId,
            tool = call.tool,
            version = call.version,
            status = ObservationStatus.OK,
            metadata = buildJsonObject {
                // Equals bodies.size, because bodies maps chunks one to one.
                put("count", chunks.size)
                put("source", "docs")
                putJsonArray("topics") {
                    chunks.forEachIndexed { position, chunk ->
                        add(buildJsonObject {
                            put("topicId", bodies[position].first)
                            put("title", chunk.title)
                            put("authorityId", bodies[position].third)
                            // A link that isAllowedLink rejects is omitted, but the topic, title
                            // and authority id are still reported.
                            chunk.url.takeIf(metadata::isAllowedLink)?.let { put("url", it) }
                        })
                    }
                }
            },
            content = bodies.map { (topicId, text, _) ->
                // The body the authority id vouches for, byte for byte.
                ContentBlock("help", topicId, text)
            },
            productAuthorityIds = bodies.map { it.third },
        )
    }

    /**
     * Searches the bundled notes with the current locale and app version. Unavailable becomes an
     * error envelope carrying the lookup's reason, and Found becomes a topic list.
     */
    private fun notesObservation(
        call: ToolCallRequest,
        query: String,
        limit: Int,
    ): ObservationEnvelope =
        when (val lookup = help.search(query, locale(), appVersion(), limit)) {
            is HelpLookup.Unavailable -> ObservationEnvelope.error(
                call,
                lookup.reason,
                ObservationStatus.UNAVAILABLE,
            )
            is HelpLookup.Found -> {
                // Resolved once per lookup so every topic id in this observation comes from the
                // same authority.
                val source = authority()
                // Ids are minted from the topic id and the full body. That is the same untruncated
                // body put in content below, and position i of ids matches topic i.
                val ids = lookup.topics.map { source.idFor("help", it.topic.topicId, it.topic.body) }
                // An empty Found result reports NOT_FOUND rather than an error, keeping count,
                // locale and fallback flag in the metadata.
                ObservationEnvelope(
                    callId = call.callId,
                    tool = call.tool,
                    version = call.version,
                    status = if (lookup.topics.isEmpty()) ObservationStatus.NOT_FOUND else ObservationStatus.OK,
                    metadata = buildJsonObject {
                        put("count", lookup.topics.size)
                        put("locale", lookup.locale)
                        put("fellBackToBaseLocale", lookup.fellBackToBaseLocale)
                        putJsonArray("topics") {
                            lookup.topics.forEachIndexed { position, hit ->
                                add(buildJsonObject {
                                    put("topicId", hit.topic.topicId)
                                    put("title", hit.topic.title)
                                    put("authorityId", ids[position])
                                    // Notes topics may have no URL. A null or disallowed URL
                                    // leaves the url field out.
                                    hit.topic.url?.takeIf(metadata::isAllowedLink)?.let { put("url", it) }
                                })
                            }
                        }
                    },
                    content = lookup.topics.map {
                        ContentBlock("help", it.topic.topicId, it.topic.body)
                    },
                    productAuthorityIds = ids,
                    warnings = buildList {
                        // Raised only when the lookup fell back to the base locale, which is also
                        // reported in the metadata flag.
                        if (lookup.fellBackToBaseLocale) add("HELP_BASE_LOCALE_FALLBACK")
                    },
                )
            }
        }

}
