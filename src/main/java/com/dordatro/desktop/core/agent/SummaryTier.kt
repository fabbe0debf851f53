package com.dordatro.desktop.core.agent

/**
 * The summary capability ladder's tiers:
 *   - FULL_READ: the estimated raw tokens are at or below the full-read
 *     threshold, so the source can be read in full;
 *   - PREVIEW_ASSISTED: above the threshold, the run inspects previews plus
 *     a bounded number of targeted raw reads and finishes PARTIAL.
 */
enum class SummaryTier { FULL_READ, PREVIEW_ASSISTED }
