/*
 * Declares the database entry point as a Transacter that exposes six query groups. Its companion
 * builds an instance from a SqlDriver plus five table adapters. HlcQueries needs no adapter
 * because its columns are plain Longs.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.dordatro.desktop.database.global.elephasdesktop.newInstance
import com.dordatro.desktop.database.global.elephasdesktop.schema

public interface GlobalDatabase : Transacter {
  public val deviceQueries: DeviceQueries

  public val hlcQueries: HlcQueries

  public val syncProfileQueries: SyncProfileQueries

  public val teamPrincipalProfileQueries: TeamPrincipalProfileQueries

  public val teamWorkspaceLifecycleQueries: TeamWorkspaceLifecycleQueries

  public val workspaceQueries: WorkspaceQueries

  public companion object {
    /**
     * Resolved on every access through the schema extension on the class reference; a SqlSchema is
     * what a driver uses to create or migrate the tables.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = GlobalDatabase::class.schema

    public operator fun
        /**
         * As an operator invoke, this lets callers write GlobalDatabase(driver, ...); every
         * adapter is required and passed unchanged, in the same order, to newInstance.
         */
        invoke(
      driver: SqlDriver,
      device_identityAdapter: Device_identity.Adapter,
      sync_profileAdapter: Sync_profile.Adapter,
      team_principal_profileAdapter: Team_principal_profile.Adapter,
      team_workspace_lifecycleAdapter: Team_workspace_lifecycle.Adapter,
      workspaceAdapter: Workspace.Adapter,
    ): GlobalDatabase = GlobalDatabase::class.newInstance(driver, device_identityAdapter,
        sync_profileAdapter, team_principal_profileAdapter, team_workspace_lifecycleAdapter,
        workspaceAdapter)
  }
}
