package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind

/** A seam for PII detection so the concrete tier-1 regex class need not be the only detector. */
interface PiiDetector {
  /**
   * Reported with version as one `id:version` entry in the stack's detectorVersion.
   */
  val id: String
  val version: String
  val kind: PiiDetectorKind

  /** Every PII span in [text], as char-range [DetectedSpan]s, unmerged. */
  fun detect(text: String): List<DetectedSpan>
}
