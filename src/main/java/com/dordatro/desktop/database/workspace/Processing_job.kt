/*
 * Row value for a job run against a document version, with status, attempts, processor version, an
 * optional failure code, and creation, start and completion times.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

data class Processing_job(
  val id: String,
  val document_version_id: String,
  val job_type: String,
  val status: String,
  val attempts: Long,
  val processor_version: Long,
  val failure_code: String?,
  val created_at: Instant,
  val started_at: Instant?,
  val completed_at: Instant?,
) {
  /**
   * Converts each Instant column to and from its stored Long.
   */
  class Adapter(
    val created_atAdapter: ColumnAdapter<Instant, Long>,
    val started_atAdapter: ColumnAdapter<Instant, Long>,
    val completed_atAdapter: ColumnAdapter<Instant, Long>,
  )
}
