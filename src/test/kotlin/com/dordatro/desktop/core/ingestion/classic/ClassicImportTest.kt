/*
 * Checks that a pasted classic export is parsed into brains and file paths and then imported. The
 * parser turns the text into an outcome. On Parsed, ImportFromClassicUseCase creates or reuses
 * brains through the rig and emits events, the first of which names the brain ids in export order.
 * It then imports each listed file into its brain.
 */
package com.dordatro.desktop.core.ingestion.classic

import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.ingestion.DocumentRig
import com.dordatro.desktop.core.ingestion.TestFiles
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class ClassicImportTest {
    private val rig = DocumentRig()

    @AfterTest
    fun close() = rig.close()

    @Test
    fun `a pasted classic export reuses a same-named brain, creates the others and imports their files`() = runBlocking {
        val existing = rig.brain("Research")
        val a = TestFiles.write(rig.root.resolve("classic"), "a.md", "first")
        val b = TestFiles.write(rig.root.resolve("classic"), "b.txt", "second")
        // The header may follow other text. The "research" section maps onto the existing
        // "Research" brain regardless of case, so only "Travel" is new.
        val text = """
            Some pasted preamble
            # Dordatro Classic export v1
            ## Brain: research
            $a
            ## Brain: Travel
            $b
            not a path
            ## End
        """.trimIndent()

        val parsed = ClassicExportParser.parse(text, "Unnamed")
        assertIs<ClassicParseOutcome.Parsed>(parsed)
        // Two lines of this input are counted as ignored, which pins the parser's rule for text
        // that is neither a header nor a path.
        assertEquals(2, parsed.export.ignoredLines)
        val events = ImportFromClassicUseCase(rig.brains, rig.importDocuments, null, rig.logger).run(rig.workspaceId, parsed.export).toList()

        val brains = rig.brains.observeBrains(rig.workspaceId).first()
        assertEquals(setOf("Research", "Travel"), brains.map { it.name }.toSet())
        val ready = (events.first() as ClassicImportEvent.BrainsReady).brainIds
        assertEquals(existing, ready.first())
        // Filtering on status keeps only the documents that finished importing.
        assertEquals(listOf("a.md"), rig.documents(existing).filter { it.status == DocumentStatus.Ready }.map { it.displayName })
        assertEquals(listOf("b.txt"), rig.documents(ready.last()).map { it.displayName })
    }

    @Test
    fun `text without the header is no export and a newer version is refused`() {
        // Without the version-1 header the text is not an export, even if brain sections follow. A
        // higher version number is refused rather than parsed.
        assertEquals(ClassicParseOutcome.NotAnExport, ClassicExportParser.parse("## Brain: x\n/tmp/a.md", "Unnamed"))
        assertEquals(ClassicParseOutcome.NewerVersion, ClassicExportParser.parse("# Dordatro Classic export v2\n", "Unnamed"))
    }
}
