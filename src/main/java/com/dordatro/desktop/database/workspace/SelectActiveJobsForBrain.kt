/*
 * Holds three non-null strings (job_type, status and document_id) that are compared by value.
 */
package com.dordatro.desktop.database.workspace

data class SelectActiveJobsForBrain(
  val job_type: String,
  val status: String,
  val document_id: String,
)
