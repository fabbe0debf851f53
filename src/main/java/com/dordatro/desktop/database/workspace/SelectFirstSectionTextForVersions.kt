/*
 * Immutable row pairing a document_version_id string with a text string that is never null.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public data class SelectFirstSectionTextForVersions(
  public val document_version_id: String,
  public val text: String,
)
