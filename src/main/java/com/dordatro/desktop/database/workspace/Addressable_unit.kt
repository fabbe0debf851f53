/*
 * Immutable record for one unit of a document version's text, with its place, type and content
 * metadata.
 */
package com.dordatro.desktop.database.workspace

/**
 * Equality compares all seventeen fields, internal_id included.
 */
data class Addressable_unit(
  val internal_id: Long,
  val id: String,
  val brain_id: String,
  val document_id: String,
  val document_version_id: String,
  val unit_type: String,
  val unit_subclass: String?,
  val sequence: Long,
  val parent_unit_id: String?,
  val page_number: Long?,
  val level: Long?,
  val block_index: Long?,
  val text: String,
  val extraction_method: String,
  val has_images: Boolean,
  val char_count: Long,
  val content_hash: String,
)
