package com.dordatro.desktop.core.agent.tools

/**
 * Decides which tools enter one model exchange. Control tools are always exposed. Domain
 * tools are held to the byte budget and ranked by pin, then relevance to the request, then id;
 * the rest elide deterministically, except pinned tools, which are kept even past the budget.
 */
class ToolExposure(private val budgetBytes: Int) {

    fun expose(
        snapshot: ToolSnapshot,
        request: String,
        pinned: Set<ToolId> = emptySet(),
        excluded: Set<ToolId> = emptySet(),
    ): Exposure {
        val available = snapshot.available.filterNot { it.id in excluded }
        val (control, domain) = available.partition { it.control }

        val controlBytes = control.sumOf(::schemaBytes)
        val domainTotal = domain.sumOf(::schemaBytes)

        // When everything fits, ranking is skipped and the snapshot order is kept.
        if (controlBytes + domainTotal <= budgetBytes) {
            return Exposure(control + domain, full = true, schemaBytes = controlBytes + domainTotal)
        }

        val terms = tokens(request)
        val ranked = domain.sortedWith(
            compareByDescending<ToolDescriptor> { it.id in pinned }
                .thenByDescending { relevance(it, terms) }
                .thenBy { it.id.value },
        )

        // Control bytes are charged first. If control alone exceeds the budget, only pinned domain
        // tools enter.
        var used = controlBytes
        val chosen = mutableListOf<ToolDescriptor>()
        for (tool in ranked) {
            val bytes = schemaBytes(tool)
            // Pinned tools bypass the budget, so used may end above budgetBytes. A tool that does
            // not fit is skipped, not a stopping point, so a smaller tool ranked later can still
            // fill the room.
            if (tool.id in pinned || used + bytes <= budgetBytes) {
                chosen += tool
                used += bytes
            }
        }
        // Chosen tools are re-sorted by id, so the exposed order does not depend on rank.
        return Exposure(control + chosen.sortedBy { it.id.value }, full = false, schemaBytes = used)
    }

    companion object {
        /** Ranking proxy for a schema's token cost: the full wire shape — id, description, and parameters. */
        fun schemaBytes(tool: ToolDescriptor): Int =
            tool.id.value.length +
                tool.description.encodeToByteArray().size +
                tool.wireParameters().toString().encodeToByteArray().size

        private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

        private const val MIN_TOKEN = 3

        /**
         * "Send e-mail to Bob" gives {"send", "mail", "bob"}, since "e" and "to" are shorter than
         * MIN_TOKEN.
         */
        fun tokens(text: String): Set<String> =
            text.lowercase().split(NON_WORD).filter { it.length >= MIN_TOKEN }.toSet()

        /**
         * Additive, deterministic: manifest tags weigh double, matching anywhere else in the
         * model-facing surface weighs once.
         */
        fun relevance(tool: ToolDescriptor, terms: Set<String>): Int {
            if (terms.isEmpty()) return 0
            val tagHits = tool.tags.count { tag ->
                val normalized = tag.lowercase()
                // A tag matches by substring too: the term "mail" hits the tag "email".
                terms.any { it == normalized || normalized.contains(it) }
            }
            val surface = tokens(
                "${tool.userFacingName} ${tool.description} " +
                    tool.id.value.replace('.', ' ').replace('_', ' '),
            )
            val surfaceHits = terms.count(surface::contains)
            // One tag hit plus two surface hits scores 1*2 + 2 = 4.
            return tagHits * 2 + surfaceHits
        }
    }
}
