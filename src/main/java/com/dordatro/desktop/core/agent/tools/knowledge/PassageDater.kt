package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.PassageDating
import com.dordatro.desktop.core.data.document.DocumentDateRepository
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import java.time.LocalDate
import java.time.ZoneId

/**
 * Attaches dates to snippets, reading them through [DocumentDateRepository.datesFor].
 * The import date is always present; the best document date, when there is one, rides
 * along with its kind and estimation flag.
 */
class PassageDater(
    private val dates: DocumentDateRepository,
    private val zone: () -> ZoneId,
) {
    /** One batched lookup for a batch of snippets. */
    suspend fun of(versionIds: Collection<DocumentVersionId>): Map<DocumentVersionId, PassageDating> {
        // Read the zone once so every snippet in a batch is dated in the same zone.
        val tz = zone()
        // The result holds only versions the repository returned, so callers must handle absent
        // keys.
        return dates.datesFor(versionIds).mapValues { (_, d) ->
            val document = d.documentDate
            PassageDating(
                imported = LocalDate.ofInstant(d.importedAt, tz),
                documentDate = document?.value?.toString(),
                kind = document?.labelKind?.name,
                estimated = document?.estimated ?: false,
            )
        }
    }

    /** Dates every block of one version; blocks come back unchanged when no dating is found. */
    suspend fun dateAll(versionId: DocumentVersionId, blocks: List<ContentBlock>): List<ContentBlock> {
        val dated = of(listOf(versionId))[versionId] ?: return blocks
        // Every block of the version gets the same dating value.
        return blocks.map { it.copy(dating = dated) }
    }
}
