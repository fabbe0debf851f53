/*
 * Holds one extraction_report row as selectReportForVersion maps it; only page_count may be null.
 */
package com.dordatro.desktop.database.workspace

public data class Extraction_report(
  public val document_version_id: String,
  public val page_count: Long?,
  public val pages_with_text: Long,
  public val pages_empty: Long,
  public val pages_failed: Long,
  public val pages_images_without_text: Long,
  public val unit_count: Long,
  public val warnings: String,
)
