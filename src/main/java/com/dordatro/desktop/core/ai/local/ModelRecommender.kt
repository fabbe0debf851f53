package com.dordatro.desktop.core.ai.local

import com.dordatro.desktop.core.settings.LocalLlmConfig

/**
 * Maps physical RAM to a default catalog model. This is the *suggestion* flow; the *fit* check
 * ([fits]) is separate.
 *
 * Two axes, deliberately:
 * - [SystemMemory.totalMb] gates which models are *permitted*, by the per-model [LocalModelEntry.minTotalRamMb].
 * - [SystemMemory.availableMb] gates how far we *step down* under current pressure.
 *
 * Availability never changes which models are allowed — it only chooses among the allowed
 * ones — so a model is eligible or it is not, consistently.
 */
object ModelRecommender {

  fun recommend(
    memory: SystemMemory,
    catalog: LocalModelCatalog,
    config: LocalLlmConfig,
  ): ModelRecommendation {
    val ordered = catalog.ordered

    // Eligibility uses total RAM only; when no entry is permitted, Unsupported is returned without
    // looking at available memory.
    val byTotalRam = ordered.lastOrNull { it.minTotalRamMb <= memory.totalMb }
      ?: return ModelRecommendation.Unsupported(memory)

    return steppedDown(ordered, ordered.indexOf(byTotalRam), memory, config.headroomMb)
  }

  /**
   * Fit-on-load verdict for any model, suggested or user-chosen: it must be permitted by total
   * RAM and, when available memory is known, its estimated peak plus headroom must fit in it.
   */
  fun fits(model: LocalModelEntry, memory: SystemMemory, config: LocalLlmConfig): Boolean {
    if (model.minTotalRamMb > memory.totalMb) return false
    // Unknown availability cannot reject a model; only the total-RAM gate applies.
    val available = memory.availableMb ?: return true
    return available >= model.estimatedPeakRamMb + config.headroomMb
  }

  /**
   * Steps down from [candidateIndex] to the largest model whose estimated peak plus headroom fits
   * in available memory, falling back to the smallest model.
   *
   * When [SystemMemory.availableMb] is null, the largest eligible model is taken and no stepping
   * happens.
   */
  private fun steppedDown(
    ordered: List<LocalModelEntry>,
    candidateIndex: Int,
    memory: SystemMemory,
    headroomMb: Long,
  ): ModelRecommendation {
    val available = memory.availableMb
    var index = candidateIndex
    // Entry 0 is never tested, so it is returned even when it doesn't fit, and fits() may still
    // reject it. Example: with 6000 available and 1000 headroom, a 9000 peak is skipped and a 4500
    // peak is kept.
    while (index > 0 && available != null && available < ordered[index].estimatedPeakRamMb + headroomMb) {
      index -= 1
    }
    return ModelRecommendation.Recommended(
      model = ordered[index],
      memory = memory,
      byTotalRam = ordered[candidateIndex],
      steppedDown = index < candidateIndex,
    )
  }
}
