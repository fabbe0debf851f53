/*
 * Row value for a categorized offset range in a document version's unit, with detector details and
 * confidence.
 */
package com.dordatro.desktop.database.workspace

data class Pii_span(
  val id: String,
  val document_version_id: String,
  val unit_id: String,
  val start_offset: Long,
  val end_offset: Long,
  val category: String,
  val detector: String,
  val detector_id: String,
  val detector_version: String,
  val confidence: Double,
)
