package com.dordatro.desktop.core.domain.chat

/**
 * ¥ is listed under both JPY and CNY, so that symbol alone cannot fix one code.
 */
object Currencies {
    /** Display symbols / ISO codes we recognize, grouped by canonical ISO code. */
    val KNOWN: Map<String, List<String>> = mapOf(
        "USD" to listOf("$", "US\$", "USD"),
        "EUR" to listOf("€", "EUR"),
        "GBP" to listOf("£", "GBP"),
        "INR" to listOf("₹", "INR", "Rs"),
        "JPY" to listOf("¥", "JPY"),
        "CNY" to listOf("¥", "CNY", "RMB"),
        "CHF" to listOf("CHF"),
        "CAD" to listOf("CA\$", "CAD"),
        "AUD" to listOf("A\$", "AUD"),
    )
}
