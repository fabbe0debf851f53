/*
 * Runs the SQL for the single-row device_identity table over an SqlDriver. Two queries read the
 * identity or the machine fingerprint, and four statements write, update or clear that row. Every
 * statement targets id 1 except clearIdentity, which deletes all rows. After each write,
 * notifyQueries emits the table name, so any live Query built here, all of which listen on
 * device_identity, is told to re-run. Timestamps pass through the adapter as longs.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * The adapter must convert Instants to and from the stored long columns both ways, since reads
 * decode and writes encode with it.
 */
public class DeviceQueries(
  driver: SqlDriver,
  private val device_identityAdapter: Device_identity.Adapter,
) : TransacterImpl(driver) {
  /**
   * The table holds at most the one row with id 1, so this yields zero or one row.
   */
  public fun <T : Any> selectIdentity(mapper: (
    id: Long,
    device_id: String,
    x25519_public_key: String,
    ed25519_public_key: String,
    key_alias_version: Long,
    global_state: String,
    created_at: Instant,
    updated_at: Instant,
  ) -> T): Query<T> = Query(-1_218_427_761, arrayOf("device_identity"), driver, "Device.sq",
      "selectIdentity", """
  |SELECT id, device_id, x25519_public_key, ed25519_public_key, key_alias_version, global_state, created_at, updated_at
  |FROM device_identity
  |WHERE id = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      device_identityAdapter.created_atAdapter.decode(cursor.getLong(6)!!),
      device_identityAdapter.updated_atAdapter.decode(cursor.getLong(7)!!)
    )
  }

  /**
   * Maps the row into SelectIdentity through the generic overload. Every column but
   * machine_fingerprint is read with !!, so a NULL in any of them throws while mapping.
   */
  public fun selectIdentity(): Query<SelectIdentity> = selectIdentity { id, device_id,
      x25519_public_key, ed25519_public_key, key_alias_version, global_state, created_at,
      updated_at ->
    SelectIdentity(
      id,
      device_id,
      x25519_public_key,
      ed25519_public_key,
      key_alias_version,
      global_state,
      created_at,
      updated_at
    )
  }

  /**
   * The fingerprint column is nullable and read without !!: an absent row yields no result, while
   * a stored NULL yields one row holding null.
   */
  public fun <T : Any> selectMachineFingerprint(mapper: (machine_fingerprint: String?) -> T):
      Query<T> = Query(1_062_940_517, arrayOf("device_identity"), driver, "Device.sq",
      "selectMachineFingerprint",
      "SELECT machine_fingerprint FROM device_identity WHERE id = 1") { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun selectMachineFingerprint(): Query<SelectMachineFingerprint> =
      selectMachineFingerprint { machine_fingerprint ->
    SelectMachineFingerprint(
      machine_fingerprint
    )
  }

  /**
   * Writes row id 1. On conflict the keys, alias version and updated_at are replaced, while
   * created_at, global_state and machine_fingerprint keep their stored values.
   */
  public fun upsertIdentity(
    device_id: String,
    x25519_public_key: String,
    ed25519_public_key: String,
    key_alias_version: Long,
    created_at: Instant,
    updated_at: Instant,
  ): QueryResult<Long> {
    // Always inserts id 1, so this call never adds a second row. A new row gets no global_state or
    // machine_fingerprint from it.
    val result = driver.execute(-427_190_331, """
        |INSERT INTO device_identity(id, device_id, x25519_public_key, ed25519_public_key, key_alias_version, created_at, updated_at)
        |VALUES (1, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET
        |    device_id = excluded.device_id,
        |    x25519_public_key = excluded.x25519_public_key,
        |    ed25519_public_key = excluded.ed25519_public_key,
        |    key_alias_version = excluded.key_alias_version,
        |    updated_at = excluded.updated_at
        """.trimMargin(), 6) {
          var parameterIndex = 0
          // Values bind in placeholder order from index 0, so reordering the columns in the SQL
          // means reordering these calls.
          bindString(parameterIndex++, device_id)
          bindString(parameterIndex++, x25519_public_key)
          bindString(parameterIndex++, ed25519_public_key)
          bindLong(parameterIndex++, key_alias_version)
          bindLong(parameterIndex++, device_identityAdapter.created_atAdapter.encode(created_at))
          bindLong(parameterIndex++, device_identityAdapter.updated_atAdapter.encode(updated_at))
        }
    // Reuses the statement's identifier and names device_identity, so listeners of selectIdentity
    // and selectMachineFingerprint are refreshed.
    notifyQueries(-427_190_331) { emit ->
      emit("device_identity")
    }
    return result
  }

  public fun setGlobalState(global_state: String, updated_at: Instant): QueryResult<Long> {
    // Changes nothing when the identity row has not been written yet; the driver's returned row
    // count is then 0.
    val result = driver.execute(1_377_526_018, """
        |UPDATE device_identity
        |SET global_state = ?, updated_at = ?
        |WHERE id = 1
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, global_state)
          bindLong(parameterIndex++, device_identityAdapter.updated_atAdapter.encode(updated_at))
        }
    notifyQueries(1_377_526_018) { emit ->
      emit("device_identity")
    }
    return result
  }

  public fun setMachineFingerprint(machine_fingerprint: String?): QueryResult<Long> {
    // Unlike setGlobalState, this leaves updated_at as it was; a null argument stores NULL.
    val result = driver.execute(-1_905_227_614,
        "UPDATE device_identity SET machine_fingerprint = ? WHERE id = 1", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, machine_fingerprint)
        }
    notifyQueries(-1_905_227_614) { emit ->
      emit("device_identity")
    }
    return result
  }

  public fun clearIdentity(): QueryResult<Long> {
    // Has no WHERE clause, so every row goes, and selectIdentity stays empty until upsertIdentity
    // runs again.
    val result = driver.execute(604_380_117, "DELETE FROM device_identity", 0)
    notifyQueries(604_380_117) { emit ->
      emit("device_identity")
    }
    return result
  }
}
