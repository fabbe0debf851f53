/*
 * Checks that PooledSqliteDriver runs a create, an insert and a count on a temporary SQLite file
 * with one pooled connection, and that the inserted row reads back.
 */
package com.dordatro.desktop.core.database

import java.nio.file.Files
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals

class PooledSqliteDriverTest {

    @Test
    fun `a connection is reused after a committed write and the rows read back`() {
        val file = Files.createTempDirectory("pooled").resolve("store.db")
        val driver = PooledSqliteDriver("jdbc:sqlite:$file", Properties())
        try {
            driver.execute(null, "CREATE TABLE note(id INTEGER PRIMARY KEY, body TEXT)", 0)
            // The binder's index 0 refers to the statement's first placeholder.
            driver.execute(null, "INSERT INTO note(body) VALUES (?)", 1) { bindString(0, "hello") }
            val count = driver.executeQuery(null, "SELECT count(*) FROM note", { cursor ->
                cursor.next()
                app.cash.sqldelight.db.QueryResult.Value(cursor.getLong(0))
            }, 0).value
            assertEquals(1L, count)
            // The counter stays at 1 after three statements, which proves the connection was
            // reused after the write.
            assertEquals(1L, driver.connectionsOpened)
        } finally {
            // Closing in finally frees the database even when an assertion fails.
            driver.close()
        }
    }
}
