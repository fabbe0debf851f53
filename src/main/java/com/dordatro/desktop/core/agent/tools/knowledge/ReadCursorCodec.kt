/*
 * Converts a ReadCursor to a pipe-separated string and back. The encoder writes the target code,
 * then the sequence, character offset and consumed-unit count. The decoder rebuilds the cursor and
 * takes the version and revision from the given manifest entry, not from the string. Any malformed
 * field makes the decoder return null.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.search.unit.ReadCursor
import com.dordatro.desktop.core.search.unit.ResolvedTarget

/**
 * The cursor crossing the model as a string is bound to the manifest it came from: its
 * target, progress, *and* the exact version + revision of the manifest entry.
 */
internal object ReadCursorCodec {
    private const val CURSOR_PARTS = 4

    fun encode(cursor: ReadCursor): String {
        val target = when (val t = cursor.target) {
            ResolvedTarget.Whole -> "W"
            is ResolvedTarget.Pages -> "P:${t.firstPage}:${t.lastPage}"
            is ResolvedTarget.Section -> "S:${t.sectionId.value}"
            is ResolvedTarget.Units -> "U:${t.ids.joinToString(",") { it.value }}"
        }
        // For example, Pages(3, 7) with sequence 2, offset 140 and 5 consumed units encodes as
        // "P:3:7|2|140|5".
        return "$target|${cursor.nextSequence}|${cursor.charOffset}|${cursor.consumedUnits}"
    }

    fun decode(position: String, entry: SourceManifestEntry): ReadCursor? {
        val parts = position.split('|')
        // A string with more or fewer than four fields is rejected.
        if (parts.size != CURSOR_PARTS) return null
        val target = when {
            parts[0] == "W" -> ResolvedTarget.Whole
            parts[0].startsWith("P:") -> {
                val bounds = parts[0].removePrefix("P:").split(':')
                if (bounds.size != 2) return null
                val first = bounds[0].toIntOrNull() ?: return null
                val last = bounds[1].toIntOrNull() ?: return null
                ResolvedTarget.Pages(first, last)
            }
            parts[0].startsWith("S:") -> ResolvedTarget.Section(UnitId(parts[0].removePrefix("S:")))
            // Empty segments are dropped, so "U:" decodes to an empty unit list.
            parts[0].startsWith("U:") -> ResolvedTarget.Units(
                parts[0].removePrefix("U:").split(',').filter { it.isNotEmpty() }.map { UnitId(it) },
            )
            else -> return null
        }
        // The version and revision come from the entry, so a cursor is only rebuilt against a
        // manifest entry.
        return ReadCursor(
            versionId = entry.documentVersionId,
            sourceRevisionId = entry.sourceRevisionId,
            target = target,
            nextSequence = parts[1].toIntOrNull() ?: return null,
            charOffset = parts[2].toIntOrNull() ?: return null,
            consumedUnits = parts[3].toIntOrNull() ?: return null,
        )
    }
}
