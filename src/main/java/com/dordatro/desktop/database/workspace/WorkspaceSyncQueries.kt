/*
 * Keeps a device's sync state in a SQL database, covering locally changed entities, per-entity
 * clock state, an outbox of outgoing changes, a server cursor, replay records, parked envelopes,
 * keyring metadata, conflict copies, snapshot bases, cached security events, pinned peer keys,
 * blob transfers and per-brain catch-up progress. Every read returns a Query that re-runs against
 * the shared driver and registers a listener on the table names it reads. Every write calls
 * driver.execute and then notifyQueries with the table it changed, so those listeners fire and
 * observers see the new rows. Instant columns are stored as Long values and pass through the
 * adapters supplied to the constructor in both directions. Outbox rows move between status strings
 * only through the update methods here: HELD_LOCAL is promoted to READY or BLOCKED_DEPENDENCY,
 * IN_FLIGHT is settled or recovered, TERMINAL_FAILURE is revived, and DELIVERED rows are pruned by
 * sequence.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * Holds the driver through TransacterImpl, which also supplies transaction support and
 * notifyQueries. Each adapter argument supplies the encoder and decoder for one table's Instant
 * column, and the same adapter is used on insert and on read. Pairing an adapter with the wrong
 * table would store timestamps in one encoding and decode them with another.
 */
