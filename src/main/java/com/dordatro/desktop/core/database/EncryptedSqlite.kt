package com.dordatro.desktop.core.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dordatro.desktop.core.logging.Logger
import java.nio.file.Path
import java.util.Properties
import org.sqlite.mc.SQLiteMCSqlCipherConfig

/**
 * Opens the SQLCipher-encrypted SQLite database. The passphrase is never baked into SQL;
 * it is supplied as a driver [Properties] at connection creation.
 */
internal object EncryptedSqlite {

    /**
     * Open a pooled driver on the encrypted database at [databaseFile], keyed with [key].
     * A failure to open is logged and rethrown as a [DatabaseException] with
     * [DatabaseError.OpenFailed].
     */
    fun openDriver(
        databaseFile: Path,
        key: String,
        enforceForeignKeys: Boolean,
        logger: Logger,
    ): SqlDriver {
        // The key is supplied as a driver property at connection creation, never
        // interpolated into SQL.
        val properties = SQLiteMCSqlCipherConfig.getV4Defaults()
            .withKey(key)
            .build()
            .toProperties()
            .apply {
                // Foreign keys are set per connection; migrate opens with them off so schema steps
                // can rewrite tables, then checks references itself afterwards.
                setProperty("foreign_keys", if (enforceForeignKeys) "true" else "false")
                // WAL + a 5 s busy timeout.
                setProperty("journal_mode", "WAL")
                // In milliseconds: a connection waits up to 5 s for a competing lock before
                // failing as busy.
                setProperty("busy_timeout", "5000")
            }
        return try {
            PooledSqliteDriver("jdbc:sqlite:${databaseFile.toAbsolutePath()}", properties)
        } catch (e: Exception) {
            logger.error(event = "database_open_failed", cause = e)
            throw DatabaseException(DatabaseError.OpenFailed, e)
        }
    }

    /**
     * Open the database without foreign-key enforcement and bring it to the version of
     * [schema]: a fresh database gets the full schema, an older one is migrated forward and
     * its foreign keys verified, and a newer one fails with `MigrationFailed`. Any failure is
     * logged; exceptions other than [DatabaseException] are rethrown as `OpenFailed`. The
     * driver is always closed afterwards.
     */
    fun migrate(
        databaseFile: Path,
        key: String,
        schema: SqlSchema<QueryResult.Value<Unit>>,
        logger: Logger,
    ) {
        // Outside the try because openDriver already logs and wraps its own failure, and there is
        // no driver to close yet.
        val driver = openDriver(databaseFile, key, enforceForeignKeys = false, logger)
        try {
            // Reading sqlite_master makes a wrong key fail here, as OpenFailed, before any version
            // is read or written.
            verifyReadable(driver)
            val currentVersion = queryUserVersion(driver)
            when {
                // SQLite starts user_version at 0, so any database whose version was never set is
                // treated as fresh.
                currentVersion == 0L -> {
                    // Fresh database — create the full schema at the declared version.
                    schema.create(driver)
                    setVersion(driver, schema.version)
                    logger.info("database_schema_created", "version" to schema.version)
                }
                currentVersion < schema.version -> {
                    // Steps, check and version bump commit together or roll back together.
                    object : TransacterImpl(driver) {}.transaction {
                        schema.migrate(driver, currentVersion, schema.version)
                        // The version is written only after the check passes, so a database with
                        // violations keeps its old version number.
                        verifyForeignKeys(driver, logger)
                        setVersion(driver, schema.version)
                    }
                    logger.info(
                        "database_migrated",
                        "from" to currentVersion,
                        "to" to schema.version,
                    )
                }
                // An equal version matches no branch and leaves the database untouched.
                currentVersion > schema.version ->
                    // Database is newer than this schema; downgrades are not supported.
                    throw DatabaseException(DatabaseError.MigrationFailed)
            }
        } catch (e: DatabaseException) {
            logger.error(event = "database_open_failed", cause = e)
            throw e
        } catch (e: Exception) {
            logger.error(event = "database_open_failed", cause = e)
            throw DatabaseException(DatabaseError.OpenFailed, e)
        } finally {
            // The migration driver is never reused; callers open a fresh one with foreign keys
            // enforced.
            driver.close()
        }
    }

    private fun verifyReadable(driver: SqlDriver) {
        val result = driver.executeQuery(
            identifier = null,
            sql = "SELECT count(*) FROM sqlite_master",
            mapper = { cursor ->
                QueryResult.Value(cursor.next().value)
            },
            parameters = 0,
        )
        result.value
    }

    private fun queryUserVersion(driver: SqlDriver): Long {
        val result = driver.executeQuery(
            identifier = null,
            sql = "PRAGMA user_version",
            mapper = { cursor ->
                QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L)
            },
            parameters = 0,
        )
        return result.value
    }

    private fun setVersion(driver: SqlDriver, version: Long) {
        driver.execute(identifier = null, sql = "PRAGMA user_version = $version", parameters = 0)
    }

    private fun verifyForeignKeys(driver: SqlDriver, logger: Logger) {
        val result = driver.executeQuery(
            identifier = null,
            sql = "SELECT count(*) FROM pragma_foreign_key_check",
            mapper = { cursor ->
                QueryResult.Value(if (cursor.next().value) cursor.getLong(0) ?: 0L else 0L)
            },
            parameters = 0,
        )
        val violations = result.value
        if (violations > 0L) {
            logger.error(
                "database_migration_fk_violations",
                null,
                "count" to violations,
            )
            throw DatabaseException(DatabaseError.MigrationFailed)
        }
    }
}
