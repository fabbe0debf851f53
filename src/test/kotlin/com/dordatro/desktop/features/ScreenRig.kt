/*
 * Builds one temp workspace for screen tests and adds two ways to wait on asynchronous screen
 * state. ScreenRig takes the database, clock, io, logger and write lock from a single DocumentRig,
 * so the session, settings store and use cases all see the same stored data. View models under
 * test launch into its scope. close cancels that scope before it closes the documents. awaitState
 * suits flows and fails with the last value it saw, while eventually polls any condition.
 */
package com.dordatro.desktop.features

import com.dordatro.desktop.core.data.workspace.DefaultWorkspaceSession
import com.dordatro.desktop.core.data.workspace.SqlDelightWorkspaceRepository
import com.dordatro.desktop.core.domain.workspace.Workspace
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.ingestion.DeleteBrainUseCase
import com.dordatro.desktop.core.ingestion.DeleteDocumentUseCase
import com.dordatro.desktop.core.ingestion.DocumentRig
import com.dordatro.desktop.core.ingestion.RetryImportUseCase
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A workspace as `ReadyApp` hands it to the screens' view models: the document graph of
 * [DocumentRig], the workspace session over the global database, the settings file and the
 * use cases `buildDocumentComponents` makes from them.
 */
internal class ScreenRig : AutoCloseable {
    val documents = DocumentRig()
    /**
     * SupervisorJob keeps one failing view-model coroutine from cancelling its siblings, so a test
     * sees the failure in state rather than a dead scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The id comes from documents.workspaceId, so the session names the workspace the repositories
     * already store brains under. The creation time is fixed at the epoch.
     */
    val workspace = Workspace(documents.workspaceId, WorkspaceType.PERSONAL, "Personal", Instant.EPOCH)
    val session = DefaultWorkspaceSession(
        SqlDelightWorkspaceRepository(documents.global.database, documents.clock, documents.io, documents.logger, documents.global.writeLock),
        workspace,
        documents.logger,
    )
    /** Read once, as the app does at start, so its flow has a value. */
    val settings = JsonFileSettingsStore(documents.root.resolve("settings.json"), documents.io, documents.logger)
        .also { runBlocking { it.get() } }
    val deleteDocument = DeleteDocumentUseCase(documents.repository, documents.fileStore, documents.io, documents.logger)
    val retryImport = RetryImportUseCase(documents.importDocuments)
    val deleteBrain = DeleteBrainUseCase(
        documents.brains, documents.repository, documents.fileStore, documents.io, documents.logger, documents.clock,
    )

    override fun close() {
        // The scope is cancelled first so coroutines still running stop before the database they
        // read and write is closed underneath them.
        scope.cancel()
        documents.close()
    }
}

/** The first value of [flow] that meets [condition], waiting at most ten seconds. */
internal fun <T> awaitState(flow: Flow<T>, condition: (T) -> Boolean): T {
    // Holds the most recent value the collector saw, so a timeout can report how far the flow got
    // rather than only that it failed.
    var last: T? = null
    return runBlocking {
        // first stops collecting at the first value the condition accepts. On timeout
        // withTimeoutOrNull gives null, and the elvis turns that into the AssertionError.
        withTimeoutOrNull(10_000) { flow.first { last = it; condition(it) } }
    } ?: throw AssertionError("no state met the condition; the last was $last")
}

/** Waits, at most ten seconds, until [condition] holds. */
internal fun eventually(condition: () -> Boolean) {
    // Ten seconds in nanoseconds. nanoTime is monotonic, so clock changes on the machine cannot
    // stretch or cut the wait.
    val deadline = System.nanoTime() + 10_000_000_000L
    while (!condition()) {
        // The condition is tested before the deadline, so one that already holds returns at once.
        // A miss throws IllegalStateException from check, not AssertionError.
        check(System.nanoTime() < deadline) { "condition not met in time" }
        // Polls every 20 ms, which is at most about 500 checks before the deadline.
        Thread.sleep(20)
    }
}
