/*
 * Feeds pasted Classic export text into ClassicImportViewModel, whose import callback runs
 * ImportFromClassicUseCase against the rig's brain and document repositories. The test checks the
 * preview after each text change. It then imports and checks the created brain, the onBrainsReady
 * callback, the reset of the sheet and each document's final status.
 */
package com.dordatro.desktop.features.classicimport

import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.core.ingestion.classic.ImportFromClassicUseCase
import com.dordatro.desktop.features.ScreenRig
import com.dordatro.desktop.features.awaitState
import com.dordatro.desktop.features.eventually
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The Classic import sheet as `ReadyApp` builds it: the migration use case behind its executor. */
class ClassicImportScreenTest {
    private val rig = ScreenRig()
    private val docs = rig.documents
    /**
     * Set by onBrainsReady; it stays null until an import has handed back its brain ids.
     */
    private var imported: List<BrainId>? = null
    private val classic = ClassicImportViewModel(
        scope = rig.scope,
        runImport = { workspace, export -> ImportFromClassicUseCase(docs.brains, docs.importDocuments, null, docs.logger).run(workspace, export) },
        onBrainsReady = { imported = it },
        unnamedBrain = "Classic Brain",
    )

    @AfterTest
    fun close() = rig.close()

    @Test
    fun `a pasted export is previewed, only found files count, and importing creates the brains`() {
        val found = TestFiles.write(docs.root.resolve("classic"), "plan.md", "Garden plan.")
        val missing = docs.root.resolve("classic").resolve("gone.txt")
        // This text has only the missing path and no End line, so the preview shows zero found
        // files and import stays off.
        classic.onTextChanged("# Dordatro Classic export v1\n## Brain: Garden\n$missing\n")
        val nothingHere = awaitState(classic.uiState) { it.preview != null }
        assertEquals(0, nothingHere.preview?.found)
        assertFalse(nothingHere.canImport)

        classic.onTextChanged("# Dordatro Classic export v1\n## Brain: Garden\n$found\n$missing\n## End\n")
        // Waiting on files == 2 skips the earlier preview, which may still be current right after
        // the text changes.
        val preview = awaitState(classic.uiState) { it.preview?.files == 2 }.preview!!
        // Garden lists two files and one of them exists, so its preview reads 2 files and 1 found.
        assertEquals(listOf(ClassicBrainPreview("Garden", 2, 1)), preview.brains)

        classic.import(docs.workspaceId)
        eventually { imported != null }
        // After importing, the sheet stops running and clears both its text and its preview.
        awaitState(classic.uiState) { !it.running && it.text.isEmpty() && it.preview == null }
        val garden = runBlocking { docs.brains.observeBrains(docs.workspaceId).first() }.single()
        assertEquals("Garden", garden.name)
        assertEquals(listOf(garden.id), imported)
        // The found file is read; the missing one is listed as unreadable.
        eventually { docs.documents(garden.id).any { it.displayName == "plan.md" && it.status == DocumentStatus.Ready } }
        assertIs<DocumentStatus.Failed>(docs.documents(garden.id).single { it.displayName == "gone.txt" }.status)
    }
}
