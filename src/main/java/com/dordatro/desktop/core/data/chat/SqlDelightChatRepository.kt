package com.dordatro.desktop.core.data.chat

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dordatro.desktop.core.chat.WorkspaceLifecycleEpoch
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.AgentScopeConfig
import com.dordatro.desktop.database.workspace.ChatQueries
import com.dordatro.desktop.database.workspace.ChatScopeQueries
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * SQLDelight-backed [ChatRepository]. Threads, their brain scope and their document filter are
 * observed as separate queries and combined into [ChatThread] domain objects.
 */
@StabilityInferred(parameters = 0)
class SqlDelightChatRepository(
    private val database: WorkspaceDatabase,
    private val workspaceId: String,
    private val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
    private val syncRecorder: SyncMutationRecorder,
    private val currentPrincipal: CurrentPrincipalProvider = CurrentPrincipalProvider.None,
    private val maxManifestEntries: Int = AgentScopeConfig().maxManifestEntries,
    /** Per-workspace epoch coordinator. Defaults to a fresh instance built on [writeLock]. */
    private val lifecycleEpoch: WorkspaceLifecycleEpoch = WorkspaceLifecycleEpoch(writeLock),
    /** Auto-pin marks; null by default. */
    private val autoPinMarks: ChatAutoPinMarks? = null,
) : ChatRepository {
    private val queries: ChatQueries get() = database.chatQueries

    private val scopeQueries: ChatScopeQueries get() = database.chatScopeQueries

    /** Runs [block] under the database write lock on the IO dispatcher. */
    private suspend fun <T> writeMutation(block: (SyncStream) -> T): T =
        writeLock.withWriteLock {
            // The write lock is taken before switching to the IO dispatcher, so waiting for the
            // lock does not hold an IO thread.
            withContext(ioDispatcher) {
                // The transaction makes all of the block's writes commit or roll back together.
                database.transactionWithResult {
                    // Every mutation here is passed the CHAT_THREAD sync stream.
                    block(SyncStream.CHAT_THREAD)
                }
            }
        }

    /** Runs [block] on the IO dispatcher, wrapping unexpected failures as persistence errors. */
    private suspend fun <T> read(block: () -> T): T =
        withContext(ioDispatcher) {
            // A ChatException is rethrown as is so its specific ChatError reaches the caller. Any
            // other Exception is wrapped as PersistenceFailure with the cause kept.
            try {
                block()
            } catch (e: ChatException) {
                throw e
            } catch (e: Exception) {
                throw ChatException(ChatError.PersistenceFailure, e)
            }
        }

    /**
     * The combined flow emits again whenever any of the three queries changes, so a scope or
     * filter edit updates threads without touching the thread row.
     */
    override fun observeThreads(workspaceId: WorkspaceId): Flow<List<ChatThread>> =
        combine(
            queries.selectThreadsForWorkspace().asFlow().mapToList(ioDispatcher),
            queries.selectAllThreadBrains().asFlow().mapToList(ioDispatcher),
            scopeQueries.selectAllThreadDocumentFilters().asFlow().mapToList(ioDispatcher),
        ) { threadRows, scopeRows, filterRows ->
            val scopeByThread = scopeRows.groupBy { it.thread_id }
            val filterByThread = filterRows.groupBy { it.thread_id }
            // Thread order follows the thread query. A thread with no brain or filter rows gets
            // empty lists through orEmpty.
            threadRows.map { row ->
                row.toDomain(
                    scopeByThread[row.id].orEmpty().map { BrainId(it.brain_id) },
                    filterByThread[row.id].orEmpty().map { DocumentId(it.document_id) },
                )
            }
        }

    /**
     * If a thread_id appears in more than one row, associate keeps only the last row's count.
     */
    override fun observeCitedSourceCounts(workspaceId: WorkspaceId): Flow<Map<ChatThreadId, Int>> =
        queries
            .selectCitedSourceCountsByThread()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.associate { ChatThreadId(it.thread_id) to it.cited_count.toInt() } }

    private companion object {
        const val RECENT_FOR_CITATIONS = 4L
    }
}
