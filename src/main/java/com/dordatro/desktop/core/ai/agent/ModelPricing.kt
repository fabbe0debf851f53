package com.dordatro.desktop.core.ai.agent

/**
 * Input and output prices in micros, as advertised by the catalog.
 */
data class ModelPricing(
    val inputPriceMicros: Long,
    val outputPriceMicros: Long,
)
