package com.dordatro.desktop.core.agent.tools

import java.security.MessageDigest

/**
 * The tool entries, sorted by stable id, with a fingerprint over every tool's
 * id, version and availability state.
 */
class ToolSnapshot(entries: List<SnapshotEntry>) {

    /**
     * Sorting here fixes the hashing order, so the same tools given in any order yield the same
     * fingerprint.
     */
    val entries: List<SnapshotEntry> = entries.sortedBy { it.descriptor.id.value }

    val fingerprint: String by lazy {
        val digest = MessageDigest.getInstance("SHA-256")
        for (e in this.entries) {                // sorted above, order is fixed
            val state = (e.availability as? ToolAvailability.Unavailable)?.reason ?: "AVAILABLE"
            // The newline ends each tool's line so neighbouring entries cannot run together in the
            // hash.
            digest.update("${e.descriptor.id}@${e.descriptor.version}=$state\n".encodeToByteArray())
        }
        // SHA-256 yields 32 bytes, so this is always 64 lowercase hex characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Descriptors of the available entries only. */
    val available: List<ToolDescriptor> get() = entries.filter { it.available }.map { it.descriptor }

    fun entry(id: ToolId): SnapshotEntry? = entries.firstOrNull { it.descriptor.id == id }

    /**
     * Entries ranked by relevance to a free-text query, then by id; without
     * query terms every entry is kept.
     */
    fun discover(query: String?, limit: Int = DISCOVER_LIMIT): List<DiscoveredTool> {
        // A null query is tokenised as empty text; with no terms every entry passes the filter,
        // ordered by id.
        val terms = ToolExposure.tokens(query ?: "")
        return entries
            .map { it to ToolExposure.relevance(it.descriptor, terms) }
            .filter { (_, score) -> terms.isEmpty() || score > 0 }
            .sortedWith(compareByDescending<Pair<SnapshotEntry, Int>> { it.second }.thenBy { it.first.descriptor.id.value })
            .take(limit)
            .map { (e, _) ->
                DiscoveredTool(
                    e.descriptor.id, e.descriptor.version,
                    e.descriptor.userFacingName, e.descriptor.description,
                    e.descriptor.policy.risk, e.availability,
                )
            }
    }

    private companion object { const val DISCOVER_LIMIT = 12 }
}
