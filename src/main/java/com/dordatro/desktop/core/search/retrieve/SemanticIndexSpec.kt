/*
 * Bundles the brain, model, dimensions and expected chunk count used to load a brain's index.
 */
package com.dordatro.desktop.core.search.retrieve

import com.dordatro.desktop.core.domain.ids.BrainId

data class SemanticIndexSpec(
    val brainId: BrainId,
    val modelId: String,
    val dimensions: Int,
    val expectedCount: Int,
)
