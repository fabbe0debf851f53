package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolPolicy
import com.dordatro.desktop.core.agent.tools.ToolRisk
import com.dordatro.desktop.core.agent.tools.ToolSchema

/**
 * state is a function, so each call reads the run state current at that moment rather than one
 * captured at construction.
 */
class KnowledgeTools(
    private val ports: KnowledgeToolPorts,
    private val state: () -> KnowledgeRunState,
) {
    fun descriptors(): List<ToolDescriptor> =
        listOf(listSources(), inspectStructure(), readSource(), expandEvidence())

    private fun listSources(): ToolDescriptor {
        return ToolDescriptor(
            id = ToolId("knowledge.list_sources"),
            version = 1,
            displayName = "List sources",
            description = "Lists the READY sources in scope with handle, type, extent and extraction " +
                "state. Call it first; it returns no content." + listDatesDescription(),
            inputSchema = ToolSchema.obj {
                prop("kinds", ToolSchema.prim(ToolSchema.SchemaType.ARRAY, "source kinds, e.g. pdf, txt"))
                // The "default 50" text repeats DEFAULT_LIST_LIMIT; keep the two in step.
                prop("limit", ToolSchema.prim(ToolSchema.SchemaType.INTEGER, "max sources, default 50"))
                prop("offset", ToolSchema.prim(ToolSchema.SchemaType.INTEGER, "page offset"))
                // importedRange is offered only when ports.time is present, matching the hint in
                // listDatesDescription; change both checks together, or the description names a
                // parameter the schema lacks.
                if (ports.time != null) prop(
                    "importedRange",
                    ToolSchema.obj {
                        prop("start", ToolSchema.prim(ToolSchema.SchemaType.STRING, "lower bound, ISO date or instant"))
                        prop("end", ToolSchema.prim(ToolSchema.SchemaType.STRING, "upper bound, ISO date or instant"))
                    },
                    "sources imported within this range\nformat: start: ISO date or instant, inclusive; end: ISO date or instant, inclusive",
                )
            },
            keywords = setOf("sources", "documents", "list", "files"),
            policy = ToolPolicy.defaultFor(ToolRisk.READ_ONLY),
            executor = ListSources(this),
            transformResult = ListSourcesTransform,
        )
    }

    // Date hints are only advertised when the ports that back them are present.
    private fun listDatesDescription(): String = buildString {
        // The dater and time hints are checked separately, so either can appear without the other.
        // With both ports null the description gains nothing.
        if (ports.dater != null) append(
            " Each row carries the day it was imported and its document date, if known.",
        )
        if (ports.time != null) append(" Pass importedRange for questions about what was added in a period.")
    }

    private companion object {
        const val DEFAULT_LIST_LIMIT = 50
        const val DEFAULT_MAX_SECTIONS = 120
        const val COVERAGE_SLACK_BYTES = 1024
        const val MAX_FIT_PASSES = 8
        const val COUNT_ALL = Int.MAX_VALUE
        const val COUNT_NONE = -1
        const val HINTS = "hints"
        const val HINT_INSPECT = "INSPECT_STRUCTURE"
        const val HINT_PAGE = "READ_PAGE"
        const val WHOLE_CALL_ID = "whole"
        const val WHOLE_MAX_UNITS = 100000
        const val DEFAULT_MAX_UNITS = 40
        const val DEFAULT_MAX_CHARS = 12000
        /**
         * 65536 is 64 × 1024.
         */
        const val READ_OUTPUT_BOUND = 65536
        const val READ_AUTHORITY = "knowledge.read_source.v1"
        const val INSPECT_AUTHORITY = "knowledge.inspect_structure.v1"
    }
}
