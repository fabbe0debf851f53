package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.database.global.GlobalDatabase
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Produces totally-ordered timestamps for global-scoped mutations. The caller
 * supplies the physical wall-clock reading; this class owns only the logical
 * counter tie-breaker and serializes updates within this process.
 */
class DeviceGlobalHlc(
    private val globalDatabase: GlobalDatabase,
) {
    data class Tick(
        val wallMillis: Long,
        val logical: Long,
    )

    /**
     * Advances the global clock.
     * `nowMillis` is a plain epoch-millisecond reading.
     */
    fun advance(nowMillis: Long): Tick = LOCK.withLock {
        /**
         * Read and upsert happen under one lock so two callers in this process can never receive
         * the same tick.
         */
        val current = globalDatabase.hlcQueries.selectHlc().executeAsOneOrNull()
        val next = when {
            current == null -> Tick(nowMillis, 0L)
            // Only a strictly newer reading resets the counter. An equal or earlier clock keeps
            // the stored wall time, e.g. stored (1000, 3) with now 990 gives (1000, 4).
            nowMillis > current.wall_millis -> Tick(nowMillis, 0L)
            else -> Tick(current.wall_millis, current.logical + 1)
        }
        globalDatabase.hlcQueries.upsertHlc(next.wallMillis, next.logical)
        next
    }

    /** Merges an observed remote HLC so later local writes sort after it. */
    fun merge(
        remoteWallMillis: Long,
        remoteLogical: Long,
    ): Tick = LOCK.withLock {
        val current = globalDatabase.hlcQueries.selectHlc().executeAsOneOrNull()
        val currentWall = current?.wall_millis ?: 0L
        val wall = maxOf(currentWall, remoteWallMillis)
        val logical = when {
            // With no stored row, the remote tick is adopted unchanged.
            current == null -> remoteLogical
            remoteWallMillis > currentWall -> remoteLogical
            remoteWallMillis < currentWall -> current.logical
            else -> maxOf(current.logical, remoteLogical)
        }
        globalDatabase.hlcQueries.upsertHlc(wall, logical)
        Tick(wall, logical)
    }

    /**
     * Shared by all instances in this process; other processes are not covered.
     */
    private companion object {
        /**
         * Serialize the durable read-modify-write cycle for every
         * [DeviceGlobalHlc] instance.
         */
        val LOCK = ReentrantLock()
    }
}
