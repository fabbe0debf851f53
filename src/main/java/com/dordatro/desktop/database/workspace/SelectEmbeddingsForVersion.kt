/*
 * Row value with read-only fields pairing a chunk_id string with a vector held as raw bytes in a
 * ByteArray.
 */
package com.dordatro.desktop.database.workspace

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
public data class SelectEmbeddingsForVersion(
  public val chunk_id: String,
  public val vector: ByteArray,
)
