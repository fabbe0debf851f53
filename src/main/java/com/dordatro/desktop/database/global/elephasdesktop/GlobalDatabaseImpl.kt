/*
 * Defines a SQLDelight-style database over a single SqlDriver that exposes one query object per
 * table group and a schema object that either creates all six tables at version 5 or upgrades an
 * older file step by step. The implementation class hands the same driver to every query object,
 * together with the column adapters for the tables that need them, and inherits transaction
 * support from TransacterImpl. The schema's migrate splits the upgrade at each AfterVersion
 * callback so each callback sees the database exactly at its version. Two extensions on
 * KClass<GlobalDatabase> give callers the schema and a constructed instance without naming the
 * private class.
 */
package com.dordatro.desktop.database.global.elephasdesktop

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.dordatro.desktop.database.global.DeviceQueries
import com.dordatro.desktop.database.global.Device_identity
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.global.HlcQueries
import com.dordatro.desktop.database.global.SyncProfileQueries
import com.dordatro.desktop.database.global.Sync_profile
import com.dordatro.desktop.database.global.TeamPrincipalProfileQueries
import com.dordatro.desktop.database.global.TeamWorkspaceLifecycleQueries
import com.dordatro.desktop.database.global.Team_principal_profile
import com.dordatro.desktop.database.global.Team_workspace_lifecycle
import com.dordatro.desktop.database.global.Workspace
import com.dordatro.desktop.database.global.WorkspaceQueries

import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Private so callers reach it only through newInstance below; every query object is built once at
 * construction and shares this driver, so their statements run inside the same transactions.
 */
