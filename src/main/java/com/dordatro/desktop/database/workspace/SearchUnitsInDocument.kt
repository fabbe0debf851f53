/*
 * It has the same six fields as SearchUnitsInBrain, and copy() can change any single one of them.
 */
package com.dordatro.desktop.database.workspace

data class SearchUnitsInDocument(
  val unit_id: String?,
  val document_id: String,
  val document_version_id: String,
  val sequence: Long,
  val unit_type: String,
  val page_number: Long?,
)
