/*
 * Reads and writes the sync_profile table, which holds one row per workspace_id, converting its
 * two timestamp columns between Instant and stored Long values through the adapter passed in.
 * Reads return Query objects whose mapper receives the seven columns in a fixed order, and the
 * one-argument overloads build Sync_profile from them. Every write runs one statement through the
 * driver and then notifies sync_profile, the table every read listens on, so live queries re-run
 * after any write. The upserts need workspace_id to be a unique conflict target.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * driver goes to TransacterImpl, which exposes it here as driver. sync_profileAdapter supplies the
 * Instant encoders and decoders for updated_at and recovery_acknowledged_at.
 */
public class SyncProfileQueries(
  driver: SqlDriver,
  private val sync_profileAdapter: Sync_profile.Adapter,
) : TransacterImpl(driver) {
  /**
   * Only cursor columns 1, 2 and 5 may be NULL. The others are asserted non-null, so a stored NULL
   * there throws during mapping. recovery_acknowledged_at is decoded only when present, while
   * updated_at always goes through its adapter. The returned SelectProfileQuery keeps
   * workspace_id, and the conflict key used by the upserts means at most one row matches.
   */
  public fun <T : Any> selectProfile(workspace_id: String, mapper: (
    workspace_id: String,
    sync_space_id: String?,
    personal_identity_id: String?,
    mode: String,
    authorization_state: String,
    recovery_acknowledged_at: Instant?,
    updated_at: Instant,
  ) -> T): Query<T> = SelectProfileQuery(workspace_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)?.let { sync_profileAdapter.recovery_acknowledged_atAdapter.decode(it) },
      sync_profileAdapter.updated_atAdapter.decode(cursor.getLong(6)!!)
    )
  }

  /**
   * Passes the Sync_profile constructor as the mapper, so its parameter order must match the seven
   * columns read above.
   */
  public fun selectProfile(workspace_id: String): Query<Sync_profile> = selectProfile(workspace_id,
      ::Sync_profile)

  /**
   * Profiles whose workspace syncs: mode ENABLED.
   */
  public fun <T : Any> selectActiveProfiles(mapper: (
    workspace_id: String,
    sync_space_id: String?,
    personal_identity_id: String?,
    mode: String,
    authorization_state: String,
    recovery_acknowledged_at: Instant?,
    updated_at: Instant,
  ) -> T): Query<T> = Query(-2_017_635_204, arrayOf("sync_profile"), driver, "SyncProfile.sq",
      "selectActiveProfiles", """
  |SELECT workspace_id, sync_space_id, personal_identity_id, mode, authorization_state, recovery_acknowledged_at, updated_at
  |FROM sync_profile
  |WHERE mode = 'ENABLED'
  |ORDER BY workspace_id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)?.let { sync_profileAdapter.recovery_acknowledged_atAdapter.decode(it) },
      sync_profileAdapter.updated_atAdapter.decode(cursor.getLong(6)!!)
    )
  }

  /**
   * Maps ENABLED rows to Sync_profile. When no row is ENABLED the result is an empty list, not an
   * error.
   */
  public fun selectActiveProfiles(): Query<Sync_profile> = selectActiveProfiles(::Sync_profile)

  /**
   * Uses the same columns and mapping as selectActiveProfiles but has no mode filter, so rows of
   * every mode, LOCAL_ONLY included, come back sorted by workspace_id.
   */
  public fun <T : Any> selectAllProfiles(mapper: (
    workspace_id: String,
    sync_space_id: String?,
    personal_identity_id: String?,
    mode: String,
    authorization_state: String,
    recovery_acknowledged_at: Instant?,
    updated_at: Instant,
  ) -> T): Query<T> = Query(1_316_559_870, arrayOf("sync_profile"), driver, "SyncProfile.sq",
      "selectAllProfiles", """
  |SELECT workspace_id, sync_space_id, personal_identity_id, mode, authorization_state, recovery_acknowledged_at, updated_at
  |FROM sync_profile
  |ORDER BY workspace_id
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)?.let { sync_profileAdapter.recovery_acknowledged_atAdapter.decode(it) },
      sync_profileAdapter.updated_atAdapter.decode(cursor.getLong(6)!!)
    )
  }

  /**
   * Maps every stored profile to Sync_profile.
   */
  public fun selectAllProfiles(): Query<Sync_profile> = selectAllProfiles(::Sync_profile)

  /**
   * Inserts the profile with the given mode, or changes only mode and updated_at of a stored one.
   */
  public fun upsertMode(
    workspaceId: String,
    mode: String,
    updatedAt: Instant,
  ): QueryResult<Long> {
    // On conflict, excluded holds the values this INSERT tried to write. On a fresh insert,
    // sync_space_id, personal_identity_id, authorization_state and recovery_acknowledged_at are
    // not supplied, so they take whatever the table definition gives them. The same identifier is
    // reused in notifyQueries below.
    val result = driver.execute(-1_609_311_972, """
        |INSERT INTO sync_profile(workspace_id, mode, updated_at)
        |VALUES (?, ?, ?)
        |ON CONFLICT(workspace_id) DO UPDATE SET mode = excluded.mode, updated_at = excluded.updated_at
        """.trimMargin(), 3) {
          // Placeholders are numbered from 0 in the order they appear in the SQL: workspace_id,
          // mode, updated_at.
          var parameterIndex = 0
          bindString(parameterIndex++, workspaceId)
          bindString(parameterIndex++, mode)
          // Stored as the Long produced by the same adapter that decodes cursor column 6 on reads,
          // so encoding and decoding stay paired.
          bindLong(parameterIndex++, sync_profileAdapter.updated_atAdapter.encode(updatedAt))
        }
    // Sent whether the row was inserted or updated, so every query on sync_profile re-runs,
    // including those for other workspaces.
    notifyQueries(-1_609_311_972) { emit ->
      emit("sync_profile")
    }
    return result
  }

  /**
   * Inserts the profile, or replaces every column of a stored one except recovery_acknowledged_at.
   */
  public fun upsertParticipation(
    workspace_id: String,
    mode: String,
    sync_space_id: String?,
    personal_identity_id: String?,
    authorization_state: String,
    saved_at: Instant,
  ): QueryResult<Long> {
    // recovery_acknowledged_at is in neither the column list nor the SET clause, which is how an
    // acknowledgement survives a re-save. A null sync_space_id or personal_identity_id is written
    // as NULL and overwrites a stored value on conflict.
    val result = driver.execute(891_224_530, """
        |INSERT INTO sync_profile(workspace_id, mode, sync_space_id, personal_identity_id, authorization_state, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        |ON CONFLICT(workspace_id) DO UPDATE SET
        |    mode = excluded.mode,
        |    sync_space_id = excluded.sync_space_id,
        |    personal_identity_id = excluded.personal_identity_id,
        |    authorization_state = excluded.authorization_state,
        |    updated_at = excluded.updated_at
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, workspace_id)
          bindString(parameterIndex++, mode)
          bindString(parameterIndex++, sync_space_id)
          bindString(parameterIndex++, personal_identity_id)
          bindString(parameterIndex++, authorization_state)
          // saved_at is written to the updated_at column.
          bindLong(parameterIndex++, sync_profileAdapter.updated_atAdapter.encode(saved_at))
        }
    notifyQueries(891_224_530) { emit ->
      emit("sync_profile")
    }
    return result
  }

  /**
   * If no row has this workspace_id, nothing changes, yet listeners are still notified.
   */
  public fun setAuthorizationState(
    authorization_state: String,
    updated_at: Instant,
    workspace_id: String,
  ): QueryResult<Long> {
    // The method's parameters follow placeholder order, with workspace_id last because it is bound
    // in the WHERE clause.
    val result = driver.execute(-338_614_095, """
        |UPDATE sync_profile
        |SET authorization_state = ?, updated_at = ?
        |WHERE workspace_id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, authorization_state)
          bindLong(parameterIndex++, sync_profileAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, workspace_id)
        }
    notifyQueries(-338_614_095) { emit ->
      emit("sync_profile")
    }
    return result
  }

  /**
   * A null recoveryWarningAcknowledgedAt skips the adapter and binds SQL NULL, which clears a
   * stored acknowledgement. A non-null value is encoded by recovery_acknowledged_atAdapter, the
   * same adapter that decodes cursor column 5.
   */
  public fun setRecoveryAcknowledged(
    recoveryWarningAcknowledgedAt: Instant?,
    updatedAt: Instant,
    workspaceId: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_745_083_269, """
        |UPDATE sync_profile
        |SET recovery_acknowledged_at = ?, updated_at = ?
        |WHERE workspace_id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, recoveryWarningAcknowledgedAt?.let {
              sync_profileAdapter.recovery_acknowledged_atAdapter.encode(it) })
          bindLong(parameterIndex++, sync_profileAdapter.updated_atAdapter.encode(updatedAt))
          bindString(parameterIndex++, workspaceId)
        }
    notifyQueries(1_745_083_269) { emit ->
      emit("sync_profile")
    }
    return result
  }

  /**
   * Forgets the sync space and identity of a LOCAL_ONLY profile; a profile in any other mode is
   * left as it is.
   */
  public fun clearLocalOnlyParticipation(updated_at: Instant, workspace_id: String):
      QueryResult<Long> {
    // authorization_state is set to the literal 'PENDING' in the SQL, so only two values are
    // bound: updated_at at index 0 and workspace_id at index 1.
    val result = driver.execute(-760_418_833, """
        |UPDATE sync_profile
        |SET sync_space_id = NULL, personal_identity_id = NULL, authorization_state = 'PENDING', updated_at = ?
        |WHERE workspace_id = ? AND mode = 'LOCAL_ONLY'
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, sync_profileAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, workspace_id)
        }
    // Sent even when the mode filter matched no row.
    notifyQueries(-760_418_833) { emit ->
      emit("sync_profile")
    }
    return result
  }

  /**
   * Backs selectProfile. It keeps workspace_id so each re-run after a notification binds the same
   * id. Because it listens on the whole sync_profile table, a write for any workspace triggers a
   * re-run.
   */
  private inner class SelectProfileQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_profile", listener = listener)
    }

    /**
     * Must name the same table as addListener, so the listener is fully detached.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_profile", listener = listener)
    }

    /**
     * A fixed identifier lets the driver reuse this prepared statement across runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_148_265_394, """
    |SELECT workspace_id, sync_space_id, personal_identity_id, mode, authorization_state, recovery_acknowledged_at, updated_at
    |FROM sync_profile
    |WHERE workspace_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, workspace_id)
    }

    /**
     * This fixed label names the query, and execute does not use it.
     */
    override fun toString(): String = "SyncProfile.sq:selectProfile"
  }
}