public class WorkspaceSyncQueries(
  driver: SqlDriver,
  private val sync_local_changeAdapter: Sync_local_change.Adapter,
  private val sync_outboxAdapter: Sync_outbox.Adapter,
  private val sync_pending_envelopeAdapter: Sync_pending_envelope.Adapter,
  private val sync_conflict_copyAdapter: Sync_conflict_copy.Adapter,
  private val sync_security_event_cacheAdapter: Sync_security_event_cache.Adapter,
  private val sync_blob_transferAdapter: Sync_blob_transfer.Adapter,
) : TransacterImpl(driver) {
  /**
   * Looks up one local change row by its (entity_type, entity_id) pair. upsertLocalChange resolves
   * conflicts on that same pair, so the pair is unique and the query yields at most one row. The
   * cursor columns are read by index in SELECT order, and each `!!` asserts that the column is
   * non-null. Column 5 is the stored Long, which the table adapter turns back into an Instant
   * before the mapper sees it.
   */
  public fun <T : Any> selectLocalChange(
    entity_type: String,
    entity_id: String,
    mapper: (
      entity_type: String,
      entity_id: String,
      operation: String,
      local_revision: Long,
      covered: Boolean,
      updated_at: Instant,
    ) -> T,
  ): Query<T> = SelectLocalChangeQuery(entity_type, entity_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBoolean(4)!!,
      sync_local_changeAdapter.updated_atAdapter.decode(cursor.getLong(5)!!)
    )
  }

  /**
   * Default-mapper overload that builds a Sync_local_change. The trailing underscores on
   * entity_type_ and entity_id_ keep the lambda parameters from shadowing the method's own
   * arguments of the same names.
   */
  public fun selectLocalChange(entity_type: String, entity_id: String): Query<Sync_local_change> =
      selectLocalChange(entity_type, entity_id) { entity_type_, entity_id_, operation,
      local_revision, covered, updated_at ->
    Sync_local_change(
      entity_type_,
      entity_id_,
      operation,
      local_revision,
      covered,
      updated_at
    )
  }

  /**
   * Reads every sync_local_change row, with no WHERE clause. It orders by entity_type and then
   * entity_id, so repeated reads return rows in the same order. The mapper is applied per row in
   * the same column layout as selectLocalChange.
   */
  public fun <T : Any> selectLocalChangesForWorkspace(mapper: (
    entity_type: String,
    entity_id: String,
    operation: String,
    local_revision: Long,
    covered: Boolean,
    updated_at: Instant,
  ) -> T): Query<T> = Query(1752831915, arrayOf("sync_local_change"), driver, "WorkspaceSync.sq",
      "selectLocalChangesForWorkspace",
      "SELECT entity_type, entity_id, operation, local_revision, covered, updated_at\nFROM sync_local_change ORDER BY entity_type, entity_id")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBoolean(4)!!,
      sync_local_changeAdapter.updated_atAdapter.decode(cursor.getLong(5)!!)
    )
  }

  public fun selectLocalChangesForWorkspace(): Query<Sync_local_change> =
      selectLocalChangesForWorkspace { entity_type, entity_id, operation, local_revision, covered,
      updated_at ->
    Sync_local_change(
      entity_type,
      entity_id,
      operation,
      local_revision,
      covered,
      updated_at
    )
  }

  /**
   * count(*) always returns exactly one non-null row, which makes the `!!` hold even when the
   * table is empty. In that case the result is 0.
   */
  public fun countLocalChangesForWorkspace(): Query<Long> = Query(-1491198520,
      arrayOf("sync_local_change"), driver, "WorkspaceSync.sq",
      "countLocalChangesForWorkspace", "SELECT count(*) FROM sync_local_change") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Fetches the clock triple (wall millis, logical counter, device id), the tombstone flag and the
   * stream id for one entity. upsertEntityState conflicts on (entity_type, entity_id), so this
   * returns at most one row. Column 6 is read without `!!` because stream_id may be NULL.
   */
  public fun <T : Any> selectEntityState(
    entity_type: String,
    entity_id: String,
    mapper: (
      entity_type: String,
      entity_id: String,
      hlc_wall_millis: Long,
      hlc_logical: Long,
      hlc_device_id: String,
      tombstone: Boolean,
      stream_id: String?,
    ) -> T,
  ): Query<T> = SelectEntityStateQuery(entity_type, entity_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getString(6)
    )
  }

  public fun selectEntityState(entity_type: String, entity_id: String): Query<Sync_entity_state> =
      selectEntityState(entity_type, entity_id) { entity_type_, entity_id_, hlc_wall_millis,
      hlc_logical, hlc_device_id, tombstone, stream_id ->
    Sync_entity_state(
      entity_type_,
      entity_id_,
      hlc_wall_millis,
      hlc_logical,
      hlc_device_id,
      tombstone,
      stream_id
    )
  }

  /**
   * Lists tombstoned entity states for one stream. The inner query switches between `=` and `IS`,
   * so passing null returns tombstones whose stream_id is NULL rather than matching nothing.
   */
  public fun <T : Any> selectTombstonesForStream(stream_id: String?, mapper: (
    entity_type: String,
    entity_id: String,
    hlc_wall_millis: Long,
    hlc_logical: Long,
    hlc_device_id: String,
    tombstone: Boolean,
    stream_id: String?,
  ) -> T): Query<T> = SelectTombstonesForStreamQuery(stream_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getString(6)
    )
  }

  public fun selectTombstonesForStream(stream_id: String?): Query<Sync_entity_state> =
      selectTombstonesForStream(stream_id) { entity_type, entity_id, hlc_wall_millis,
      hlc_logical, hlc_device_id, tombstone, stream_id_ ->
    Sync_entity_state(
      entity_type,
      entity_id,
      hlc_wall_millis,
      hlc_logical,
      hlc_device_id,
      tombstone,
      stream_id_
    )
  }

  /**
   * Returns outbox rows whose status equals the given string exactly, oldest local_seq first,
   * capped by the bound LIMIT. In SQLite a negative LIMIT means no cap. Unlike
   * selectUndeliveredOutbox, this includes encrypted_envelope at column 12, which moves created_at
   * to column 13.
   */
  public fun <T : Any> selectOutboxByStatus(
    status: String,
    limit: Long,
    mapper: (
      local_seq: Long,
      entity_type: String,
      entity_id: String,
      operation: String,
      stream_kind: String,
      stream_id: String,
      resource_version: Long,
      payload: ByteArray,
      hlc_wall_millis: Long,
      hlc_logical: Long,
      status: String,
      depends_on_blob_ids: String?,
      encrypted_envelope: String?,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectOutboxByStatusQuery(status, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getBytes(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      sync_outboxAdapter.created_atAdapter.decode(cursor.getLong(13)!!)
    )
  }

  /**
   * Default-mapper overload; status_ avoids shadowing the status argument used for the filter.
   */
  public fun selectOutboxByStatus(status: String, limit: Long): Query<Sync_outbox> =
      selectOutboxByStatus(status, limit) { local_seq, entity_type, entity_id, operation,
      stream_kind, stream_id, resource_version, payload, hlc_wall_millis, hlc_logical, status_,
      depends_on_blob_ids, encrypted_envelope, created_at ->
    Sync_outbox(
      local_seq,
      entity_type,
      entity_id,
      operation,
      stream_kind,
      stream_id,
      resource_version,
      payload,
      hlc_wall_millis,
      hlc_logical,
      status_,
      depends_on_blob_ids,
      encrypted_envelope,
      created_at
    )
  }

  /**
   * Returns every outbox row whose status is neither IN_FLIGHT nor DELIVERED, in local_seq order.
   * For rows 3 READY, 4 IN_FLIGHT, 5 DELIVERED and 6 HELD_LOCAL, it returns 3 and 6.
   * TERMINAL_FAILURE and BLOCKED_DEPENDENCY rows also come back, so callers must check status
   * themselves. encrypted_envelope is not selected, so created_at is at column 12 and the row type
   * is SelectUndeliveredOutbox, not Sync_outbox.
   */
  public fun <T : Any> selectUndeliveredOutbox(mapper: (
    local_seq: Long,
    entity_type: String,
    entity_id: String,
    operation: String,
    stream_kind: String,
    stream_id: String,
    resource_version: Long,
    payload: ByteArray,
    hlc_wall_millis: Long,
    hlc_logical: Long,
    status: String,
    depends_on_blob_ids: String?,
    created_at: Instant,
  ) -> T): Query<T> = Query(1473590945, arrayOf("sync_outbox"), driver, "WorkspaceSync.sq",
      "selectUndeliveredOutbox", """
      |SELECT local_seq, entity_type, entity_id, operation, stream_kind, stream_id,
      |       resource_version, payload, hlc_wall_millis, hlc_logical, status,
      |       depends_on_blob_ids, created_at
      |FROM sync_outbox
      |WHERE status NOT IN ('IN_FLIGHT', 'DELIVERED')
      |ORDER BY local_seq ASC""".trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getBytes(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11),
      sync_outboxAdapter.created_atAdapter.decode(cursor.getLong(12)!!)
    )
  }

  /**
   * Default-mapper overload producing SelectUndeliveredOutbox, whose fields lack
   * encrypted_envelope.
   */
  public fun selectUndeliveredOutbox(): Query<SelectUndeliveredOutbox> =
      selectUndeliveredOutbox { local_seq, entity_type, entity_id, operation, stream_kind,
      stream_id, resource_version, payload, hlc_wall_millis, hlc_logical, status,
      depends_on_blob_ids, created_at ->
    SelectUndeliveredOutbox(
      local_seq,
      entity_type,
      entity_id,
      operation,
      stream_kind,
      stream_id,
      resource_version,
      payload,
      hlc_wall_millis,
      hlc_logical,
      status,
      depends_on_blob_ids,
      created_at
    )
  }

  /**
   * MAX over an empty table yields one row holding NULL, so column 0 is read without `!!` and
   * max_seq is nullable. A caller must treat null as "no outbox rows yet" rather than as zero.
   */
  public fun <T : Any> selectMaxOutboxSeq(mapper: (max_seq: Long?) -> T): Query<T> = Query(-1544351291,
      arrayOf("sync_outbox"), driver, "WorkspaceSync.sq", "selectMaxOutboxSeq",
      "SELECT MAX(local_seq) AS max_seq FROM sync_outbox") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the nullable maximum in SelectMaxOutboxSeq; the query always returns exactly one row.
   */
  public fun selectMaxOutboxSeq(): Query<SelectMaxOutboxSeq> = selectMaxOutboxSeq { max_seq ->
    SelectMaxOutboxSeq(
      max_seq
    )
  }

  /**
   * Counts rows with exactly the given status; the count is 0 when no row matches, never absent.
   */
  public fun countOutboxByStatus(status: String): Query<Long> = CountOutboxByStatusQuery(status) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts every row not yet DELIVERED, including IN_FLIGHT ones, unlike selectUndeliveredOutbox.
   * For the rows 3 READY, 4 IN_FLIGHT, 5 DELIVERED and 6 HELD_LOCAL, the count is 3.
   */
  public fun countPendingOutbox(): Query<Long> = Query(-1473951824, arrayOf("sync_outbox"), driver,
      "WorkspaceSync.sq", "countPendingOutbox", "SELECT count(*) FROM sync_outbox WHERE status <> 'DELIVERED'")
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads the single cursor row, which upsertCursor always writes with id 1. Before the first
   * upsertCursor there is no row, so executeAsOne would throw while executeAsOneOrNull returns
   * null.
   */
  public fun selectCursor(): Query<Long> = Query(-2142386179, arrayOf("sync_cursor"), driver,
      "WorkspaceSync.sq", "selectCursor", "SELECT last_server_seq FROM sync_cursor WHERE id = 1") {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the server_seq recorded by insertAppliedEntry for an (author_device_id, local_seq)
   * pair, or no row if that pair was never recorded. Callers can use an empty result to tell that
   * an incoming entry has not been applied before.
   */
  public fun selectAppliedEntry(author_device_id: String, local_seq: Long): Query<Long> =
      SelectAppliedEntryQuery(author_device_id, local_seq) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists parked envelopes in ascending server_seq so they can be retried in server order. The
   * received_at Long is decoded through the pending-envelope adapter.
   */
  public fun <T : Any> selectPendingEnvelopes(mapper: (
    server_seq: Long,
    envelope_json: String,
    reason: String,
    received_at: Instant,
  ) -> T): Query<T> = Query(-63657293, arrayOf("sync_pending_envelope"), driver,
      "WorkspaceSync.sq", "selectPendingEnvelopes", """
      |SELECT server_seq, envelope_json, reason, received_at
      |FROM sync_pending_envelope ORDER BY server_seq ASC""".trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      sync_pending_envelopeAdapter.received_atAdapter.decode(cursor.getLong(3)!!)
    )
  }

  /**
   * Default-mapper overload building Sync_pending_envelope.
   */
  public fun selectPendingEnvelopes(): Query<Sync_pending_envelope> = selectPendingEnvelopes {
      server_seq, envelope_json, reason, received_at ->
    Sync_pending_envelope(
      server_seq,
      envelope_json,
      reason,
      received_at
    )
  }

  /**
   * Returns the keyring rows flagged is_current for a scope. The SQL itself does not stop two rows
   * from carrying the flag. Keeping one current epoch per scope depends on calling
   * demoteCurrentKeyringEntries before upsertKeyringEntry with is_current true. wrapped_key is
   * nullable and read without `!!`.
   */
  public fun <T : Any> selectCurrentKeyringEntry(
    scope_kind: String,
    scope_id: String,
    mapper: (
      scope_kind: String,
      scope_id: String,
      epoch: Long,
      secret_alias: String,
      is_current: Boolean,
      wrapped_key: ByteArray?,
    ) -> T,
  ): Query<T> = SelectCurrentKeyringEntryQuery(scope_kind, scope_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getBytes(5)
    )
  }

  /**
   * Default-mapper overload building Sync_keyring_metadata.
   */
  public fun selectCurrentKeyringEntry(scope_kind: String, scope_id: String):
      Query<Sync_keyring_metadata> = selectCurrentKeyringEntry(scope_kind, scope_id) { scope_kind_,
      scope_id_, epoch, secret_alias, is_current, wrapped_key ->
    Sync_keyring_metadata(
      scope_kind_,
      scope_id_,
      epoch,
      secret_alias,
      is_current,
      wrapped_key
    )
  }

  /**
   * Fetches one keyring epoch. upsertKeyringEntry conflicts on (scope_kind, scope_id, epoch), so
   * at most one row matches, whether or not it is current.
   */
  public fun <T : Any> selectKeyringEntry(
    scope_kind: String,
    scope_id: String,
    epoch: Long,
    mapper: (
      scope_kind: String,
      scope_id: String,
      epoch: Long,
      secret_alias: String,
      is_current: Boolean,
      wrapped_key: ByteArray?,
    ) -> T,
  ): Query<T> = SelectKeyringEntryQuery(scope_kind, scope_id, epoch) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getBytes(5)
    )
  }

  /**
   * Default-mapper overload; epoch_ avoids shadowing the epoch argument.
   */
  public fun selectKeyringEntry(
    scope_kind: String,
    scope_id: String,
    epoch: Long,
  ): Query<Sync_keyring_metadata> = selectKeyringEntry(scope_kind, scope_id, epoch) { scope_kind_,
      scope_id_, epoch_, secret_alias, is_current, wrapped_key ->
    Sync_keyring_metadata(
      scope_kind_,
      scope_id_,
      epoch_,
      secret_alias,
      is_current,
      wrapped_key
    )
  }

  /**
   * Reads every keyring row without a filter, grouped by scope and ascending by epoch within each
   * scope.
   */
  public fun <T : Any> selectKeyringEntriesForWorkspace(mapper: (
    scope_kind: String,
    scope_id: String,
    epoch: Long,
    secret_alias: String,
    is_current: Boolean,
    wrapped_key: ByteArray?,
  ) -> T): Query<T> = Query(501490708, arrayOf("sync_keyring_metadata"), driver,
      "WorkspaceSync.sq", "selectKeyringEntriesForWorkspace", """
      |SELECT scope_kind, scope_id, epoch, secret_alias, is_current, wrapped_key
      |FROM sync_keyring_metadata ORDER BY scope_kind, scope_id, epoch""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getBytes(5)
    )
  }

  /**
   * Default-mapper overload building Sync_keyring_metadata for every row.
   */
  public fun selectKeyringEntriesForWorkspace(): Query<Sync_keyring_metadata> =
      selectKeyringEntriesForWorkspace { scope_kind, scope_id, epoch, secret_alias, is_current,
      wrapped_key ->
    Sync_keyring_metadata(
      scope_kind,
      scope_id,
      epoch,
      secret_alias,
      is_current,
      wrapped_key
    )
  }

  /**
   * Lists conflict copies newest first. The ordering is on the stored Long, so it matches time
   * order only if the created_at adapter encodes later instants as larger numbers.
   */
  public fun <T : Any> selectConflictCopies(mapper: (
    id: String,
    entity_type: String,
    entity_id: String,
    field: String,
    losing_value: String,
    winner_hlc_wall_millis: Long,
    winner_device_id: String,
    created_at: Instant,
  ) -> T): Query<T> = Query(-510982420, arrayOf("sync_conflict_copy"), driver,
      "WorkspaceSync.sq", "selectConflictCopies", """
      |SELECT id, entity_type, entity_id, field, losing_value, winner_hlc_wall_millis,
      |       winner_device_id, created_at
      |FROM sync_conflict_copy ORDER BY created_at DESC""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      sync_conflict_copyAdapter.created_atAdapter.decode(cursor.getLong(7)!!)
    )
  }

  /**
   * Default-mapper overload building Sync_conflict_copy.
   */
  public fun selectConflictCopies(): Query<Sync_conflict_copy> = selectConflictCopies { id,
      entity_type, entity_id, field, losing_value, winner_hlc_wall_millis, winner_device_id,
      created_at ->
    Sync_conflict_copy(
      id,
      entity_type,
      entity_id,
      field,
      losing_value,
      winner_hlc_wall_millis,
      winner_device_id,
      created_at
    )
  }

  /**
   * Returns the snapshot bases for one stream. upsertSnapshotState conflicts on (stream_kind,
   * stream_id), so there is at most one row. Both base sequence columns may be NULL and are read
   * without `!!`.
   */
  public fun <T : Any> selectSnapshotState(
    stream_kind: String,
    stream_id: String,
    mapper: (
      stream_kind: String,
      stream_id: String,
      published_base_server_seq: Long?,
      applied_base_server_seq: Long?,
    ) -> T,
  ): Query<T> = SelectSnapshotStateQuery(stream_kind, stream_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)
    )
  }

  /**
   * Default-mapper overload building Sync_snapshot_state.
   */
  public fun selectSnapshotState(stream_kind: String, stream_id: String):
      Query<Sync_snapshot_state> = selectSnapshotState(stream_kind, stream_id) { stream_kind_,
      stream_id_, published_base_server_seq, applied_base_server_seq ->
    Sync_snapshot_state(
      stream_kind_,
      stream_id_,
      published_base_server_seq,
      applied_base_server_seq
    )
  }

  /**
   * Pages forward through cached security events, taking seq strictly greater than after_seq in
   * ascending order up to limit rows. With seqs 9, 11, 12 and 15, after_seq 10 and limit 2 give 11
   * and 12. Passing 12 as the next after_seq then gives 15, so the last returned seq is the next
   * page's start.
   */
  public fun <T : Any> selectSecurityEventsAfter(
    after_seq: Long,
    limit: Long,
    mapper: (
      seq: Long,
      event_type: String,
      actor_device_id: String?,
      target_device_id: String?,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectSecurityEventsAfterQuery(after_seq, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      sync_security_event_cacheAdapter.created_atAdapter.decode(cursor.getLong(4)!!)
    )
  }

  /**
   * Default-mapper overload building Sync_security_event_cache.
   */
  public fun selectSecurityEventsAfter(after_seq: Long, limit: Long):
      Query<Sync_security_event_cache> = selectSecurityEventsAfter(after_seq, limit) { seq,
      event_type, actor_device_id, target_device_id, created_at ->
    Sync_security_event_cache(
      seq,
      event_type,
      actor_device_id,
      target_device_id,
      created_at
    )
  }

  /**
   * Returns one row even when the cache is empty; the value is then NULL, hence the nullable max.
   */
  public fun <T : Any> selectMaxSecurityEventSeq(mapper: (max: Long?) -> T): Query<T> = Query(-1073274110,
      arrayOf("sync_security_event_cache"), driver, "WorkspaceSync.sq", "selectMaxSecurityEventSeq",
      "SELECT MAX(seq) FROM sync_security_event_cache") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the nullable maximum in SelectMaxSecurityEventSeq.
   */
  public fun selectMaxSecurityEventSeq(): Query<SelectMaxSecurityEventSeq> =
      selectMaxSecurityEventSeq { max -> SelectMaxSecurityEventSeq(max) }

  /**
   * Returns the newest cached events first, highest seq down, up to limit rows. It does not page
   * backward from a given seq.
   */
  public fun <T : Any> selectRecentSecurityEvents(
    limit: Long,
    mapper: (
      seq: Long,
      event_type: String,
      actor_device_id: String?,
      target_device_id: String?,
      created_at: Instant,
    ) -> T,
  ): Query<T> = SelectRecentSecurityEventsQuery(limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      sync_security_event_cacheAdapter.created_atAdapter.decode(cursor.getLong(4)!!)
    )
  }

  /**
   * Default-mapper overload building Sync_security_event_cache.
   */
  public fun selectRecentSecurityEvents(limit: Long): Query<Sync_security_event_cache> =
      selectRecentSecurityEvents(limit) { seq, event_type, actor_device_id, target_device_id,
      created_at ->
    Sync_security_event_cache(
      seq,
      event_type,
      actor_device_id,
      target_device_id,
      created_at
    )
  }

  /**
   * Lists pinned Ed25519 keys for one trust scope, ordered by device_id. The public key bytes are
   * asserted non-null.
   */
  public fun <T : Any> selectPeerKeyPins(
    trust_scope_kind: String,
    trust_scope_id: String,
    mapper: (
      trust_scope_kind: String,
      trust_scope_id: String,
      principal_id: String,
      device_id: String,
      ed25519_public_key: ByteArray,
    ) -> T,
  ): Query<T> = SelectPeerKeyPinsQuery(trust_scope_kind, trust_scope_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBytes(4)!!
    )
  }

  /**
   * Default-mapper overload building Sync_peer_key_pin.
   */
  public fun selectPeerKeyPins(trust_scope_kind: String, trust_scope_id: String):
      Query<Sync_peer_key_pin> = selectPeerKeyPins(trust_scope_kind, trust_scope_id) {
      trust_scope_kind_, trust_scope_id_, principal_id, device_id, ed25519_public_key ->
    Sync_peer_key_pin(
      trust_scope_kind_,
      trust_scope_id_,
      principal_id,
      device_id,
      ed25519_public_key
    )
  }

  /**
   * Fetches the pin for one device within a trust scope, using the same columns as
   * selectPeerKeyPins with an added device_id filter.
   */
  public fun <T : Any> selectPeerKeyPin(
    trust_scope_kind: String,
    trust_scope_id: String,
    device_id: String,
    mapper: (
      trust_scope_kind: String,
      trust_scope_id: String,
      principal_id: String,
      device_id: String,
      ed25519_public_key: ByteArray,
    ) -> T,
  ): Query<T> = SelectPeerKeyPinQuery(trust_scope_kind, trust_scope_id, device_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBytes(4)!!
    )
  }

  /**
   * Default-mapper overload; device_id_ avoids shadowing the device_id filter argument.
   */
  public fun selectPeerKeyPin(
    trust_scope_kind: String,
    trust_scope_id: String,
    device_id: String,
  ): Query<Sync_peer_key_pin> = selectPeerKeyPin(trust_scope_kind, trust_scope_id, device_id) {
      trust_scope_kind_, trust_scope_id_, principal_id, device_id_, ed25519_public_key ->
    Sync_peer_key_pin(
      trust_scope_kind_,
      trust_scope_id_,
      principal_id,
      device_id_,
      ed25519_public_key
    )
  }

  /**
   * Reads one blob transfer by blob_id. ciphertext_sha256 and ciphertext_size stay nullable
   * because upsertBlobTransfer does not set them; only markBlobTransferUploaded fills them.
   */
  public fun <T : Any> selectBlobTransfer(blob_id: String, mapper: (
    blob_id: String,
    direction: String,
    state: String,
    stream_kind: String,
    stream_id: String,
    key_epoch: Long,
    content_role: String,
    ciphertext_sha256: String?,
    ciphertext_size: Long?,
    attempts: Long,
    updated_at: Instant,
  ) -> T): Query<T> = SelectBlobTransferQuery(blob_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      sync_blob_transferAdapter.updated_atAdapter.decode(cursor.getLong(10)!!)
    )
  }

  /**
   * Default-mapper overload building Sync_blob_transfer.
   */
  public fun selectBlobTransfer(blob_id: String): Query<Sync_blob_transfer> =
      selectBlobTransfer(blob_id) { blob_id_, direction, state, stream_kind, stream_id, key_epoch,
      content_role, ciphertext_sha256, ciphertext_size, attempts, updated_at ->
    Sync_blob_transfer(
      blob_id_,
      direction,
      state,
      stream_kind,
      stream_id,
      key_epoch,
      content_role,
      ciphertext_sha256,
      ciphertext_size,
      attempts,
      updated_at
    )
  }

  /**
   * Reports catch-up progress for every brain row. The LEFT JOIN keeps brains that have no
   * team_brain_catch_up row, and for those the four progress columns come back NULL. For example,
   * a brain with no progress yields (id, null, null, null, null). The Query listens on both brain
   * and team_brain_catch_up, so a change to either table re-runs it.
   */
  public fun <T : Any> selectCatchUpStates(mapper: (
    brain_id: String,
    seen_access_version: Long?,
    caught_up_access_version: Long?,
    next_after: Long?,
    through_server_seq: Long?,
  ) -> T): Query<T> = Query(-463822383, arrayOf("brain", "team_brain_catch_up"), driver,
      "WorkspaceSync.sq", "selectCatchUpStates", """
      |SELECT brain.id AS brain_id, c.seen_access_version, c.caught_up_access_version, c.next_after, c.through_server_seq
      |FROM brain LEFT JOIN team_brain_catch_up c ON c.brain_id = brain.id""".trimMargin()) { cursor
      ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getLong(4)
    )
  }

  /**
   * Default-mapper overload building SelectCatchUpStates.
   */
  public fun selectCatchUpStates(): Query<SelectCatchUpStates> = selectCatchUpStates { brain_id,
      seen_access_version, caught_up_access_version, next_after, through_server_seq ->
    SelectCatchUpStates(
      brain_id,
      seen_access_version,
      caught_up_access_version,
      next_after,
      through_server_seq
    )
  }

  /**
   * Records that an entity changed locally. A first change inserts local_revision 1 with covered
   * 0. A later change to the same (entity_type, entity_id) increments the existing revision,
   * clears covered, and replaces operation and updated_at. Three calls for one entity therefore
   * leave local_revision at 3 with covered 0.
   */
  public fun upsertLocalChange(
    entity_type: String,
    entity_id: String,
    operation: String,
    updated_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(1219562657, """
        |INSERT INTO sync_local_change(entity_type, entity_id, operation, local_revision, covered, updated_at)
        |VALUES (?, ?, ?, 1, 0, ?)
        |ON CONFLICT(entity_type, entity_id) DO UPDATE SET
        |    operation = excluded.operation,
        |    local_revision = sync_local_change.local_revision + 1,
        |    covered = 0,
        |    updated_at = excluded.updated_at""".trimMargin(), 4) {
          bindString(0, entity_type)
          bindString(1, entity_id)
          bindString(2, operation)
          bindLong(3, sync_local_changeAdapter.updated_atAdapter.encode(updated_at))
        }
    // Runs only after the statement succeeds and emits the changed table's name, so queries that
    // added a listener on sync_local_change re-run. Inside a transaction the Transacter holds the
    // notice until commit.
    notifyQueries(1219562657, { emit ->
      emit("sync_local_change")
    })
    return result
  }

  /**
   * Sets covered on every row present at call time, with no filter. Any upsertLocalChange
   * afterward clears covered again for the entity it touches, so a change made after this call is
   * not lost.
   */
  public fun markLocalChangesCoveredForWorkspace(): QueryResult<Long> {
    val result = driver.execute(-1462756846,
        """UPDATE sync_local_change SET covered = 1""", 0)
    notifyQueries(-1462756846, { emit ->
      emit("sync_local_change")
    })
    return result
  }

  /**
   * Writes an entity's clock state and tombstone flag. On conflict it overwrites all five fields
   * unconditionally, with no comparison of the old and new clock values. Any decision about which
   * clock wins must be made before this is called.
   */
  public fun upsertEntityState(
    entity_type: String,
    entity_id: String,
    hlc_wall_millis: Long,
    hlc_logical: Long,
    hlc_device_id: String,
    tombstone: Boolean,
    stream_id: String?,
  ): QueryResult<Long> {
    val result = driver.execute(1542688788, """
        |INSERT INTO sync_entity_state(entity_type, entity_id, hlc_wall_millis, hlc_logical, hlc_device_id, tombstone, stream_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(entity_type, entity_id) DO UPDATE SET
        |    hlc_wall_millis = excluded.hlc_wall_millis,
        |    hlc_logical = excluded.hlc_logical,
        |    hlc_device_id = excluded.hlc_device_id,
        |    tombstone = excluded.tombstone,
        |    stream_id = excluded.stream_id""".trimMargin(), 7) {
          bindString(0, entity_type)
          bindString(1, entity_id)
          bindLong(2, hlc_wall_millis)
          bindLong(3, hlc_logical)
          bindString(4, hlc_device_id)
          bindBoolean(5, tombstone)
          // A null stream_id binds SQL NULL, which the stream deletes and the tombstone query
          // match only through their IS form.
          bindString(6, stream_id)
        }
    notifyQueries(1542688788, { emit ->
      emit("sync_entity_state")
    })
    return result
  }

  /**
   * Appends an outbox row. local_seq and encrypted_envelope are not in the column list, so the
   * table's own defaults supply them. The QueryResult comes from driver.execute and is not the new
   * local_seq, so a caller needing the sequence has to read it separately.
   */
  public fun insertOutbox(
    entity_type: String,
    entity_id: String,
    operation: String,
    stream_kind: String,
    stream_id: String,
    resource_version: Long,
    payload: ByteArray,
    hlc_wall_millis: Long,
    hlc_logical: Long,
    status: String,
    depends_on_blob_ids: String?,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(1209410657, """
        |INSERT INTO sync_outbox(entity_type, entity_id, operation, stream_kind, stream_id,
        |                        resource_version, payload, hlc_wall_millis, hlc_logical, status,
        |                        depends_on_blob_ids, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 12) {
          bindString(0, entity_type)
          bindString(1, entity_id)
          bindString(2, operation)
          bindString(3, stream_kind)
          bindString(4, stream_id)
          bindLong(5, resource_version)
          bindBytes(6, payload)
          bindLong(7, hlc_wall_millis)
          bindLong(8, hlc_logical)
          bindString(9, status)
          // A null depends_on_blob_ids binds NULL, which promoteHeldOutbox later treats as having
          // no dependencies.
          bindString(10, depends_on_blob_ids)
          bindLong(11, sync_outboxAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(1209410657, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Stores or replaces the encrypted envelope for one outbox row, and binds NULL when given null.
   * If no row has that local_seq, nothing changes and no error is raised.
   */
  public fun setOutboxEnvelope(encrypted_envelope: String?, local_seq: Long): QueryResult<Long> {
    val result = driver.execute(197123588,
        """UPDATE sync_outbox SET encrypted_envelope = ? WHERE local_seq = ?""", 2) {
          bindString(0, encrypted_envelope)
          bindLong(1, local_seq)
        }
    notifyQueries(197123588, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Clears the cached envelope for one row, with the same effect as setOutboxEnvelope(null,
   * local_seq).
   */
  public fun clearOutboxEnvelope(local_seq: Long): QueryResult<Long> {
    val result = driver.execute(134766447,
        """UPDATE sync_outbox SET encrypted_envelope = NULL WHERE local_seq = ?""", 1) {
          bindLong(0, local_seq)
        }
    notifyQueries(134766447, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Sets a row's status whatever its current value is. Use settleInFlightOutbox when the change
   * should apply only to a row still marked IN_FLIGHT.
   */
  public fun updateOutboxStatus(status: String, local_seq: Long): QueryResult<Long> {
    val result = driver.execute(1654206915,
        """UPDATE sync_outbox SET status = ? WHERE local_seq = ?""", 2) {
          bindString(0, status)
          bindLong(1, local_seq)
        }
    notifyQueries(1654206915, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Changes status only while the row is still IN_FLIGHT. If recoverInFlightOutbox has already
   * moved row 8 back to READY, settling row 8 as DELIVERED changes nothing. The affected-row count
   * returned through QueryResult is then 0, which tells the caller the settle did not take.
   */
  public fun settleInFlightOutbox(status: String, local_seq: Long): QueryResult<Long> {
    val result = driver.execute(661575112,
        """UPDATE sync_outbox SET status = ? WHERE local_seq = ? AND status = 'IN_FLIGHT'""", 2) {
          bindString(0, status)
          bindLong(1, local_seq)
        }
    notifyQueries(661575112, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Releases every HELD_LOCAL row in one statement. A row with NULL depends_on_blob_ids becomes
   * READY, and a row with any value there becomes BLOCKED_DEPENDENCY. Rows in other statuses are
   * untouched, so running it twice is harmless.
   */
  public fun promoteHeldOutbox(): QueryResult<Long> {
    val result = driver.execute(-1260520057, """
        |UPDATE sync_outbox
        |SET status = CASE WHEN depends_on_blob_ids IS NULL THEN 'READY' ELSE 'BLOCKED_DEPENDENCY' END
        |WHERE status = 'HELD_LOCAL'""".trimMargin(), 0)
    notifyQueries(-1260520057, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Returns every IN_FLIGHT row to READY, as when sends are abandoned as a group. Unlike
   * reviveTerminalOutbox, it keeps encrypted_envelope, so a recovered row can be resent with its
   * existing envelope.
   */
  public fun recoverInFlightOutbox(): QueryResult<Long> {
    val result = driver.execute(-647038869, """UPDATE sync_outbox SET status = 'READY' WHERE status = 'IN_FLIGHT'""",
        0)
    notifyQueries(-647038869, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Like insertOutbox, but binds local_seq explicitly at index 0, which shifts every other binding
   * one place later. Any change to the column list must keep the indexes in step with it.
   */
  public fun insertOutboxWithSeq(
    local_seq: Long?,
    entity_type: String,
    entity_id: String,
    operation: String,
    stream_kind: String,
    stream_id: String,
    resource_version: Long,
    payload: ByteArray,
    hlc_wall_millis: Long,
    hlc_logical: Long,
    status: String,
    depends_on_blob_ids: String?,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(1305053720, """
        |INSERT INTO sync_outbox(local_seq, entity_type, entity_id, operation, stream_kind, stream_id,
        |                        resource_version, payload, hlc_wall_millis, hlc_logical, status,
        |                        depends_on_blob_ids, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 13) {
          bindLong(0, local_seq)
          bindString(1, entity_type)
          bindString(2, entity_id)
          bindString(3, operation)
          bindString(4, stream_kind)
          bindString(5, stream_id)
          bindLong(6, resource_version)
          bindBytes(7, payload)
          bindLong(8, hlc_wall_millis)
          bindLong(9, hlc_logical)
          bindString(10, status)
          bindString(11, depends_on_blob_ids)
          bindLong(12, sync_outboxAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(1305053720, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Removes one outbox row by local_seq whatever its status, including IN_FLIGHT.
   */
  public fun deleteOutboxRow(local_seq: Long): QueryResult<Long> {
    val result = driver.execute(1787175687, """DELETE FROM sync_outbox WHERE local_seq = ?""", 1) {
          bindLong(0, local_seq)
        }
    notifyQueries(1787175687, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Moves every TERMINAL_FAILURE row back to READY and clears its envelope, so the next send has
   * to build a fresh envelope instead of reusing the failed one.
   */
  public fun reviveTerminalOutbox(): QueryResult<Long> {
    val result = driver.execute(-365598823,
        """UPDATE sync_outbox SET status = 'READY', encrypted_envelope = NULL WHERE status = 'TERMINAL_FAILURE'""",
        0)
    notifyQueries(-365598823, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Prunes delivered rows up to a bound. With 3, 5 and 7 DELIVERED and 4 READY, a bound of 5
   * deletes 3 and 5. Row 4 stays because of its status, and row 7 stays because it lies above the
   * bound.
   */
  public fun deleteDeliveredOutbox(up_to_local_seq: Long): QueryResult<Long> {
    val result = driver.execute(-1395412981,
        """DELETE FROM sync_outbox WHERE status = 'DELIVERED' AND local_seq <= ?""", 1) {
          bindLong(0, up_to_local_seq)
        }
    notifyQueries(-1395412981, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Writes the single cursor row with id 1, inserting it on first use. The value is overwritten
   * without comparing it to the old one, so passing a smaller server seq moves the cursor
   * backward.
   */
  public fun upsertCursor(last_server_seq: Long): QueryResult<Long> {
    val result = driver.execute(-1179092496, """
        |INSERT INTO sync_cursor(id, last_server_seq)
        |VALUES (1, ?)
        |ON CONFLICT(id) DO UPDATE SET last_server_seq = excluded.last_server_seq""".trimMargin(),
        1) {
          bindLong(0, last_server_seq)
        }
    notifyQueries(-1179092496, { emit ->
      emit("sync_cursor")
    })
    return result
  }

  /**
   * Records that an author's local_seq was applied at a server_seq. INSERT OR IGNORE keeps the
   * first recorded row when the new one conflicts, so replaying the same entry changes nothing and
   * reports 0 affected rows.
   */
  public fun insertAppliedEntry(
    author_device_id: String,
    local_seq: Long,
    server_seq: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1027152999, """
        |INSERT OR IGNORE INTO sync_applied_entry(author_device_id, local_seq, server_seq)
        |VALUES (?, ?, ?)""".trimMargin(), 3) {
          bindString(0, author_device_id)
          bindLong(1, local_seq)
          bindLong(2, server_seq)
        }
    notifyQueries(-1027152999, { emit ->
      emit("sync_applied_entry")
    })
    return result
  }

  /**
   * Parks an envelope with a reason. INSERT OR REPLACE deletes any row that conflicts on a unique
   * key and inserts the new one, so re-parking the same server_seq keeps only the latest JSON,
   * reason and time.
   */
  public fun insertPendingEnvelope(
    server_seq: Long?,
    envelope_json: String,
    reason: String,
    received_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(834711139, """
        |INSERT OR REPLACE INTO sync_pending_envelope(server_seq, envelope_json, reason, received_at)
        |VALUES (?, ?, ?, ?)""".trimMargin(), 4) {
          bindLong(0, server_seq)
          bindString(1, envelope_json)
          bindString(2, reason)
          bindLong(3, sync_pending_envelopeAdapter.received_atAdapter.encode(received_at))
        }
    notifyQueries(834711139, { emit ->
      emit("sync_pending_envelope")
    })
    return result
  }

  /**
   * Drops one parked envelope by server_seq, as when it has been handled.
   */
  public fun deletePendingEnvelope(server_seq: Long): QueryResult<Long> {
    val result = driver.execute(-1741526735, """DELETE FROM sync_pending_envelope WHERE server_seq = ?""", 1) {
          bindLong(0, server_seq)
        }
    notifyQueries(-1741526735, { emit ->
      emit("sync_pending_envelope")
    })
    return result
  }

  /**
   * Creates or updates one keyring epoch. On conflict the scope and epoch stay fixed, while alias,
   * current flag and wrapped key are all replaced, including replacing a stored key with NULL if
   * null is passed.
   */
  public fun upsertKeyringEntry(
    scope_kind: String,
    scope_id: String,
    epoch: Long,
    secret_alias: String,
    is_current: Boolean,
    wrapped_key: ByteArray?,
  ): QueryResult<Long> {
    val result = driver.execute(1936995261, """
        |INSERT INTO sync_keyring_metadata(scope_kind, scope_id, epoch, secret_alias, is_current, wrapped_key)
        |VALUES (?, ?, ?, ?, ?, ?)
        |ON CONFLICT(scope_kind, scope_id, epoch) DO UPDATE SET
        |    secret_alias = excluded.secret_alias,
        |    is_current = excluded.is_current,
        |    wrapped_key = excluded.wrapped_key""".trimMargin(), 6) {
          bindString(0, scope_kind)
          bindString(1, scope_id)
          bindLong(2, epoch)
          bindString(3, secret_alias)
          bindBoolean(4, is_current)
          bindBytes(5, wrapped_key)
        }
    notifyQueries(1936995261, { emit ->
      emit("sync_keyring_metadata")
    })
    return result
  }

  /**
   * Replaces only the wrapped key of one epoch; null clears it. Nothing changes if the epoch row
   * does not exist.
   */
  public fun setKeyringWrappedKey(
    wrapped_key: ByteArray?,
    scope_kind: String,
    scope_id: String,
    epoch: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1542551726, """
        |UPDATE sync_keyring_metadata SET wrapped_key = ?
        |WHERE scope_kind = ? AND scope_id = ? AND epoch = ?""".trimMargin(), 4) {
          bindBytes(0, wrapped_key)
          bindString(1, scope_kind)
          bindString(2, scope_id)
          bindLong(3, epoch)
        }
    notifyQueries(-1542551726, { emit ->
      emit("sync_keyring_metadata")
    })
    return result
  }

  /**
   * Clears is_current on every epoch in the scope. Calling this before an upsert with is_current
   * true is what leaves a single current row for selectCurrentKeyringEntry.
   */
  public fun demoteCurrentKeyringEntries(scope_kind: String, scope_id: String): QueryResult<Long> {
    val result = driver.execute(-863073477, """
        |UPDATE sync_keyring_metadata SET is_current = 0 WHERE scope_kind = ? AND scope_id = ?""".trimMargin(),
        2) {
          bindString(0, scope_kind)
          bindString(1, scope_id)
        }
    notifyQueries(-863073477, { emit ->
      emit("sync_keyring_metadata")
    })
    return result
  }

  /**
   * Stores the losing value of a field after a conflict, along with the winner's clock millis and
   * device. The parameter is named field_ while the column is named field.
   */
  public fun insertConflictCopy(
    id: String,
    entity_type: String,
    entity_id: String,
    field_: String,
    losing_value: String,
    winner_hlc_wall_millis: Long,
    winner_device_id: String,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-417182709, """
        |INSERT INTO sync_conflict_copy(id, entity_type, entity_id, field, losing_value,
        |                               winner_hlc_wall_millis, winner_device_id, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 8) {
          bindString(0, id)
          bindString(1, entity_type)
          bindString(2, entity_id)
          bindString(3, field_)
          bindString(4, losing_value)
          bindLong(5, winner_hlc_wall_millis)
          bindString(6, winner_device_id)
          bindLong(7, sync_conflict_copyAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(-417182709, { emit ->
      emit("sync_conflict_copy")
    })
    return result
  }

  /**
   * Removes one conflict copy by id, as when the user dismisses it.
   */
  public fun deleteConflictCopy(id: String): QueryResult<Long> {
    val result = driver.execute(-647941123, """DELETE FROM sync_conflict_copy WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-647941123, { emit ->
      emit("sync_conflict_copy")
    })
    return result
  }

  /**
   * Writes both snapshot bases at once, and on conflict overwrites both even with NULL. To change
   * one base and keep the other, read the current row with selectSnapshotState first and pass the
   * kept value back.
   */
  public fun upsertSnapshotState(
    stream_kind: String,
    stream_id: String,
    published_base_server_seq: Long?,
    applied_base_server_seq: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(666095955, """
        |INSERT INTO sync_snapshot_state(stream_kind, stream_id, published_base_server_seq, applied_base_server_seq)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(stream_kind, stream_id) DO UPDATE SET
        |    published_base_server_seq = excluded.published_base_server_seq,
        |    applied_base_server_seq = excluded.applied_base_server_seq""".trimMargin(), 4) {
          bindString(0, stream_kind)
          bindString(1, stream_id)
          bindLong(2, published_base_server_seq)
          bindLong(3, applied_base_server_seq)
        }
    notifyQueries(666095955, { emit ->
      emit("sync_snapshot_state")
    })
    return result
  }

  /**
   * Caches a security event. INSERT OR REPLACE lets an event already cached under the same seq be
   * stored again, with the new values winning.
   */
  public fun upsertSecurityEventCache(
    seq: Long?,
    event_type: String,
    actor_device_id: String?,
    target_device_id: String?,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-120819710, """
        |INSERT OR REPLACE INTO sync_security_event_cache(seq, event_type, actor_device_id, target_device_id, created_at)
        |VALUES (?, ?, ?, ?, ?)""".trimMargin(), 5) {
          bindLong(0, seq)
          bindString(1, event_type)
          bindString(2, actor_device_id)
          bindString(3, target_device_id)
          bindLong(4, sync_security_event_cacheAdapter.created_atAdapter.encode(created_at))
        }
    notifyQueries(-120819710, { emit ->
      emit("sync_security_event_cache")
    })
    return result
  }

  /**
   * Pins a peer's public key. INSERT OR IGNORE leaves the existing row in place when the new one
   * conflicts with it, so a later call with a different key for the same pinned row does not
   * overwrite the first key.
   */
  public fun insertPeerKeyPin(
    trust_scope_kind: String,
    trust_scope_id: String,
    principal_id: String,
    device_id: String,
    ed25519_public_key: ByteArray,
  ): QueryResult<Long> {
    val result = driver.execute(-139614884, """
        |INSERT OR IGNORE INTO sync_peer_key_pin(
        |    trust_scope_kind, trust_scope_id, principal_id, device_id, ed25519_public_key
        |) VALUES (?, ?, ?, ?, ?)""".trimMargin(), 5) {
          bindString(0, trust_scope_kind)
          bindString(1, trust_scope_id)
          bindString(2, principal_id)
          bindString(3, device_id)
          bindBytes(4, ed25519_public_key)
        }
    notifyQueries(-139614884, { emit ->
      emit("sync_peer_key_pin")
    })
    return result
  }

  /**
   * Starts or updates a blob transfer. On a repeated blob_id only state and updated_at change,
   * while direction, stream, key_epoch and content_role keep their first values. attempts and the
   * ciphertext columns are not written here, so a new row takes the table's defaults for them.
   */
  public fun upsertBlobTransfer(
    blob_id: String,
    direction: String,
    state: String,
    stream_kind: String,
    stream_id: String,
    key_epoch: Long,
    content_role: String,
    updated_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-1216878142, """
        |INSERT INTO sync_blob_transfer(blob_id, direction, state, stream_kind, stream_id,
        |                               key_epoch, content_role, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(blob_id) DO UPDATE SET state = excluded.state, updated_at = excluded.updated_at""".trimMargin(),
        8) {
          bindString(0, blob_id)
          bindString(1, direction)
          bindString(2, state)
          bindString(3, stream_kind)
          bindString(4, stream_id)
          bindLong(5, key_epoch)
          bindString(6, content_role)
          bindLong(7, sync_blob_transferAdapter.updated_atAdapter.encode(updated_at))
        }
    notifyQueries(-1216878142, { emit ->
      emit("sync_blob_transfer")
    })
    return result
  }

  /**
   * Sets state to UPLOADED and records the ciphertext digest and size in one statement, so a row
   * never shows UPLOADED without the values written alongside it.
   */
  public fun markBlobTransferUploaded(
    ciphertext_sha256: String?,
    ciphertext_size: Long?,
    updated_at: Instant,
    blob_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1629826144, """
        |UPDATE sync_blob_transfer
        |SET state = 'UPLOADED', ciphertext_sha256 = ?,
        |    ciphertext_size = ?, updated_at = ?
        |WHERE blob_id = ?""".trimMargin(), 4) {
          bindString(0, ciphertext_sha256)
          bindLong(1, ciphertext_size)
          bindLong(2, sync_blob_transferAdapter.updated_atAdapter.encode(updated_at))
          bindString(3, blob_id)
        }
    notifyQueries(-1629826144, { emit ->
      emit("sync_blob_transfer")
    })
    return result
  }

  /**
   * Increments attempts by one in SQL and stamps updated_at, which avoids a separate read and
   * write of the count.
   */
  public fun bumpBlobTransferAttempts(updated_at: Instant, blob_id: String): QueryResult<Long> {
    val result = driver.execute(-131418001, """
        |UPDATE sync_blob_transfer SET attempts = attempts + 1, updated_at = ? WHERE blob_id = ?""".trimMargin(),
        2) {
          bindLong(0, sync_blob_transferAdapter.updated_atAdapter.encode(updated_at))
          bindString(1, blob_id)
        }
    notifyQueries(-131418001, { emit ->
      emit("sync_blob_transfer")
    })
    return result
  }

  /**
   * Deletes every outbox row of the stream in any status, including IN_FLIGHT and undelivered
   * rows.
   */
  public fun deleteOutboxForStream(stream_kind: String, stream_id: String): QueryResult<Long> {
    val result = driver.execute(1928421654,
        """DELETE FROM sync_outbox WHERE stream_kind = ? AND stream_id = ?""", 2) {
          bindString(0, stream_kind)
          bindString(1, stream_id)
        }
    notifyQueries(1928421654, { emit ->
      emit("sync_outbox")
    })
    return result
  }

  /**
   * Only sync_entity_state is touched, and there is no stream_kind filter, so rows of every kind
   * carrying this stream id are removed. The statement is executed with a null identifier, which
   * keeps the driver from caching the IS and = texts under one id.
   */
  public fun deleteEntityStateForStream(stream_id: String?): QueryResult<Long> {
    // A null stream id has to be matched with IS, so the statement text depends on the argument.
    val result = driver.execute(null,
        """DELETE FROM sync_entity_state WHERE stream_id ${ if (stream_id == null) "IS" else "=" } ?""", 1) {
          bindString(0, stream_id)
        }
    // Listeners are keyed by table name, so observers of sync_entity_state are notified even
    // though the statement itself had no identifier.
    notifyQueries(560794225, { emit ->
      emit("sync_entity_state")
    })
    return result
  }

  /**
   * Removes blob transfer rows for the stream whatever their state.
   */
  public fun deleteBlobTransfersForStream(stream_kind: String, stream_id: String): QueryResult<Long> {
    val result = driver.execute(-1650719436,
        """DELETE FROM sync_blob_transfer WHERE stream_kind = ? AND stream_id = ?""", 2) {
          bindString(0, stream_kind)
          bindString(1, stream_id)
        }
    notifyQueries(-1650719436, { emit ->
      emit("sync_blob_transfer")
    })
    return result
  }

  /**
   * Removes the snapshot bases row for the stream, so a later selectSnapshotState returns nothing.
   */
  public fun deleteSnapshotStateForStream(stream_kind: String, stream_id: String): QueryResult<Long> {
    val result = driver.execute(-792915694,
        """DELETE FROM sync_snapshot_state WHERE stream_kind = ? AND stream_id = ?""", 2) {
          bindString(0, stream_kind)
          bindString(1, stream_id)
        }
    notifyQueries(-792915694, { emit ->
      emit("sync_snapshot_state")
    })
    return result
  }

  /**
   * Deletes every epoch of the scope, current or not, including any wrapped keys stored with them.
   */
  public fun deleteKeyringForScope(scope_kind: String, scope_id: String): QueryResult<Long> {
    val result = driver.execute(389279716,
        """DELETE FROM sync_keyring_metadata WHERE scope_kind = ? AND scope_id = ?""", 2) {
          bindString(0, scope_kind)
          bindString(1, scope_id)
        }
    notifyQueries(389279716, { emit ->
      emit("sync_keyring_metadata")
    })
    return result
  }

  /**
   * Empties the parked-envelope table entirely.
   */
  public fun deleteAllPendingEnvelopes(): QueryResult<Long> {
    val result = driver.execute(1155089463, """DELETE FROM sync_pending_envelope""", 0)
    notifyQueries(1155089463, { emit ->
      emit("sync_pending_envelope")
    })
    return result
  }

  /**
   * Creates a catch-up row with a first seen version. If the brain already has a row, INSERT OR
   * IGNORE leaves it untouched, so this never lowers or changes an existing value.
   */
  public fun insertCatchUpSeen(brain_id: String, version: Long): QueryResult<Long> {
    val result = driver.execute(425636909, """
        |INSERT OR IGNORE INTO team_brain_catch_up(brain_id, seen_access_version) VALUES (?, ?)""".trimMargin(),
        2) {
          bindString(0, brain_id)
          bindLong(1, version)
        }
    notifyQueries(425636909, { emit ->
      emit("team_brain_catch_up")
    })
    return result
  }

  /**
   * Raises seen_access_version only upward. With 3 stored, version 5 sets 5, while version 2
   * changes nothing and reports 0 rows. If the brain has no row nothing happens, so call
   * insertCatchUpSeen first and this method second to cover both cases.
   */
  public fun raiseCatchUpSeen(version: Long, brain_id: String): QueryResult<Long> {
    val result = driver.execute(-1004812848, """
        |UPDATE team_brain_catch_up SET seen_access_version = ?
        |WHERE brain_id = ? AND seen_access_version < ?""".trimMargin(), 3) {
          bindLong(0, version)
          bindString(1, brain_id)
          bindLong(2, version)
        }
    notifyQueries(-1004812848, { emit ->
      emit("team_brain_catch_up")
    })
    return result
  }

  /**
   * Saves paging progress. A new row gets both seen_access_version and next_after, but an existing
   * row only has next_after replaced and keeps its seen version.
   */
  public fun saveCatchUpProgress(
    brain_id: String,
    seen_access_version: Long,
    next_after: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1926262565, """
        |INSERT INTO team_brain_catch_up(brain_id, seen_access_version, next_after)
        |VALUES (?, ?, ?)
        |ON CONFLICT(brain_id) DO UPDATE SET next_after = excluded.next_after""".trimMargin(), 3) {
          bindString(0, brain_id)
          bindLong(1, seen_access_version)
          bindLong(2, next_after)
        }
    notifyQueries(-1926262565, { emit ->
      emit("team_brain_catch_up")
    })
    return result
  }

  /**
   * Marks a brain caught up. caught_up is bound to both seen_access_version and
   * caught_up_access_version, and through to both next_after and through_server_seq. With
   * caught_up 7 and through 120, a new row is (7, 7, 120, 120). On conflict the seen version is
   * left alone and the other three columns are overwritten.
   */
  public fun markCatchUpDone(
    brain_id: String,
    caught_up: Long,
    through: Long,
  ): QueryResult<Long> {
    val result = driver.execute(253870560, """
        |INSERT INTO team_brain_catch_up(brain_id, seen_access_version, caught_up_access_version, next_after, through_server_seq)
        |VALUES (?, ?, ?, ?, ?)
        |ON CONFLICT(brain_id) DO UPDATE SET
        |    caught_up_access_version = excluded.caught_up_access_version,
        |    next_after = excluded.next_after,
        |    through_server_seq = excluded.through_server_seq""".trimMargin(), 5) {
          bindString(0, brain_id)
          bindLong(1, caught_up)
          bindLong(2, caught_up)
          bindLong(3, through)
          bindLong(4, through)
        }
    notifyQueries(253870560, { emit ->
      emit("team_brain_catch_up")
    })
    return result
  }

  /**
   * Holds the bound key for selectLocalChange. It is an inner class so that it can reach the outer
   * driver. addListener registers under sync_local_change, the same name emitted by
   * upsertLocalChange and markLocalChangesCoveredForWorkspace, so their writes trigger a re-run.
   */
  private inner class SelectLocalChangeQuery<out T : Any>(
    public val entity_type: String,
    public val entity_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_local_change", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_local_change", listener = listener)
    }

    /**
     * Binds the stored arguments afresh on each run, so a re-run after a notification uses the
     * same key as the first run.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2022998348, """
    |SELECT entity_type, entity_id, operation, local_revision, covered, updated_at
    |FROM sync_local_change WHERE entity_type = ? AND entity_id = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, entity_type)
      bindString(1, entity_id)
    }

    /**
     * Label used when the query is printed or logged.
     */
    override fun toString(): String = "WorkspaceSync.sq:selectLocalChange"
  }

  /**
   * Keyed by (entity_type, entity_id) and listening on sync_entity_state, so it is refreshed by
   * upsertEntityState and deleteEntityStateForStream.
   */
  private inner class SelectEntityStateQuery<out T : Any>(
    public val entity_type: String,
    public val entity_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_entity_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_entity_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1699872217, """
    |SELECT entity_type, entity_id, hlc_wall_millis, hlc_logical, hlc_device_id, tombstone, stream_id
    |FROM sync_entity_state WHERE entity_type = ? AND entity_id = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, entity_type)
      bindString(1, entity_id)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectEntityState"
  }

  /**
   * Switches between IS and = for the same reason as deleteEntityStateForStream. It is executed
   * with a null identifier because its text changes with the argument.
   */
  private inner class SelectTombstonesForStreamQuery<out T : Any>(
    public val stream_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_entity_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_entity_state", listener = listener)
    }

    /**
     * With stream_id null the text reads `stream_id IS ?`, and binding NULL then matches rows
     * whose stream id is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT entity_type, entity_id, hlc_wall_millis, hlc_logical, hlc_device_id, tombstone, stream_id
    |FROM sync_entity_state WHERE tombstone = 1 AND stream_id ${ if (stream_id == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, stream_id)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectTombstonesForStream"
  }

  /**
   * Keeps status and limit so that a notification re-runs it with the same filter and cap. Any
   * write that emits sync_outbox triggers that re-run.
   */
  private inner class SelectOutboxByStatusQuery<out T : Any>(
    public val status: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_outbox", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(914244525, """
    |SELECT local_seq, entity_type, entity_id, operation, stream_kind, stream_id,
    |       resource_version, payload, hlc_wall_millis, hlc_logical, status,
    |       depends_on_blob_ids, encrypted_envelope, created_at
    |FROM sync_outbox WHERE status = ? ORDER BY local_seq ASC LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, status)
      bindLong(1, limit)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectOutboxByStatus"
  }

  /**
   * A count query that listens on sync_outbox, so a status change refreshes the count.
   */
  private inner class CountOutboxByStatusQuery<out T : Any>(
    public val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_outbox", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_outbox", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1540413962, """SELECT count(*) FROM sync_outbox WHERE status = ?""",
        mapper, 1) {
      bindString(0, status)
    }

    override fun toString(): String = "WorkspaceSync.sq:countOutboxByStatus"
  }

  /**
   * Listens on sync_applied_entry, so an observer sees a pair become applied once
   * insertAppliedEntry records it.
   */
  private inner class SelectAppliedEntryQuery<out T : Any>(
    public val author_device_id: String,
    public val local_seq: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_applied_entry", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_applied_entry", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(864356700, """
    |SELECT server_seq FROM sync_applied_entry WHERE author_device_id = ? AND local_seq = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, author_device_id)
      bindLong(1, local_seq)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectAppliedEntry"
  }

  /**
   * The is_current = 1 filter is in the SQL, so demoteCurrentKeyringEntries followed by an upsert
   * notifies this query twice. Between the two statements it sees no current row unless both run
   * in one transaction.
   */
  private inner class SelectCurrentKeyringEntryQuery<out T : Any>(
    public val scope_kind: String,
    public val scope_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_keyring_metadata", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_keyring_metadata", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1929617269, """
    |SELECT scope_kind, scope_id, epoch, secret_alias, is_current, wrapped_key
    |FROM sync_keyring_metadata WHERE scope_kind = ? AND scope_id = ? AND is_current = 1
    """.trimMargin(), mapper, 2) {
      bindString(0, scope_kind)
      bindString(1, scope_id)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectCurrentKeyringEntry"
  }

  /**
   * Selects by the full epoch key, without regard to is_current.
   */
  private inner class SelectKeyringEntryQuery<out T : Any>(
    public val scope_kind: String,
    public val scope_id: String,
    public val epoch: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_keyring_metadata", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_keyring_metadata", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(201851914, """
    |SELECT scope_kind, scope_id, epoch, secret_alias, is_current, wrapped_key
    |FROM sync_keyring_metadata WHERE scope_kind = ? AND scope_id = ? AND epoch = ?
    """.trimMargin(), mapper, 3) {
      bindString(0, scope_kind)
      bindString(1, scope_id)
      bindLong(2, epoch)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectKeyringEntry"
  }

  /**
   * Listens on sync_snapshot_state, so upserts and stream deletes both refresh it.
   */
  private inner class SelectSnapshotStateQuery<out T : Any>(
    public val stream_kind: String,
    public val stream_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_snapshot_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_snapshot_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1583740250, """
    |SELECT stream_kind, stream_id, published_base_server_seq, applied_base_server_seq
    |FROM sync_snapshot_state WHERE stream_kind = ? AND stream_id = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, stream_kind)
      bindString(1, stream_id)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectSnapshotState"
  }

  /**
   * Binds after_seq before limit, matching the order of the two placeholders in the SQL.
   */
  private inner class SelectSecurityEventsAfterQuery<out T : Any>(
    public val after_seq: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_security_event_cache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_security_event_cache", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-802850916, """
    |SELECT seq, event_type, actor_device_id, target_device_id, created_at
    |FROM sync_security_event_cache WHERE seq > ? ORDER BY seq ASC LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, after_seq)
      bindLong(1, limit)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectSecurityEventsAfter"
  }

  /**
   * Has only the LIMIT placeholder; rows come newest first by seq.
   */
  private inner class SelectRecentSecurityEventsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_security_event_cache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_security_event_cache", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-234803173, """
    |SELECT seq, event_type, actor_device_id, target_device_id, created_at
    |FROM sync_security_event_cache ORDER BY seq DESC LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectRecentSecurityEvents"
  }

  /**
   * Sorts by device_id in SQL, so the listing order does not depend on insertion order.
   */
  private inner class SelectPeerKeyPinsQuery<out T : Any>(
    public val trust_scope_kind: String,
    public val trust_scope_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_peer_key_pin", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_peer_key_pin", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-941908876, """
    |SELECT trust_scope_kind, trust_scope_id, principal_id, device_id, ed25519_public_key
    |FROM sync_peer_key_pin
    |WHERE trust_scope_kind = ? AND trust_scope_id = ?
    |ORDER BY device_id
    """.trimMargin(), mapper, 2) {
      bindString(0, trust_scope_kind)
      bindString(1, trust_scope_id)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectPeerKeyPins"
  }

  /**
   * Adds device_id as a third bound value on top of the scope pair used by SelectPeerKeyPinsQuery.
   */
  private inner class SelectPeerKeyPinQuery<out T : Any>(
    public val trust_scope_kind: String,
    public val trust_scope_id: String,
    public val device_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_peer_key_pin", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_peer_key_pin", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-30384161, """
    |SELECT trust_scope_kind, trust_scope_id, principal_id, device_id, ed25519_public_key
    |FROM sync_peer_key_pin
    |WHERE trust_scope_kind = ? AND trust_scope_id = ? AND device_id = ?
    """.trimMargin(), mapper, 3) {
      bindString(0, trust_scope_kind)
      bindString(1, trust_scope_id)
      bindString(2, device_id)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectPeerKeyPin"
  }

  /**
   * Listens on sync_blob_transfer, so state changes, attempt bumps and uploads all re-run it for
   * the bound blob_id.
   */
  private inner class SelectBlobTransferQuery<out T : Any>(
    public val blob_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_blob_transfer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_blob_transfer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1342945807, """
    |SELECT blob_id, direction, state, stream_kind, stream_id, key_epoch, content_role,
    |       ciphertext_sha256, ciphertext_size, attempts, updated_at
    |FROM sync_blob_transfer WHERE blob_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, blob_id)
    }

    override fun toString(): String = "WorkspaceSync.sq:selectBlobTransfer"
  }
}