private class GlobalDatabaseImpl(
  driver: SqlDriver,
  device_identityAdapter: Device_identity.Adapter,
  sync_profileAdapter: Sync_profile.Adapter,
  team_principal_profileAdapter: Team_principal_profile.Adapter,
  team_workspace_lifecycleAdapter: Team_workspace_lifecycle.Adapter,
  workspaceAdapter: Workspace.Adapter,
) : TransacterImpl(driver), GlobalDatabase {
  public override val deviceQueries: DeviceQueries = DeviceQueries(driver, device_identityAdapter)

  /**
   * Unlike its siblings this query object receives no adapter.
   */
  public override val hlcQueries: HlcQueries = HlcQueries(driver)

  public override val syncProfileQueries: SyncProfileQueries =
      SyncProfileQueries(driver, sync_profileAdapter)

  public override val teamPrincipalProfileQueries: TeamPrincipalProfileQueries =
      TeamPrincipalProfileQueries(driver, team_principal_profileAdapter)

  public override val teamWorkspaceLifecycleQueries: TeamWorkspaceLifecycleQueries =
      TeamWorkspaceLifecycleQueries(driver, team_workspace_lifecycleAdapter)

  public override val workspaceQueries: WorkspaceQueries = WorkspaceQueries(driver,
      workspaceAdapter)

  /**
   * Tables here must match what migrate produces from any older version, because a new install
   * uses create while an existing one uses migrate.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // When a new migration step is added, this number must rise with it, or migrate is never asked
    // to run the step.
    public override val version: Long
      get() = 5

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // CHECK (id = 1) allows at most one row, so the device has a single identity.
      driver.execute(null, """
          |CREATE TABLE device_identity (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    device_id TEXT NOT NULL,
          |    x25519_public_key TEXT NOT NULL,
          |    ed25519_public_key TEXT NOT NULL,
          |    key_alias_version INTEGER NOT NULL DEFAULT 1,
          |    global_state TEXT NOT NULL DEFAULT 'ACTIVE',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    -- SPEC-044 D6: SHA-256 of the machine id this identity was created on (compared locally,
          |    -- never sent). NULL = not yet learned; a mismatch means this installation is a copy.
          |    machine_fingerprint TEXT
          |)
          """.trimMargin(), 0)
      // Also single-row through CHECK (id = 1); it holds one clock state made of a wall time in
      // milliseconds plus a logical counter.
      driver.execute(null, """
          |CREATE TABLE sync_hlc_state (
          |    id INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |    wall_millis INTEGER NOT NULL,
          |    logical INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // The foreign key names workspace, which is created last in this method; SQLite resolves the
      // target only when rows are written, so the creation order is accepted.
      driver.execute(null, """
          |CREATE TABLE sync_profile (
          |    workspace_id TEXT NOT NULL PRIMARY KEY,
          |    sync_space_id TEXT,
          |    personal_identity_id TEXT,
          |    mode TEXT NOT NULL,
          |    authorization_state TEXT NOT NULL DEFAULT 'PENDING',
          |    recovery_acknowledged_at INTEGER,
          |    updated_at INTEGER NOT NULL,
          |    FOREIGN KEY (workspace_id) REFERENCES workspace(id)
          |)
          """.trimMargin(), 0)
      // Already includes the columns that migration steps 1→2 and 3→4 add, so fresh and upgraded
      // databases end with the same shape.
      driver.execute(null, """
          |CREATE TABLE team_principal_profile (
          |    workspace_id TEXT NOT NULL PRIMARY KEY,
          |    principal_id TEXT NOT NULL,
          |    organization_id TEXT NOT NULL,
          |    sync_space_id TEXT,
          |    provider TEXT NOT NULL,
          |    provider_environment TEXT NOT NULL,
          |    external_subject_ref TEXT NOT NULL,
          |    session_alias TEXT,
          |    effective_state TEXT NOT NULL DEFAULT 'JOINING',
          |    updated_at INTEGER NOT NULL,
          |    membership_version INTEGER NOT NULL DEFAULT 0,
          |    device_authorization_version INTEGER NOT NULL DEFAULT 0,
          |    workspace_state TEXT NOT NULL DEFAULT 'JOINING',
          |    provider_organization_ref TEXT,
          |    FOREIGN KEY (workspace_id) REFERENCES workspace(id)
          |)
          """.trimMargin(), 0)
      // The CHECK lists reject any state string outside them, so an insert or update with a new
      // value fails until these lists are widened in both create and migration;
      // pending_outbox_count can never go below zero.
      driver.execute(null, """
          |CREATE TABLE team_workspace_lifecycle (
          |    workspace_id TEXT NOT NULL PRIMARY KEY,
          |    organization_id TEXT NOT NULL,
          |    sync_space_id TEXT NOT NULL,
          |    principal_id TEXT NOT NULL,
          |    lifecycle_state TEXT NOT NULL DEFAULT 'SUSPENDED'
          |        CHECK (lifecycle_state IN ('ACTIVE','SUSPENDED','DEVICE_BLOCKED','ACCESS_REVOKED','REMOVED','BILLING_SUSPENDED')),
          |    membership_state TEXT NOT NULL DEFAULT 'UNKNOWN',
          |    device_authorization_state TEXT NOT NULL DEFAULT 'UNKNOWN',
          |    entitlement_status TEXT NOT NULL DEFAULT 'UNKNOWN',
          |    provider_cleanup_status TEXT NOT NULL DEFAULT 'UNKNOWN'
          |        CHECK (provider_cleanup_status IN ('UNKNOWN','NOT_REQUIRED','PENDING','RETRYING','COMPLETE','FAILED')),
          |    membership_version INTEGER NOT NULL DEFAULT 0,
          |    device_authorization_version INTEGER NOT NULL DEFAULT 0,
          |    commercial_policy_version INTEGER NOT NULL DEFAULT 0,
          |    pending_outbox_count INTEGER NOT NULL DEFAULT 0 CHECK (pending_outbox_count >= 0),
          |    outbox_disposition TEXT NOT NULL DEFAULT 'RETAINED'
          |        CHECK (outbox_disposition IN ('RETAINED','FROZEN','SYNC_FIRST','DISCARDED_FOR_LEAVE','REJECTED_REMOVED','DESTROYED')),
          |    purge_phase TEXT NOT NULL DEFAULT 'NONE'
          |        CHECK (purge_phase IN ('NONE','REQUESTED','CLOSED','WORKSPACE_KEY_DELETED','DATABASE_DELETED','WORKSPACE_FILES_DELETED','COMPLETE')),
          |    last_error_code TEXT,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // A row inserted with only id and created_at becomes a 'PERSONAL' workspace named
      // 'Personal'.
      driver.execute(null, """
          |CREATE TABLE workspace (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    created_at INTEGER NOT NULL,
          |    type TEXT NOT NULL DEFAULT 'PERSONAL',
          |    display_name TEXT NOT NULL DEFAULT 'Personal'
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Each block runs when the span from oldVersion to newVersion crosses its step: with
    // oldVersion 2 and newVersion 5, blocks 2→3, 3→4 and 4→5 run and 1→2 is skipped; with equal
    // versions nothing runs.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Adding a NOT NULL column to a table with existing rows needs a DEFAULT in SQLite, so the
      // defaults here are required; rows already present take 0, 0 and 'JOINING'.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """ALTER TABLE team_principal_profile ADD COLUMN membership_version INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE team_principal_profile ADD COLUMN device_authorization_version INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE team_principal_profile ADD COLUMN workspace_state TEXT NOT NULL DEFAULT 'JOINING'""",
            0)
      }
      // Must stay textually in step with the CREATE in create, since either path may have built
      // the table.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE team_workspace_lifecycle (
            |    workspace_id TEXT NOT NULL PRIMARY KEY,
            |    organization_id TEXT NOT NULL,
            |    sync_space_id TEXT NOT NULL,
            |    principal_id TEXT NOT NULL,
            |    lifecycle_state TEXT NOT NULL DEFAULT 'SUSPENDED'
            |        CHECK (lifecycle_state IN ('ACTIVE','SUSPENDED','DEVICE_BLOCKED','ACCESS_REVOKED','REMOVED','BILLING_SUSPENDED')),
            |    membership_state TEXT NOT NULL DEFAULT 'UNKNOWN',
            |    device_authorization_state TEXT NOT NULL DEFAULT 'UNKNOWN',
            |    entitlement_status TEXT NOT NULL DEFAULT 'UNKNOWN',
            |    provider_cleanup_status TEXT NOT NULL DEFAULT 'UNKNOWN'
            |        CHECK (provider_cleanup_status IN ('UNKNOWN','NOT_REQUIRED','PENDING','RETRYING','COMPLETE','FAILED')),
            |    membership_version INTEGER NOT NULL DEFAULT 0,
            |    device_authorization_version INTEGER NOT NULL DEFAULT 0,
            |    commercial_policy_version INTEGER NOT NULL DEFAULT 0,
            |    pending_outbox_count INTEGER NOT NULL DEFAULT 0 CHECK (pending_outbox_count >= 0),
            |    outbox_disposition TEXT NOT NULL DEFAULT 'RETAINED'
            |        CHECK (outbox_disposition IN ('RETAINED','FROZEN','SYNC_FIRST','DISCARDED_FOR_LEAVE','REJECTED_REMOVED','DESTROYED')),
            |    purge_phase TEXT NOT NULL DEFAULT 'NONE'
            |        CHECK (purge_phase IN ('NONE','REQUESTED','CLOSED','WORKSPACE_KEY_DELETED','DATABASE_DELETED','WORKSPACE_FILES_DELETED','COMPLETE')),
            |    last_error_code TEXT,
            |    updated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Nullable with no default, so existing rows get NULL.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """ALTER TABLE team_principal_profile ADD COLUMN provider_organization_ref TEXT""",
            0)
      }
      // Existing identities get NULL here, the same state a fresh row has before the value is set.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """ALTER TABLE device_identity ADD COLUMN machine_fingerprint TEXT""",
            0)
      }
      return QueryResult.Unit
    }

    // Runs migrateInternal in segments ending just after each callback's version. Example:
    // oldVersion 1, newVersion 5, one callback at afterVersion 3: migrateInternal(1, 4) runs steps
    // up to 4, the callback runs, lastVersion becomes 4, then migrateInternal(4, 5) runs the last
    // step.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Callbacks below oldVersion or at or above newVersion are dropped; sorting makes them fire
      // in ascending order, and two callbacks at the same version both run, the second after an
      // empty migrateInternal span.
      callbacks.filter { it.afterVersion >= oldVersion && it.afterVersion < newVersion
          }.sortedBy {
          it.afterVersion
          }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the case with no callbacks, and any steps left after the last callback.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}

/**
 * Lets callers write GlobalDatabase::class.schema to create or migrate before opening queries.
 */
public val KClass<GlobalDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = GlobalDatabaseImpl.Schema

/**
 * Entry point for building the database; the adapters are passed straight to the matching query
 * objects.
 */
public fun KClass<GlobalDatabase>.newInstance(
  driver: SqlDriver,
  device_identityAdapter: Device_identity.Adapter,
  sync_profileAdapter: Sync_profile.Adapter,
  team_principal_profileAdapter: Team_principal_profile.Adapter,
  team_workspace_lifecycleAdapter: Team_workspace_lifecycle.Adapter,
  workspaceAdapter: Workspace.Adapter,
): GlobalDatabase = GlobalDatabaseImpl(driver, device_identityAdapter, sync_profileAdapter,
    team_principal_profileAdapter, team_workspace_lifecycleAdapter, workspaceAdapter)
