/*
 * Tests ProtectedNamesService adding and removing protected names for a brain. The same repository
 * serves as both its dictionary store and its span store. Adding a name writes a DICTIONARY span
 * for each match in the brain's imported text, and removing a name deletes that name's spans.
 */
package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.data.knowledge.SqlDelightPiiRepository
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind
import com.dordatro.desktop.core.ingestion.DocumentRig
import com.dordatro.desktop.core.ingestion.TestFiles
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Protected names as `buildPiiComponents` wires them: one PII repository for entries and spans. */
class ProtectedNamesTest {
    private val rig = DocumentRig()
    private val pii = SqlDelightPiiRepository(rig.db, rig.io, rig.logger, rig.lock, rig.recorder)
    private val names = ProtectedNamesService(pii, pii, rig.structure, rig.repository, Dispatchers.Default, rig.clock, rig.logger)

    @AfterTest
    fun close() = rig.close()

    @Test
    fun `adding a protected name masks it across the brain and removing it unmasks`() = runBlocking {
        val brain = rig.brain()
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(TestFiles.write(rig.root.resolve("in"), "memo.txt", "Project Falcon ships soon. Falcon is late."))))
        val version = rig.documents(brain).single().latestVersionId!!

        // The term is stored trimmed, with inner whitespace collapsed to one space and lowercased:
        // "  project\tfalcon " becomes "project falcon".
        val entry = names.add(brain, "  project\tfalcon ", PiiCategory.ORGANIZATION)!!
        assertEquals("project falcon", entry.term)
        val spans = pii.getSpansForVersion(version).filter { it.detector == PiiDetectorKind.DICTIONARY }
        // The phrase occurs once in the memo, so there is exactly one span.
        assertEquals(1, spans.size)
        assertEquals(PiiCategory.ORGANIZATION, spans.single().category)

        names.add(brain, "Falcon", PiiCategory.ORGANIZATION)
        names.remove(entry.id)
        // Only the remaining name's masks are left: both "Falcon"s, the first inside the removed phrase.
        assertEquals(2, pii.getSpansForVersion(version).count { it.detector == PiiDetectorKind.DICTIONARY })
        // A term that is blank after trimming adds nothing and returns null.
        assertEquals(null, names.add(brain, "   ", PiiCategory.PERSON))
    }
}
