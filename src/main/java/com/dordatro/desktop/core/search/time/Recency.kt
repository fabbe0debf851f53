package com.dordatro.desktop.core.search.time

/**
 * Whether the query asked for an aggregate or for the most recent instance of something.
 *
 * It takes no part in range resolution, which is why [TemporalResolver] only copies the value through.
 */
enum class Recency {
    /**
     * Both values resolve to the same range; only readers of ResolvedTime.recency tell them apart.
     */
    ANY,
    LATEST,
}
