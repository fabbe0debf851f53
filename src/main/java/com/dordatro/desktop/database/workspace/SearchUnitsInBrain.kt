/*
 * Carries one unit row in which only unit_id and page_number may be null.
 */
package com.dordatro.desktop.database.workspace

data class SearchUnitsInBrain(
  val unit_id: String?,
  val document_id: String,
  val document_version_id: String,
  val sequence: Long,
  val unit_type: String,
  val page_number: Long?,
)
