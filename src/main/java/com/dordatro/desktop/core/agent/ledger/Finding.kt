/*
 * Holds a saved conclusion with the labels and units it cites. bytes sums the UTF-8 sizes of every
 * field except id, and compactLine renders "topic: conclusion [S1,S2]" on one line.
 */
package com.dordatro.desktop.core.agent.ledger

/** One saved conclusion with the evidence labels and units it uses. */
data class Finding(
    val id: String,
    val topic: String,
    val conclusion: String,
    val labels: List<String>,
    val units: List<String>,
) {
    val bytes: Int
        get() = topic.utf8() + conclusion.utf8() +
            labels.sumOf { it.utf8() } + units.sumOf { it.utf8() }

    fun compactLine(): String = buildString {
        append(topic).append(": ")
            .append(conclusion.replace('\n', ' '))
        if (labels.isNotEmpty()) append(" [").append(labels.joinToString(",")).append(']')
    }
}
