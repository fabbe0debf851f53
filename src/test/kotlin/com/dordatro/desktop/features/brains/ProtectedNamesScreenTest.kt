/*
 * Drives the Protected Names view model through its actions over a real SQLDelight PII repository
 * and ProtectedNamesService. It then checks both the emitted UI state and the service's stored
 * entries, so the screen and the store must agree after each add and after each remove.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.data.knowledge.SqlDelightPiiRepository
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.pii.ProtectedNamesService
import com.dordatro.desktop.features.ScreenRig
import com.dordatro.desktop.features.awaitState
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The brain page's Protected Names dialog as `ProtectedNamesViewModelProvider` builds its view model. */
class ProtectedNamesScreenTest {
    private val rig = ScreenRig()
    private val docs = rig.documents
    private val brain = docs.brain()
    /**
     * The same repository instance fills both of the service's first two parameters.
     */
    private val pii = SqlDelightPiiRepository(docs.db, docs.io, docs.logger, docs.lock, docs.recorder)
    private val service = ProtectedNamesService(pii, pii, docs.structure, docs.repository, Dispatchers.Default, docs.clock, docs.logger)
    private val names = ProtectedNamesViewModel(rig.scope, brain, service)

    @AfterTest
    fun close() = rig.close()

    @Test
    fun `a name is added with its category, the draft clears, and removing it empties the list`() {
        // The draft has leading, trailing and doubled spaces; the assertion below expects them
        // trimmed and collapsed to single spaces.
        names.onAction(ProtectedNamesAction.DraftTermChanged("  Harbor   Cafe "))
        names.onAction(ProtectedNamesAction.DraftCategoryChanged(PiiCategory.ORGANIZATION))
        names.onAction(ProtectedNamesAction.AddClicked)
        // Also waiting on !inProgress keeps the check from reading a state while the save is still
        // running.
        val added = awaitState(names.uiState) { it.names.isNotEmpty() && !it.inProgress }
        assertEquals(listOf("Harbor Cafe" to PiiCategory.ORGANIZATION), added.names.map { it.term to it.category })
        assertEquals("", added.draftTerm)
        assertEquals(1, runBlocking { service.entries(brain) }.size)

        names.onAction(ProtectedNamesAction.RemoveClicked(added.names.single().id))
        awaitState(names.uiState) { it.names.isEmpty() && !it.inProgress }
        assertEquals(emptyList(), runBlocking { service.entries(brain) })
    }
}
