/*
 * Reads and writes one row per workspace in the team_workspace_lifecycle table through a
 * SqlDriver, where each row tracks membership, device authorization, entitlement and purge
 * progress. The three select methods share one column order and one cursor mapping, so column
 * index and mapper parameter position must stay aligned. Each write method runs a single statement
 * and then notifies listeners on team_workspace_lifecycle, which every select query registers for,
 * so observers re-run after any upsert or update. updated_at crosses the database boundary only
 * through the adapter's encode and decode, stored as a Long.
 */
package com.dordatro.desktop.database.global

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * Takes the driver for execution and transactions via TransacterImpl, and an adapter whose
 * updated_atAdapter converts Instant to Long on write and back on read; no other column is
 * adapted.
 */
@StabilityInferred(parameters = 0)
public class TeamWorkspaceLifecycleQueries(
    driver: SqlDriver,
  private val team_workspace_lifecycleAdapter: Team_workspace_lifecycle.Adapter,
) : TransacterImpl(driver) {
  /**
   * Looks up the row for one workspace_id and turns each cursor row into T. Columns are read by
   * position in the SELECT order: indexes 0 to 8 and 13 to 14 as strings, 9 to 12 as longs, 15 as
   * the only nullable string, and 16 as a long decoded to Instant. A NULL in any column other than
   * last_error_code makes the !! throw NullPointerException while mapping.
   */
  public fun <T : Any> selectLifecycle(workspace_id: String, mapper: (
      workspace_id: String,
      organization_id: String,
      sync_space_id: String,
      principal_id: String,
      lifecycle_state: String,
      membership_state: String,
      device_authorization_state: String,
      entitlement_status: String,
      provider_cleanup_status: String,
      membership_version: Long,
      device_authorization_version: Long,
      commercial_policy_version: Long,
      pending_outbox_count: Long,
      outbox_disposition: String,
      purge_phase: String,
      last_error_code: String?,
      updated_at: Instant,
  ) -> T): Query<T> = SelectLifecycleQuery(workspace_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15),
      team_workspace_lifecycleAdapter.updated_atAdapter.decode(cursor.getLong(16)!!)
    )
  }

  /**
   * Passes the Team_workspace_lifecycle constructor as the mapper, so its parameter order must
   * match the seventeen mapper arguments exactly.
   */
  public fun selectLifecycle(workspace_id: String): Query<Team_workspace_lifecycle> =
      selectLifecycle(workspace_id, ::Team_workspace_lifecycle)

  /**
   * Same row mapping as selectLifecycle, but returns every row for one organization_id, ordered by
   * workspace_id, so results come back in a stable order across calls.
   */
  public fun <T : Any> selectLifecycleByOrganization(organization_id: String, mapper: (
      workspace_id: String,
      organization_id: String,
      sync_space_id: String,
      principal_id: String,
      lifecycle_state: String,
      membership_state: String,
      device_authorization_state: String,
      entitlement_status: String,
      provider_cleanup_status: String,
      membership_version: Long,
      device_authorization_version: Long,
      commercial_policy_version: Long,
      pending_outbox_count: Long,
      outbox_disposition: String,
      purge_phase: String,
      last_error_code: String?,
      updated_at: Instant,
  ) -> T): Query<T> = SelectLifecycleByOrganizationQuery(organization_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15),
      team_workspace_lifecycleAdapter.updated_atAdapter.decode(cursor.getLong(16)!!)
    )
  }

  /**
   * Convenience overload that maps organization rows to Team_workspace_lifecycle.
   */
  public fun selectLifecycleByOrganization(organization_id: String): Query<Team_workspace_lifecycle>
      = selectLifecycleByOrganization(organization_id, ::Team_workspace_lifecycle)

  /**
   * Lists rows whose lifecycle_state is REMOVED and whose purge_phase is one of five listed
   * values, ordered by workspace_id. A row drops out of this list as soon as setPurgeState writes
   * a purge_phase outside that set, or when lifecycle_state changes away from REMOVED. The query
   * listens on team_workspace_lifecycle, so any write in this class makes an observer re-run it.
   */
  public fun <T : Any> selectPendingPurges(mapper: (
      workspace_id: String,
      organization_id: String,
      sync_space_id: String,
      principal_id: String,
      lifecycle_state: String,
      membership_state: String,
      device_authorization_state: String,
      entitlement_status: String,
      provider_cleanup_status: String,
      membership_version: Long,
      device_authorization_version: Long,
      commercial_policy_version: Long,
      pending_outbox_count: Long,
      outbox_disposition: String,
      purge_phase: String,
      last_error_code: String?,
      updated_at: Instant,
  ) -> T): Query<T> = Query(-324773894, arrayOf("team_workspace_lifecycle"), driver,
      "TeamWorkspaceLifecycle.sq", "selectPendingPurges",
      "SELECT workspace_id, organization_id, sync_space_id, principal_id, lifecycle_state, membership_state,\n       device_authorization_state, entitlement_status, provider_cleanup_status, membership_version,\n       device_authorization_version, commercial_policy_version, pending_outbox_count,\n       outbox_disposition, purge_phase, last_error_code, updated_at\nFROM team_workspace_lifecycle\nWHERE lifecycle_state = 'REMOVED'\n  AND purge_phase IN ('REQUESTED','CLOSED','WORKSPACE_KEY_DELETED','DATABASE_DELETED','WORKSPACE_FILES_DELETED')\nORDER BY workspace_id") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!,
      cursor.getString(15),
      team_workspace_lifecycleAdapter.updated_atAdapter.decode(cursor.getLong(16)!!)
    )
  }

  /**
   * Convenience overload that maps pending purge rows to Team_workspace_lifecycle.
   */
  public fun selectPendingPurges(): Query<Team_workspace_lifecycle> = selectPendingPurges(
      ::Team_workspace_lifecycle)

  /**
   * Inserts a full row, or, when a row with the same workspace_id exists, overwrites every other
   * column with the new values. SQLite only accepts ON CONFLICT(workspace_id) if workspace_id
   * carries a unique or primary key constraint. Because the update copies every column, callers
   * must pass current values for fields they do not mean to change.
   */
  public fun upsertLifecycle(
    workspace_id: String,
    organization_id: String,
    sync_space_id: String,
    principal_id: String,
    lifecycle_state: String,
    membership_state: String,
    device_authorization_state: String,
    entitlement_status: String,
    provider_cleanup_status: String,
    membership_version: Long,
    device_authorization_version: Long,
    commercial_policy_version: Long,
    pending_outbox_count: Long,
    outbox_disposition: String,
    purge_phase: String,
    last_error_code: String?,
    updated_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(1476279410,
        """
        |INSERT INTO team_workspace_lifecycle(
        |    workspace_id, organization_id, sync_space_id, principal_id, lifecycle_state, membership_state,
        |    device_authorization_state, entitlement_status, provider_cleanup_status, membership_version,
        |    device_authorization_version, commercial_policy_version, pending_outbox_count,
        |    outbox_disposition, purge_phase, last_error_code, updated_at
        |)
        |VALUES (
        |    ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?,
        |    ?, ?, ?,
        |    ?, ?, ?, ?
        |)
        |ON CONFLICT(workspace_id) DO UPDATE SET
        |    organization_id = excluded.organization_id,
        |    sync_space_id = excluded.sync_space_id,
        |    principal_id = excluded.principal_id,
        |    lifecycle_state = excluded.lifecycle_state,
        |    membership_state = excluded.membership_state,
        |    device_authorization_state = excluded.device_authorization_state,
        |    entitlement_status = excluded.entitlement_status,
        |    provider_cleanup_status = excluded.provider_cleanup_status,
        |    membership_version = excluded.membership_version,
        |    device_authorization_version = excluded.device_authorization_version,
        |    commercial_policy_version = excluded.commercial_policy_version,
        |    pending_outbox_count = excluded.pending_outbox_count,
        |    outbox_disposition = excluded.outbox_disposition,
        |    purge_phase = excluded.purge_phase,
        |    last_error_code = excluded.last_error_code,
        |    updated_at = excluded.updated_at
        """.trimMargin(), 17) {
          // Bindings go in placeholder order, and there must be seventeen of them to match the
          // count passed to execute; reordering a column in the SQL without reordering here stores
          // values in the wrong columns.
          var parameterIndex = 0
          bindString(parameterIndex++, workspace_id)
          bindString(parameterIndex++, organization_id)
          bindString(parameterIndex++, sync_space_id)
          bindString(parameterIndex++, principal_id)
          bindString(parameterIndex++, lifecycle_state)
          bindString(parameterIndex++, membership_state)
          bindString(parameterIndex++, device_authorization_state)
          bindString(parameterIndex++, entitlement_status)
          bindString(parameterIndex++, provider_cleanup_status)
          bindLong(parameterIndex++, membership_version)
          bindLong(parameterIndex++, device_authorization_version)
          bindLong(parameterIndex++, commercial_policy_version)
          bindLong(parameterIndex++, pending_outbox_count)
          bindString(parameterIndex++, outbox_disposition)
          bindString(parameterIndex++, purge_phase)
          // last_error_code may be null, which binds SQL NULL; on conflict this clears any earlier
          // error code.
          bindString(parameterIndex++, last_error_code)
          bindLong(parameterIndex++,
              team_workspace_lifecycleAdapter.updated_atAdapter.encode(updated_at))
        }
    // Runs only after the statement returns, so listeners on the table re-query and see the
    // committed write.
    notifyQueries(1476279410) { emit ->
      emit("team_workspace_lifecycle")
    }
    return result
  }

  /**
   * Updates lifecycle, membership, authorization and entitlement fields plus their version
   * counters and updated_at for one workspace, leaving purge and outbox columns untouched. If no
   * row has the given workspace_id, nothing is changed and no row is created.
   */
  public fun setLifecycleState(
    lifecycle_state: String,
    membership_state: String,
    device_authorization_state: String,
    entitlement_status: String,
    membership_version: Long,
    device_authorization_version: Long,
    commercial_policy_version: Long,
    updated_at: Instant,
    workspace_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(917576704,
        """
        |UPDATE team_workspace_lifecycle
        |SET lifecycle_state = ?,
        |    membership_state = ?,
        |    device_authorization_state = ?,
        |    entitlement_status = ?,
        |    membership_version = ?,
        |    device_authorization_version = ?,
        |    commercial_policy_version = ?,
        |    updated_at = ?
        |WHERE workspace_id = ?
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, lifecycle_state)
          bindString(parameterIndex++, membership_state)
          bindString(parameterIndex++, device_authorization_state)
          bindString(parameterIndex++, entitlement_status)
          bindLong(parameterIndex++, membership_version)
          bindLong(parameterIndex++, device_authorization_version)
          bindLong(parameterIndex++, commercial_policy_version)
          bindLong(parameterIndex++,
              team_workspace_lifecycleAdapter.updated_atAdapter.encode(updated_at))
          // workspace_id is bound last because its placeholder sits in the WHERE clause after all
          // eight SET placeholders.
          bindString(parameterIndex++, workspace_id)
        }
    notifyQueries(917576704) { emit ->
      emit("team_workspace_lifecycle")
    }
    return result
  }

  /**
   * Records purge progress for one workspace: outbox count and disposition, purge_phase, last
   * error and updated_at. Writing a purge_phase outside the five values named in
   * selectPendingPurges removes the row from that list.
   */
  public fun setPurgeState(
    pending_outbox_count: Long,
    outbox_disposition: String,
    purge_phase: String,
    last_error_code: String?,
    updated_at: Instant,
    workspace_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1942964257,
        """
        |UPDATE team_workspace_lifecycle
        |SET pending_outbox_count = ?,
        |    outbox_disposition = ?,
        |    purge_phase = ?,
        |    last_error_code = ?,
        |    updated_at = ?
        |WHERE workspace_id = ?
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindLong(parameterIndex++, pending_outbox_count)
          bindString(parameterIndex++, outbox_disposition)
          bindString(parameterIndex++, purge_phase)
          // A null error code stores NULL, clearing any earlier error for this workspace.
          bindString(parameterIndex++, last_error_code)
          bindLong(parameterIndex++,
              team_workspace_lifecycleAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, workspace_id)
        }
    notifyQueries(-1942964257) { emit ->
      emit("team_workspace_lifecycle")
    }
    return result
  }

  /**
   * Query for one workspace that keeps its workspace_id and re-runs the SQL each time it executes,
   * so results reflect the table at that moment rather than at creation.
   */
  private inner class SelectLifecycleQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Registers on the table name rather than on this row, so a write to any workspace triggers
      // the listener.
      driver.addListener("team_workspace_lifecycle", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("team_workspace_lifecycle", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1329326267,
        """
        |SELECT workspace_id, organization_id, sync_space_id, principal_id, lifecycle_state, membership_state,
        |       device_authorization_state, entitlement_status, provider_cleanup_status, membership_version,
        |       device_authorization_version, commercial_policy_version, pending_outbox_count,
        |       outbox_disposition, purge_phase, last_error_code, updated_at
        |FROM team_workspace_lifecycle WHERE workspace_id = ?
        """.trimMargin(), mapper, 1) {
      // Binds the only placeholder, index 0, to the stored workspace_id.
      bindString(0, workspace_id)
    }

    override fun toString(): String = "TeamWorkspaceLifecycle.sq:selectLifecycle"
  }

  /**
   * Query for all rows of one organization, re-executed with the stored organization_id on each
   * run.
   */
  private inner class SelectLifecycleByOrganizationQuery<out T : Any>(
    public val organization_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Like the single-workspace query, listens on the whole table, so writes for other
      // organizations also trigger it.
      driver.addListener("team_workspace_lifecycle", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("team_workspace_lifecycle", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1067436495,
        """
        |SELECT workspace_id, organization_id, sync_space_id, principal_id, lifecycle_state, membership_state,
        |       device_authorization_state, entitlement_status, provider_cleanup_status, membership_version,
        |       device_authorization_version, commercial_policy_version, pending_outbox_count,
        |       outbox_disposition, purge_phase, last_error_code, updated_at
        |FROM team_workspace_lifecycle WHERE organization_id = ? ORDER BY workspace_id
        """.trimMargin(), mapper, 1) {
      // Binds the only placeholder, index 0, to the stored organization_id.
      bindString(0, organization_id)
    }

    override fun toString(): String = "TeamWorkspaceLifecycle.sq:selectLifecycleByOrganization"
  }
}
