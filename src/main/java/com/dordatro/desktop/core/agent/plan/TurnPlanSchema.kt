/*
 * Builds the JSON Schema for the planner's single tool call and wraps it in a ToolDefinition. Size
 * limits are named constants, enum value lists come from Kotlin enums or fixed string lists, and
 * SCHEMA assembles them with the ToolSchema builder, using LOCATION and UNRESOLVED as item schemas
 * for nested arrays. definition serialises SCHEMA to JSON on every call and pairs it with the tool
 * name and description.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.ai.agent.ToolDefinition
import com.dordatro.desktop.core.search.intent.QueryIntent

/**
 * The JSON Schema every planner provider is instructed with.
 * Built through [ToolSchema]; the enum lists are generated from the code they
 * describe, so they can never drift apart.
 */
object TurnPlanSchema {

    /**
     * The name the provider is told to call. definition passes it through unchanged.
     */
    const val TOOL = "planner.submit_plan"
    /**
     * Used as both minimum and maximum of schemaVersion, so 1 is the only value the schema
     * accepts.
     */
    const val SCHEMA_VERSION = 1

    /** Byte cap on the tool arguments. */
    const val MAX_ARGUMENT_BYTES = 8 * 1024

    /**
     * Item caps, each passed as maxItems to one array field. For example, 3 prior turns matches
     * the handles t1 to t3.
     */
    const val MAX_PRIOR_TURNS = 3
    const val MAX_SOURCES = 8
    const val MAX_LOCATIONS = 4
    const val MAX_TERMS = 8
    const val MAX_PARTS = 4
    const val MAX_UNRESOLVED = 4
    const val MAX_CANDIDATES = 8

    /**
     * Character caps, passed as maxLength to string fields or to array item strings.
     */
    const val STANDALONE_CHARS = 1_000
    const val SEARCH_QUERY_CHARS = 500
    const val EXACT_PHRASE_CHARS = 200
    const val TERM_CHARS = 60
    const val PART_CHARS = 80
    const val PHRASE_CHARS = 120
    const val LOCATOR_TEXT_CHARS = 80
    const val LANGUAGE_TAG_CHARS = 35
    /**
     * Also caps each candidateHandles entry inside UNRESOLVED, not only priorAnswerItem.
     */
    const val ITEM_PATH_CHARS = 24

    /**
     * Values are enum entry names, so renaming an entry changes what the planner must send.
     */
    val KINDS = PlannedTurnKind.entries.map { it.name }
    val RETRIEVALS = PlanRetrieval.entries.map { it.name }
    val COVERAGES = PlanCoverage.entries.map { it.name }
    val INTENTS = QueryIntent.entries.map { it.name }
    /**
     * These four lists are literal strings tied to no enum, so they must be updated by hand.
     */
    val LOCATOR_KINDS = listOf("PAGE", "PAGE_RANGE", "LINE", "LINE_RANGE", "HEADING", "LABEL")
    val REASONS = listOf("AMBIGUOUS", "NO_REFERENT", "OMITTED_FRAGMENT", "UNKNOWN_SOURCE_NAME")
    val FORMATS = listOf("LIST", "TABLE", "PROSE", "CHART")
    val LENGTHS = listOf("BRIEF", "DETAILED")

    /**
     * Names of the free-text string fields declared in [SCHEMA].
     */
    val TEXT_LEAVES = setOf(
        "standaloneQuestion",
        "searchQuery",
        "exactPhrase",
        "searchTerms",
        "requestedParts",
        "phrase",
        "text",
    )

    const val TOOL_DESCRIPTION = "Submit the plan for the user's next turn. Call exactly once with the plan fields."

    /**
     * Declared with a getter, so it builds a new Obj on each access. Inside locator only kind is
     * required; from, to and text are optional.
     */
    private val LOCATION: ToolSchema.Obj
        get() = ToolSchema.obj {
            handle("sourceHandle")
            obj("locator") {
                enum("kind", LOCATOR_KINDS)
                integer("from", minimum = 1)
                integer("to", minimum = 1)
                string("text", maxLength = LOCATOR_TEXT_CHARS)
                required("kind")
            }
            required("sourceHandle", "locator")
        }

    /**
     * Also rebuilt on each access. Here phrase, material and reason are required, while
     * candidateHandles may be omitted.
     */
    private val UNRESOLVED: ToolSchema.Obj
        get() = ToolSchema.obj {
            string("phrase", minLength = 1, maxLength = PHRASE_CHARS)
            boolean("material")
            enum("reason", REASONS)
            array("candidateHandles", ToolSchema.Str(maxLength = ITEM_PATH_CHARS, handle = true), maxItems = MAX_CANDIDATES)
            required("phrase", "material", "reason")
        }

    /**
     * Built once when the object initialises. Properties initialise in declaration order, so the
     * lists above must stay declared before this line.
     */
    val SCHEMA: ToolSchema.Obj = ToolSchema.obj {
        integer("schemaVersion", description = "Always 1.", minimum = SCHEMA_VERSION, maximum = SCHEMA_VERSION)
        enum("kind", KINDS)
        enum("retrieval", RETRIEVALS)
        // The dependency on retrieval is stated only in the description. The required list below
        // does not enforce it.
        enum(
            "retrievalIntent",
            INTENTS,
            description = "Required when retrieval is FULL or TARGETED.",
        )
        enum("coverage", COVERAGES)
        string("standaloneQuestion", description = "Self-contained question, in the user's language.", minLength = 1, maxLength = STANDALONE_CHARS)
        string("searchQuery", description = "Optional variant in the documents' language.", minLength = 1, maxLength = SEARCH_QUERY_CHARS)
        // A maxLength of 2 fits handles t1 to t3.
        array("priorTurnRefs", ToolSchema.Str(maxLength = 2, handle = true), description = "Turn handles (t1..t3).", maxItems = MAX_PRIOR_TURNS)
        array("sourceRefs", ToolSchema.Str(handle = true), description = "Source handles offered in the digest.", maxItems = MAX_SOURCES)
        array("locations", LOCATION, maxItems = MAX_LOCATIONS)
        string("exactPhrase", description = "A literal quotation or identifier to match exactly.", maxLength = EXACT_PHRASE_CHARS)
        array("searchTerms", ToolSchema.Str(maxLength = TERM_CHARS), maxItems = MAX_TERMS)
        array("requestedParts", ToolSchema.Str(maxLength = PART_CHARS), description = "Mixed requests only.", maxItems = MAX_PARTS)
        array("unresolved", UNRESOLVED, maxItems = MAX_UNRESOLVED)
        string("answerLanguage", description = "BCP-47 tag of the answer language.", minLength = 2, maxLength = LANGUAGE_TAG_CHARS)
        obj("outputConstraints") {
            enum("format", FORMATS)
            enum("length", LENGTHS)
            string("priorAnswerItem", description = "Outline item path, e.g. t1.3 or t1.3.2.", maxLength = ITEM_PATH_CHARS)
        }
        // Every field not named here is optional.
        required("schemaVersion", "kind", "retrieval", "coverage", "standaloneQuestion", "answerLanguage")
    }

    /** The planner tool definition with the given strictness. */
    fun definition(strict: Boolean) = ToolDefinition(
        name = TOOL,
        description = TOOL_DESCRIPTION,
        parameters = SCHEMA.toJson(),
        strict = strict,
    )
}
