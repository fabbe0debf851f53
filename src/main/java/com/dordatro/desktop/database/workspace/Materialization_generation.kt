/*
 * Row value tracking a generation number and readiness per document version and capability.
 */
package com.dordatro.desktop.database.workspace

data class Materialization_generation(
  val document_version_id: String,
  val capability: String,
  val generation: Long,
  val ready: Boolean,
)
