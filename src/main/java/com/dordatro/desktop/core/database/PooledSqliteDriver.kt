package com.dordatro.desktop.core.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.driver.jdbc.JdbcDriver
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * JDBC [JdbcDriver] whose connections are pooled and reused.
 *
 * Returning each connection to a small idle pool instead of closing it lets the next
 * operation *reuse* it and its already-compiled statements rather than opening a fresh
 * connection. The cap keeps a few warm connections and closes the rest.
 *
 * Thread-safe: [getConnection] / [closeConnection] are guarded by an in-JVM lock.
 */
internal class PooledSqliteDriver(
    private val url: String,
    private val properties: Properties,
    private val maxIdle: Int = DEFAULT_MAX_IDLE,
) : JdbcDriver() {

    private val lock = ReentrantLock()
    private val idle = ArrayDeque<Connection>()
    private var closed = false

    private val listeners = LinkedHashMap<String, MutableSet<Query.Listener>>()

    // Counts physical connections ever opened.
    private val opened = AtomicLong()

    init {
        require(maxIdle >= 1) { "keep at least one idle connection" }
    }

    /** Physical connections ever opened by this driver. */
    val connectionsOpened: Long get() = opened.get()

    /**
     * Pooled connections come back last-in, first-out, so the most recently used connection and
     * its compiled statements are reused first. A new connection is opened outside the lock so a
     * slow open never blocks other callers.
     */
    override fun getConnection(): Connection {
        lock.withLock {
            check(!closed) { "the database driver is closed" }
            idle.removeLastOrNull()?.let { return it }
        }
        return DriverManager.getConnection(url, properties).also { opened.incrementAndGet() }
    }

    override fun closeConnection(connection: Connection) {
        val keep = lock.withLock {
            // A connection is pooled only if the driver is still open, the pool has fewer than
            // maxIdle entries, the connection is open and it is in autocommit mode (not
            // mid-transaction). Anything else is closed outside the lock, and close errors are
            // ignored.
            val reusable = !closed && idle.size < maxIdle && !connection.isClosed && connection.autoCommit
            if (reusable) idle.addLast(connection)
            reusable
        }
        if (!keep) runCatching { connection.close() }
    }

    override fun close() {
        val toClose = lock.withLock {
            closed = true
            // Takes a copy and clears the pool under the lock, then closes outside it. Connections
            // returned later are closed because closed is now true.
            val drained = idle.toList()
            idle.clear()
            drained
        }
        toClose.forEach { runCatching { it.close() } }
    }

    // JdbcDriver drives transactions over raw JDBC. An END/ROLLBACK failure means the
    // transaction is in an unknown state, so the connection must NOT be returned to the idle
    // pool; drop it instead. On success, closeConnection applies the normal keep-or-drop policy.
    override fun Connection.beginTransaction() {
        prepareStatement("BEGIN TRANSACTION").use { it.execute() }
    }

    override fun Connection.endTransaction() = finishTransaction("END TRANSACTION")

    override fun Connection.rollbackTransaction() = finishTransaction("ROLLBACK TRANSACTION")

    private fun Connection.finishTransaction(sql: String) {
        try {
            prepareStatement(sql).use { it.execute() }
        } catch (error: SQLException) {
            runCatching { close() }
            throw error
        }
        closeConnection(this)
    }

    override fun addListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) { queryKeys.forEach { listeners.getOrPut(it) { linkedSetOf() }.add(listener) } }
    }

    override fun removeListener(vararg queryKeys: String, listener: Query.Listener) {
        synchronized(listeners) { queryKeys.forEach { listeners[it]?.remove(listener) } }
    }

    override fun notifyListeners(vararg queryKeys: String) {
        val toNotify = linkedSetOf<Query.Listener>()
        // Takes a snapshot under the lock and calls listeners outside it, so a listener can add or
        // remove listeners while being notified. A listener registered under several of the keys
        // is called once.
        synchronized(listeners) { queryKeys.forEach { key -> listeners[key]?.let { toNotify.addAll(it) } } }
        toNotify.forEach { it.queryResultsChanged() }
    }

    private companion object {
        const val DEFAULT_MAX_IDLE = 8
    }
}
