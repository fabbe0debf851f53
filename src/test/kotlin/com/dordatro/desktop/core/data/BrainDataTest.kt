/*
 * Checks the SQLDelight brain repository against a fresh workspace database: creating, renaming,
 * ordering by last opened, deleting and the pin limit. Every write hands a sync mutation to the
 * ListRecorder, which lets the test check the upsert and tombstone sequence. The database handle
 * is closed after each test.
 */
package com.dordatro.desktop.core.data

import com.dordatro.desktop.core.data.brain.SqlDelightBrainRepository
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.brain.BrainError
import com.dordatro.desktop.core.domain.brain.BrainException
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncOperation
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Test-only recorder that keeps what the repository hands it. */
private class ListRecorder : SyncMutationRecorder {
    /**
     * Mutations are kept in the order the repository records them, and the list is never cleared
     * during a test.
     */
    val mutations = mutableListOf<LocalSyncMutation>()
    override fun recordInCurrentTransaction(mutation: LocalSyncMutation) { mutations += mutation }
}

class BrainDataTest {
    /**
     * Each test instance opens its own database file in a new temp directory.
     */
    private val handle = openWorkspace(Files.createTempDirectory("brains").resolve("workspace_ws1.sqlite"))
    private val workspace = WorkspaceId("ws1")
    private val recorder = ListRecorder()
    /**
     * Writes take the handle's write lock and report every change to the recorder.
     */
    private val brains = SqlDelightBrainRepository(
        handle.database, workspace, Clock.systemUTC(), Dispatchers.IO, QuietLogger, handle.writeLock, recorder,
    )

    @AfterTest
    fun close() = handle.close()

    @Test
    fun `brains are created, renamed, opened in order and deleted`() = runBlocking<Unit> {
        val first = brains.createBrain(workspace, "Taxes")
        val second = brains.createBrain(workspace, "Recipes")
        assertEquals("Tax returns", brains.renameBrain(first.id, "Tax returns").name)
        assertEquals("Tax returns", brains.getBrain(first.id)?.name)

        brains.markOpened(first.id, Instant.parse("2024-01-01T00:00:00Z"))
        // The second brain is marked opened later than the first, so it must be listed first.
        brains.markOpened(second.id, Instant.parse("2024-02-01T00:00:00Z"))
        assertEquals(listOf(second.id, first.id), brains.observeBrains(workspace).first().map { it.id })

        brains.deleteBrain(second.id)
        assertNull(brains.getBrain(second.id))
        assertEquals(listOf(first.id), brains.observeBrains(workspace).first().map { it.id })
        // Create, create, rename, delete: three upserts and one tombstone for sync.
        assertEquals(
            listOf(SyncOperation.UPSERT, SyncOperation.UPSERT, SyncOperation.UPSERT, SyncOperation.TOMBSTONE),
            recorder.mutations.map { it.operation },
        )
        // A name made only of whitespace is refused with InvalidName.
        val invalid = assertFailsWith<BrainException> { brains.createBrain(workspace, "   ") }
        assertIs<BrainError.InvalidName>(invalid.error)
    }

    @Test
    fun `at most five brains are pinned`() = runBlocking {
        val all = (1..6).map { brains.createBrain(workspace, "Brain $it") }
        all.take(5).forEach { brains.setPinned(it.id, true) }
        // After five brains are pinned, pinning the sixth is refused with PinLimitReached, and the
        // pinned count stays at five.
        val refused = assertFailsWith<BrainException> { brains.setPinned(all[5].id, true) }
        assertEquals(BrainError.PinLimitReached, refused.error)
        assertEquals(5, brains.observePinnedBrains(workspace).first().size)
        // Unpinning one frees a place.
        brains.setPinned(all[0].id, false)
        brains.setPinned(all[5].id, true)
        // After the first brain is unpinned and the sixth pinned, the pinned set is brains two to
        // six.
        assertEquals(all.drop(1).map { it.id }.toSet(), brains.observePinnedBrains(workspace).first().map { it.id }.toSet())
    }
}
