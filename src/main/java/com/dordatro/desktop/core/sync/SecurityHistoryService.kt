package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.sync.SecurityEvent
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SecurityEventDto
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Fetches the device security events from the control plane and stores them in
 * the local security event cache.
 *
 * The cursor is derived from the cache (`selectMaxSecurityEventSeq`), not kept
 * separately. `refresh` walks pages from that cursor, advancing it to the last
 * seq of each page, until a page comes back that is not a full server page.
 *
 * `refresh` returns the events it fetched, flagging `initialBackfill` when the
 * cache started empty. `recent` reads the cache back.
 */
class SecurityHistoryService internal constructor(
    private val database: WorkspaceDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorControlPlaneClient,
    private val logger: Logger,
) {
    /**
     * This is re-read from the database on every access rather than cached.
     */
    private val queries: WorkspaceSyncQueries get() = database.workspaceSyncQueries

    /**
     * Result of one [refresh]: the events this pass fetched, and whether the
     * cache started empty.
     */
    data class RefreshResult(
        val newEvents: List<SecurityEvent>,
        val initialBackfill: Boolean,
    )

    /** Walks every page past the local high-water mark, persisting each page as it arrives. */
    suspend fun refresh(): RefreshResult {
        val fetched = mutableListOf<SecurityEvent>()
        val startCursor = withContext(ioDispatcher) {
            // MAX is null on an empty cache, so the walk starts at 0 and the result is flagged as
            // an initial backfill.
            queries.selectMaxSecurityEventSeq().executeAsOneOrNull()?.MAX ?: 0L
        }
        var after = startCursor
        while (true) {
            // The access token is re-read for every page.
            val token = sessionProvider.accessToken()
            val response = client.listSecurityEvents(token, after)
            val page = response.events
            if (page.isNotEmpty()) {
                page.mapTo(fetched) { dto ->
                    SecurityEvent(
                        dto.seq.toLong(),
                        dto.eventType,
                        dto.actorDeviceId,
                        dto.targetDeviceId,
                        parseTimestamp(dto.createdAt),
                    )
                }
                // The page is stored before the cursor moves. The cursor on the next refresh comes
                // from the cache, so a failure mid-walk restarts after the last stored page.
                persist(page)
                // The last element is taken as the page's highest seq, so pages must arrive in
                // ascending seq order.
                after = page.last().seq.toLong()
            }
            // Anything but a full page means we reached the current end of the feed.
            if (page.size != SERVER_PAGE_SIZE) break
        }
        return RefreshResult(fetched, initialBackfill = startCursor == 0L)
    }

    private suspend fun persist(page: List<SecurityEventDto>) {
        // The write lock is taken before switching to the IO dispatcher and is held for the whole
        // page.
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                // One transaction per page, so a page is stored whole or not at all.
                database.transaction {
                    for (event in page) {
                        queries.upsertSecurityEventCache(
                            event.seq.toLong(),
                            event.eventType,
                            event.actorDeviceId,
                            event.targetDeviceId,
                            parseTimestamp(event.createdAt),
                        )
                    }
                }
            }
        }
    }

    /** Reads up to [limit] of the most recent cached events. */
    suspend fun recent(limit: Long = DEFAULT_LIMIT): List<SecurityEvent> = withContext(ioDispatcher) {
        queries.selectRecentSecurityEvents(limit).executeAsList().map { row ->
            SecurityEvent(
                row.seq,
                row.event_type,
                row.actor_device_id,
                row.target_device_id,
                row.created_at,
            )
        }
    }

    /**
     * This runs twice per fetched event, once for the returned event and once for the stored row,
     * so an unparseable value logs two warnings.
     */
    private fun parseTimestamp(raw: String): Instant = try {
        Instant.parse(raw)
    } catch (_: DateTimeParseException) {
        // Keep the row rather than dropping the event; fall back to the epoch.
        logger.warn("security_event_timestamp_unparseable")
        Instant.EPOCH
    }

    private companion object {
        const val DEFAULT_LIMIT = 50L

        // Size of a full server page; only a full page means more may follow.
        const val SERVER_PAGE_SIZE = 100
    }
}
