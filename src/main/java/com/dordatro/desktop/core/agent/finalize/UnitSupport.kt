package com.dordatro.desktop.core.agent.finalize

/**
 * The labels, product entries and run entries that support an answer unit.
 */
data class UnitSupport(
    val labels: List<String>,
    val product: List<String>,
    val run: List<String>,
) {

    /**
     * Only true when all three lists are empty; any single entry counts.
     */
    val isEmpty: Boolean
        get() = labels.isEmpty() && product.isEmpty() && run.isEmpty()

    companion object {
        val NONE = UnitSupport(emptyList(), emptyList(), emptyList())
    }
}
