/*
 * Renders a bounded JSON digest of the newest prior chat turns, the scope summary, any pending
 * choices and the current message, then shrinks it until it fits. build keeps one trim level per
 * turn and re-renders from scratch on each pass. render reads those levels to pick excerpt sizes
 * or skip turns, and reports the character count, the turn refs and the omission count. Excerpt
 * caps are right-shifted by the level, so a HARDER turn gets half the caps of a NORMAL one.
 * DigestBuild carries either the fitting digest or TooLarge.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.TextExcerpt
import com.dordatro.desktop.core.ai.agent.ConservativeTokenEstimator
import com.dordatro.desktop.core.ai.agent.TokenizerBound
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.settings.PlannerDigestConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Builds a [ConversationDigest] of the recent conversation, bounded by the caps in
 * [PlannerDigestConfig].
 *
 * **Trim order** (applied when the rendered digest would overrun its caps, re-rendering
 * from scratch at every level): the oldest kept turn is excerpted harder, then dropped,
 * before the next newer turn is touched. The latest turn is never dropped and keeps its
 * answer outline.
 */
class ConversationDigestBuilder(
    private val config: PlannerDigestConfig,
) {

    /**
     * @param tokenRoom the token room left for the digest; the digest is shrunk until its
     * conservative token estimate fits. `null` skips the token check.
     * @param tokenizer the loaded model's tokenizer; `null` skips the token check.
     */
    fun build(
        input: DigestInput,
        tokenRoom: Long? = null,
        tokenizer: TokenizerBound? = null,
    ): DigestBuild {
        // Eligible turns: the last N, newest first. Handles are t1..tN by that order.
        val turns = input.priorTurns.takeLast(config.turns).asReversed()
            .mapIndexed { index, turn -> "t${index + 1}" to turn }
        // A fresh IntArray is all zeros, so every turn starts at NORMAL; index 0 is the newest
        // turn.
        val levels = IntArray(turns.size) // per turn: NORMAL, HARDER or DROPPED

        // Trim oldest-first: the oldest kept turn is excerpted harder, then dropped,
        // before the next newer one is trimmed.
        var trimTarget = turns.lastIndex
        // With three turns, index 2 goes to HARDER and then DROPPED, index 1 does the same, and
        // index 0 goes to HARDER. After those five trim steps, the next overrun returns TooLarge.
        while (true) {
            val rendered = render(input, turns, levels)
            // The token check measures the whole wrapped text, including the current message. The
            // char cap checks rendered.chars, which counts only the history object, so the current
            // message never counts against digestChars.
            val fitsTokens = tokenRoom == null || tokenizer == null ||
                ConservativeTokenEstimator.tokensForBytes(
                    ConservativeTokenEstimator.classify(rendered.text),
                    tokenizer,
                ) <= tokenRoom
            if (rendered.chars <= config.digestChars && fitsTokens) {
                return DigestBuild.Built(rendered)
            }
            // trimTarget is negative only when there are no eligible turns, because the drop
            // branch never moves it below index 0.
            if (trimTarget < 0) return DigestBuild.TooLarge // even bare metadata overruns
            // This when never sees DROPPED. After a drop, the target moves to the next newer turn,
            // which is still NORMAL.
            when (levels[trimTarget]) {
                NORMAL -> levels[trimTarget] = HARDER
                HARDER -> {
                    // Index 0 is the latest turn, so it stops at HARDER and is never dropped.
                    if (trimTarget <= 0) return DigestBuild.TooLarge
                    levels[trimTarget--] = DROPPED
                }
            }
        }
    }

    private fun render(
        input: DigestInput,
        turns: List<Pair<String, PriorTurn>>,
        levels: IntArray,
    ): ConversationDigest {
        var omissions = 0
        var outline = AnswerOutline.EMPTY
        val refs = mutableListOf<DigestTurnRef>()

        // A dropped turn yields neither a JSON object nor a ref, so refs lists only the turns
        // present in the output.
        val turnJson = turns.mapIndexedNotNull { index, (handle, turn) ->
            if (levels[index] == DROPPED) return@mapIndexedNotNull null
            val isLatest = index == 0
            val completed = turn.status == ChatTurnStatus.COMPLETED
            val sources = turn.citations
                .mapNotNull { input.handles.handleOf(it.source.documentVersionId) }
                .distinct()
            refs += DigestTurnRef(
                handle = handle,
                turnId = turn.turnId,
                completed = completed,
                sources = sources,
            )
            buildJsonObject {
                put("handle", handle)
                put("status", turn.status.name)
                turn.user?.content?.let { user ->
                    val booked = olderExcerpt(user, levels[index])
                    if (!booked.isWhole) omissions++
                    put("user", booked.text)
                }
                // Only a COMPLETED turn's answer is digested.
                turn.assistant?.content?.takeIf { completed }?.let { answer ->
                    val booked = if (isLatest) latestExcerpt(answer, levels[index])
                        else olderExcerpt(answer, levels[index])
                    if (!booked.isWhole) omissions++
                    put("assistant", booked.text)
                    if (isLatest) {
                        // This is the only assignment to outline, so it stays EMPTY unless the
                        // latest turn is completed and has an answer.
                        outline = AnswerOutlineBuilder.build(handle, answer, config.outlineChars)
                        if (outline.truncated) omissions++
                        if (outline.entries.isNotEmpty() || outline.truncated) {
                            put("outline", JsonArray(outline.render().map(::JsonPrimitive)))
                        }
                    }
                }
                if (turn.citations.isNotEmpty()) {
                    put("citations", citations(input, turn))
                }
            }
        }
        // Each dropped turn adds one omission, on top of the truncated excerpts and a truncated
        // outline counted above.
        val dropped = levels.count { it == DROPPED }
        omissions += dropped

        val history = buildJsonObject {
            put("scope", scope(input.scope))
            if (input.choices.isNotEmpty()) {
                putJsonArray("pendingChoices") {
                    input.choices.forEach { choice ->
                        add(buildJsonObject {
                            put("handle", choice.handle)
                            put("title", choice.title)
                        })
                    }
                }
            }
            put("turns", JsonArray(turnJson))
            if (dropped > 0) put("omittedOlderTurns", dropped)
        }
        // Adding a pair to the map appends currentMessage after the history keys. It is kept out
        // of history, so the char count never includes it.
        val digestJson = JsonObject(
            history + ("currentMessage" to JsonPrimitive(input.message)),
        )
        return ConversationDigest(
            text = "<digest>\n$digestJson\n</digest>",
            turns = refs,
            choiceHandles = input.choices.map { it.handle },
            outline = outline,
            chars = TextExcerpt.codePoints(history.toString()),
            omissions = omissions,
        )
    }

    private fun citations(input: DigestInput, turn: PriorTurn): JsonArray = buildJsonArray {
        // One entry per distinct source label.
        turn.citations.distinctBy { it.sourceLabel }.forEach { citation ->
            val version = citation.source.documentVersionId
            add(buildJsonObject {
                put("label", citation.sourceLabel)
                val handle = input.handles.handleOf(version)
                // A citation whose version has no handle is marked inScope false instead of
                // getting a handle.
                if (handle != null) put("handle", handle) else put("inScope", false)
                put("title", citation.source.documentDisplayName)
                input.languages[version]?.let { put("language", it) }
            })
        }
    }

    private fun scope(scope: DigestScopeSummary): JsonObject = buildJsonObject {
        put("brains", JsonArray(scope.brains.map(::JsonPrimitive)))
        put("documents", scope.documents)
        if (scope.languages.isNotEmpty()) {
            put(
                "documentLanguages",
                buildJsonObject {
                    // toSortedMap orders languages by key, so the JSON does not depend on the
                    // map's iteration order.
                    scope.languages.toSortedMap().forEach { (lang, count) -> put(lang, count) }
                },
            )
        }
    }

    private fun latestExcerpt(text: String, level: Int): TextExcerpt.Excerpt {
        // Shifting by the level keeps latestAnswerChars at NORMAL and halves it at HARDER. The
        // head gets 3/5 by integer division and the tail the remainder: 1001 gives a head of 600
        // and a tail of 401.
        val threshold = config.latestAnswerChars shr level
        val head = threshold * HEAD_PARTS / (HEAD_PARTS + TAIL_PARTS)
        return TextExcerpt.excerpt(text, threshold, head, threshold - head)
    }

    /**
     * Threshold, head and tail are each halved at HARDER, so for example 1200 becomes 600. DROPPED
     * turns never reach this method.
     */
    private fun olderExcerpt(text: String, level: Int): TextExcerpt.Excerpt = TextExcerpt.excerpt(
        text,
        config.excerptThreshold shr level,
        config.headChars shr level,
        config.tailChars shr level,
    )

    private companion object {
        // The level values double as shift amounts in the excerpt helpers, so NORMAL must stay 0
        // and HARDER 1.
        const val NORMAL = 0
        const val HARDER = 1
        const val DROPPED = 2
        const val HEAD_PARTS = 3
        const val TAIL_PARTS = 2
    }
}
