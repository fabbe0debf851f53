package com.dordatro.desktop.core.ai.dordatro

/**
 * The unit usage is accounted in: a weighted-token budget ([WEIGHTED_TOKEN]) or a
 * dollar amount in micro-USD ([MICRO_USD]).
 */
enum class UsageUnit {
    /**
     * Weighted tokens are a budget count; they are not a dollar figure.
     */
    WEIGHTED_TOKEN,
    /**
     * Millionths of a dollar: 1,500,000 means 1.50 USD.
     */
    MICRO_USD,
}
