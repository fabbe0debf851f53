/*
 * Builds HomeViewModel over the rig's brain and document repositories, session and settings. It
 * then checks the empty library, the totals after two brains and one failed import, the pinned
 * ordering, and how opening an attention entry is remembered in settings.
 */
package com.dordatro.desktop.features.home

import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.features.ScreenRig
import com.dordatro.desktop.features.awaitState
import com.dordatro.desktop.ui.components.ContentState
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** Home as `ReadyApp` builds its view model, over a real workspace database and settings file. */
class HomeScreenTest {
    private val rig = ScreenRig()
    private val docs = rig.documents
    private val home = HomeViewModel(
        scope = rig.scope,
        repository = { docs.brains },
        documentRepository = { docs.repository },
        session = rig.session,
        preferences = rig.settings,
    )

    @AfterTest
    fun close() = rig.close()

    @Test
    fun `home totals the library, notes unreadable documents until dealt with, and lists pinned brains first`() {
        // Waits past Unknown; a fresh workspace loads as Empty.
        assertEquals(ContentState.Empty, awaitState(home.uiState) { it.content != ContentState.Unknown }.content)
        val taxes = docs.brain("Taxes")
        val recipes = docs.brain("Recipes")
        runBlocking { docs.brains.setPinned(recipes, true) }
        // Without the embedding model the file is unreadable.
        docs.modelInstalled = false
        // The unreadable import is taken through docs.finalStages before the totals are read.
        docs.finalStages(docs.importDocuments.importFiles(taxes, listOf(TestFiles.write(docs.root.resolve("in"), "w2.txt", "Wages."))))

        val loaded = awaitState(home.uiState) { it.documentTotal == 1 && it.needsAttention.isNotEmpty() }
        assertEquals("Personal", loaded.workspaceName)
        assertEquals(2, loaded.brainTotal)
        assertEquals(1, loaded.unreadableTotal)
        // Recipes is pinned, so it comes before Taxes in continueWorking.
        assertEquals(listOf(recipes, taxes), loaded.continueWorking.map { it.id })
        assertEquals(listOf(HomeAttention(taxes, "Taxes", 1)), loaded.needsAttention)

        home.openAttention(loaded.needsAttention.single())
        awaitState(home.uiState) { it.needsAttention.isEmpty() }
        // Opening the entry stores the brain id with its unreadable count of 1 in
        // dismissedAttention, which then keeps it out of needsAttention.
        assertEquals(mapOf(taxes.value to 1), awaitState(rig.settings.settings) { it.dismissedAttention.isNotEmpty() }.dismissedAttention)
    }
}
