package com.dordatro.desktop.core.ai.local

/**
 * Why a particular catalog model was suggested for this machine. The
 * fit-on-load verdict ([ModelRecommender.fits]) is a second, independent check.
 */
sealed interface ModelRecommendation {
  /**
   * Every outcome carries the memory sample it was computed from, including Unsupported, where no
   * model is chosen.
   */
  val memory: SystemMemory

  /** A model was found. [steppedDown] is true when it is smaller than the best the RAM supports. */
  data class Recommended(
    val model: LocalModelEntry,
    override val memory: SystemMemory,
    val byTotalRam: LocalModelEntry?,
    val steppedDown: Boolean,
  ) : ModelRecommendation

  /** Too little total memory for even the smallest model. */
  data class Unsupported(override val memory: SystemMemory) : ModelRecommendation
}
