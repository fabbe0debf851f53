/*
 * Gives typed access to the team_principal_profile table, one row per workspace_id, on top of a
 * SqlDriver. Reads return Query objects whose cursor mappers turn the fourteen columns, by
 * position, into either a caller's mapper result or a Team_principal_profile. updated_at is stored
 * as a Long and goes through the adapter's updated_atAdapter in both directions. Every write runs
 * one SQL statement through the driver and then notifies listeners of the team_principal_profile
 * table. Every query here listens on that table, so live queries re-run after any change.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * The adapter must encode and decode updated_at as a Long. It is the only column conversion, and
 * every read and write of updated_at passes through it. Query notification comes from
 * TransacterImpl, which is built on the same driver.
 */
public class TeamPrincipalProfileQueries(
  driver: SqlDriver,
  private val team_principal_profileAdapter: Team_principal_profile.Adapter,
) : TransacterImpl(driver) {
  /**
   * Looks up the profile keyed by workspace_id. The cursor mapper reads columns by index in SELECT
   * order, so index 9 is updated_at. Indices 3, 7 and 13 are the only ones allowed to be NULL; a
   * NULL in any other column makes its !! throw a NullPointerException while mapping. With no
   * matching row, the query has no rows to map.
   */
  public fun <T : Any> selectProfile(workspace_id: String, mapper: (
    workspace_id: String,
    principal_id: String,
    organization_id: String,
    sync_space_id: String?,
    provider: String,
    provider_environment: String,
    external_subject_ref: String,
    session_alias: String?,
    effective_state: String,
    updated_at: Instant,
    membership_version: Long,
    device_authorization_version: Long,
    workspace_state: String,
    provider_organization_ref: String?,
  ) -> T): Query<T> = SelectProfileQuery(workspace_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      team_principal_profileAdapter.updated_atAdapter.decode(cursor.getLong(9)!!),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)
    )
  }

  /**
   * Convenience overload that packs the fourteen values into a Team_principal_profile in column
   * order. The lambda's first parameter is named workspace_id_ so it does not shadow the method's
   * workspace_id argument.
   */
  public fun selectProfile(workspace_id: String): Query<Team_principal_profile> =
      selectProfile(workspace_id) { workspace_id_, principal_id, organization_id, sync_space_id,
      provider, provider_environment, external_subject_ref, session_alias, effective_state,
      updated_at, membership_version, device_authorization_version, workspace_state,
      provider_organization_ref ->
    Team_principal_profile(
      workspace_id_,
      principal_id,
      organization_id,
      sync_space_id,
      provider,
      provider_environment,
      external_subject_ref,
      session_alias,
      effective_state,
      updated_at,
      membership_version,
      device_authorization_version,
      workspace_state,
      provider_organization_ref
    )
  }

  /**
   * Returns every profile ordered by workspace_id. It is built with the Query factory, which takes
   * the table to listen on, the driver, the .sq file name, the label and the SQL. An empty table
   * yields an empty result, not an error. The positional mapping and its null rules match
   * selectProfile.
   */
  public fun <T : Any> selectAllProfiles(mapper: (
    workspace_id: String,
    principal_id: String,
    organization_id: String,
    sync_space_id: String?,
    provider: String,
    provider_environment: String,
    external_subject_ref: String,
    session_alias: String?,
    effective_state: String,
    updated_at: Instant,
    membership_version: Long,
    device_authorization_version: Long,
    workspace_state: String,
    provider_organization_ref: String?,
  ) -> T): Query<T> = Query(1_095_320_768, arrayOf("team_principal_profile"), driver,
      "TeamPrincipalProfile.sq", "selectAllProfiles",
      """
      |SELECT workspace_id, principal_id, organization_id, sync_space_id, provider,
      |       provider_environment, external_subject_ref, session_alias, effective_state, updated_at,
      |       membership_version, device_authorization_version, workspace_state, provider_organization_ref
      |FROM team_principal_profile ORDER BY workspace_id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      team_principal_profileAdapter.updated_atAdapter.decode(cursor.getLong(9)!!),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)
    )
  }

  /**
   * Same as the generic overload, but each row becomes a Team_principal_profile with fields in
   * column order.
   */
  public fun selectAllProfiles(): Query<Team_principal_profile> = selectAllProfiles {
      workspace_id, principal_id, organization_id, sync_space_id, provider, provider_environment,
      external_subject_ref, session_alias, effective_state, updated_at, membership_version,
      device_authorization_version, workspace_state, provider_organization_ref ->
    Team_principal_profile(
      workspace_id,
      principal_id,
      organization_id,
      sync_space_id,
      provider,
      provider_environment,
      external_subject_ref,
      session_alias,
      effective_state,
      updated_at,
      membership_version,
      device_authorization_version,
      workspace_state,
      provider_organization_ref
    )
  }

  /**
   * Returns all profiles whose organization_id matches, sorted by workspace_id. Several workspaces
   * may share one organization, so this can yield many rows or none.
   */
  public fun <T : Any> selectProfilesByOrganization(organization_id: String, mapper: (
    workspace_id: String,
    principal_id: String,
    organization_id: String,
    sync_space_id: String?,
    provider: String,
    provider_environment: String,
    external_subject_ref: String,
    session_alias: String?,
    effective_state: String,
    updated_at: Instant,
    membership_version: Long,
    device_authorization_version: Long,
    workspace_state: String,
    provider_organization_ref: String?,
  ) -> T): Query<T> = SelectProfilesByOrganizationQuery(organization_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      team_principal_profileAdapter.updated_atAdapter.decode(cursor.getLong(9)!!),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)
    )
  }

  /**
   * The lambda parameter is named organization_id_ so it does not shadow the method's
   * organization_id argument.
   */
  public fun selectProfilesByOrganization(organization_id: String): Query<Team_principal_profile> =
      selectProfilesByOrganization(organization_id) { workspace_id, principal_id, organization_id_,
      sync_space_id, provider, provider_environment, external_subject_ref, session_alias,
      effective_state, updated_at, membership_version, device_authorization_version,
      workspace_state, provider_organization_ref ->
    Team_principal_profile(
      workspace_id,
      principal_id,
      organization_id_,
      sync_space_id,
      provider,
      provider_environment,
      external_subject_ref,
      session_alias,
      effective_state,
      updated_at,
      membership_version,
      device_authorization_version,
      workspace_state,
      provider_organization_ref
    )
  }

  /**
   * Inserts a profile or, when a row with the same workspace_id exists, overwrites every other
   * column with the new values. Nullable fields passed as null therefore clear what was stored
   * rather than keeping it. SQLite only accepts ON CONFLICT(workspace_id) if workspace_id has a
   * unique or primary key constraint in the table definition.
   */
  public fun upsertProfile(
    workspace_id: String,
    principal_id: String,
    organization_id: String,
    sync_space_id: String?,
    provider: String,
    provider_environment: String,
    external_subject_ref: String,
    session_alias: String?,
    effective_state: String,
    updated_at: Instant,
    membership_version: Long,
    device_authorization_version: Long,
    workspace_state: String,
    provider_organization_ref: String?,
  ): QueryResult<Long> {
    // The 14 passed to execute is the placeholder count. The binds below must follow the column
    // list exactly: for example, index 9 is updated_at encoded to a Long, and index 13 is
    // provider_organization_ref.
    val result = driver.execute(213_865_643,
        """
        |INSERT INTO team_principal_profile(workspace_id, principal_id, organization_id, sync_space_id,
        |                                   provider, provider_environment, external_subject_ref,
        |                                   session_alias, effective_state, updated_at,
        |                                   membership_version, device_authorization_version,
        |                                   workspace_state, provider_organization_ref)
        |VALUES (?, ?, ?, ?, ?,
        |        ?, ?, ?, ?, ?,
        |        ?, ?, ?,
        |        ?)
        |ON CONFLICT(workspace_id) DO UPDATE SET
        |    principal_id = excluded.principal_id,
        |    organization_id = excluded.organization_id,
        |    sync_space_id = excluded.sync_space_id,
        |    provider = excluded.provider,
        |    provider_environment = excluded.provider_environment,
        |    external_subject_ref = excluded.external_subject_ref,
        |    session_alias = excluded.session_alias,
        |    effective_state = excluded.effective_state,
        |    updated_at = excluded.updated_at,
        |    membership_version = excluded.membership_version,
        |    device_authorization_version = excluded.device_authorization_version,
        |    workspace_state = excluded.workspace_state,
        |    provider_organization_ref = excluded.provider_organization_ref
        """.trimMargin(), 14) {
          // parameterIndex starts at 0 and is post-incremented, so the fourteen binds take indices
          // 0 to 13 in order. The nullable columns sync_space_id, session_alias and
          // provider_organization_ref are bound with bindString even when null.
          var parameterIndex = 0
          bindString(parameterIndex++, workspace_id)
          bindString(parameterIndex++, principal_id)
          bindString(parameterIndex++, organization_id)
          bindString(parameterIndex++, sync_space_id)
          bindString(parameterIndex++, provider)
          bindString(parameterIndex++, provider_environment)
          bindString(parameterIndex++, external_subject_ref)
          bindString(parameterIndex++, session_alias)
          bindString(parameterIndex++, effective_state)
          bindLong(parameterIndex++, team_principal_profileAdapter.updated_atAdapter.encode(updated_at))
          bindLong(parameterIndex++, membership_version)
          bindLong(parameterIndex++, device_authorization_version)
          bindString(parameterIndex++, workspace_state)
          bindString(parameterIndex++, provider_organization_ref)
        }
    // Notification runs only after execute returns, so if the statement throws, no listener is
    // told. It passes the same identifier the statement used.
    notifyQueries(213_865_643) { emit ->
      emit("team_principal_profile")
    }
    return result
  }

  /**
   * Changes effective_state and stamps updated_at for one workspace. It never inserts: with no
   * matching workspace_id the update touches zero rows, and listeners are still notified.
   */
  public fun setEffectiveState(
    effective_state: String,
    updated_at: Instant,
    workspace_id: String,
  ): QueryResult<Long> {
    // Bind order follows the placeholders: effective_state, then updated_at encoded through the
    // adapter, then workspace_id for the WHERE clause.
    val result = driver.execute(376_700_637,
        """
        |UPDATE team_principal_profile SET effective_state = ?, updated_at = ?
        |WHERE workspace_id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, effective_state)
          bindLong(parameterIndex++, team_principal_profileAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, workspace_id)
        }
    notifyQueries(376_700_637) { emit ->
      emit("team_principal_profile")
    }
    return result
  }

  /**
   * Same shape as setEffectiveState, but for workspace_state. Calling one leaves the other column
   * as stored, though both overwrite updated_at.
   */
  public fun setWorkspaceState(
    workspace_state: String,
    updated_at: Instant,
    workspace_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-71_507_793,
        """
        |UPDATE team_principal_profile SET workspace_state = ?, updated_at = ?
        |WHERE workspace_id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, workspace_state)
          bindLong(parameterIndex++, team_principal_profileAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, workspace_id)
        }
    notifyQueries(-71_507_793) { emit ->
      emit("team_principal_profile")
    }
    return result
  }

  /**
   * Sets effective_state and workspace_state in one UPDATE, so the two change together. Calling
   * setEffectiveState and then setWorkspaceState outside a transaction would leave a moment with
   * only one of them changed.
   */
  public fun setActivationState(
    effective_state: String,
    workspace_state: String,
    updated_at: Instant,
    workspace_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(373_662_664,
        """
        |UPDATE team_principal_profile
        |SET effective_state = ?, workspace_state = ?, updated_at = ?
        |WHERE workspace_id = ?
        """.trimMargin(), 4) {
          // Four binds in placeholder order: both states, then the encoded updated_at, then
          // workspace_id for WHERE.
          var parameterIndex = 0
          bindString(parameterIndex++, effective_state)
          bindString(parameterIndex++, workspace_state)
          bindLong(parameterIndex++, team_principal_profileAdapter.updated_atAdapter.encode(updated_at))
          bindString(parameterIndex++, workspace_id)
        }
    notifyQueries(373_662_664) { emit ->
      emit("team_principal_profile")
    }
    return result
  }

  /**
   * Removes the row for workspace_id. A missing id deletes nothing but still notifies the table's
   * listeners.
   */
  public fun deleteProfile(workspace_id: String): QueryResult<Long> {
    val result = driver.execute(-511_695_697,
        """DELETE FROM team_principal_profile WHERE workspace_id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, workspace_id)
        }
    notifyQueries(-511_695_697) { emit ->
      emit("team_principal_profile")
    }
    return result
  }

  /**
   * Parameterised query behind selectProfile. It is an inner class so it can use the outer driver.
   * It keeps workspace_id so that each execute call, including re-runs after a notification, binds
   * the same value.
   */
  private inner class SelectProfileQuery<out T : Any>(
    public val workspace_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners register by table name, so a write to any team_principal_profile row, not only
     * this workspace's, notifies them.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("team_principal_profile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("team_principal_profile", listener = listener)
    }

    /**
     * Runs the lookup with the caller's cursor-walking mapper. The 1 is the placeholder count and
     * matches the single bind below.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(416_532_542,
        """
        |SELECT workspace_id, principal_id, organization_id, sync_space_id, provider,
        |       provider_environment, external_subject_ref, session_alias, effective_state, updated_at,
        |       membership_version, device_authorization_version, workspace_state, provider_organization_ref
        |FROM team_principal_profile WHERE workspace_id = ?
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, workspace_id)
    }

    override fun toString(): String = "TeamPrincipalProfile.sq:selectProfile"
  }

  /**
   * Same pattern as SelectProfileQuery, keyed by organization_id. Its SQL orders rows by
   * workspace_id so results come back in a stable order.
   */
  private inner class SelectProfilesByOrganizationQuery<out T : Any>(
    public val organization_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * It listens on the whole table, so a change to another organization's rows also re-runs this
     * query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("team_principal_profile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("team_principal_profile", listener = listener)
    }

    /**
     * Each execution binds the stored organization_id as the only parameter, so re-runs keep the
     * original filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(36_961_919,
        """
        |SELECT workspace_id, principal_id, organization_id, sync_space_id, provider,
        |       provider_environment, external_subject_ref, session_alias, effective_state, updated_at,
        |       membership_version, device_authorization_version, workspace_state, provider_organization_ref
        |FROM team_principal_profile WHERE organization_id = ? ORDER BY workspace_id
        """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, organization_id)
    }

    override fun toString(): String = "TeamPrincipalProfile.sq:selectProfilesByOrganization"
  }
}
