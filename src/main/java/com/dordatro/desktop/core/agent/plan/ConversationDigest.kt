/*
 * Bundles digest text, turns, choice handles and outline; sourceHandles is rebuilt on each read,
 * deduplicated.
 */
package com.dordatro.desktop.core.agent.plan

class ConversationDigest(
    val text: String,
    val turns: List<DigestTurnRef>,
    val choiceHandles: List<String>,
    val outline: AnswerOutline,
    val chars: Int,
    val omissions: Int,
) {
    /** Source handles of all turns, plus the choice handles. */
    val sourceHandles: Set<String> get() = (turns.flatMap { it.sources } + choiceHandles).toSet()

    /**
     * First turn with a matching handle wins; null when none matches.
     */
    fun turn(handle: String): DigestTurnRef? = turns.firstOrNull { it.handle == handle }
}
