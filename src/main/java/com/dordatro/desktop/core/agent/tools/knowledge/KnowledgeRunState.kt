package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * Per-run bookkeeping the knowledge tools share: the run's [handles] and
 * [evidence] admission, a [paragraphCounts] cache so the same document
 * version is not counted twice, the spans delivered per unit, the short
 * cursor names, and [followable] — the follow records of the documents
 * this run followed.
 */
class KnowledgeRunState(
    val handles: RunHandles,
    val evidence: EvidenceAdmission,
    /** The ruling limits, or null. */
    val authority: KnowledgeAuthority? = null,
    /** The run's read sizing, resolved per read; null when none applies. */
    val readSizing: () -> ReadSizing? = { null },
) {
    // Counting runs outside this lock, so concurrent misses may each count, and the first stored
    // value is kept.
    private val paragraphCounts = HashMap<DocumentVersionId, Int>()

    /** Every span delivered this run, per unit. */
    private val deliveredRanges = HashMap<String, MutableList<IntRange>>()

    /**
     * The signed cursors this run has named `cN`: a name's number is the
     * cursor's position in this list plus one, so the short form the model
     * re-uses resolves back to the genuine signed string here.
     */
    private val cursorNames = ArrayList<String>()

    /** Document version → the opened listing's follow record. */
    private val followable = HashMap<DocumentVersionId, FollowableDocument>()

    /**
     * The follow record behind a followed document — [load]s it on first
     * follow and admits nothing more once [MAX_FOLLOWED_DOCUMENTS] documents
     * are followed.
     */
    suspend fun followable(version: DocumentVersionId, load: suspend () -> FollowableDocument?): FollowableDocument? {
        synchronized(followable) {
            followable[version]?.let { return it }
            // A version that is already followed is still returned at the cap. Only new versions
            // are refused, and they are refused before anything is loaded.
            if (followable.size >= MAX_FOLLOWED_DOCUMENTS) return null
        }
        // The load runs outside the lock because a suspend call cannot run inside synchronized.
        // Two callers following the same new version may therefore both load it.
        val loaded = load() ?: return null
        return synchronized(followable) {
            // This re-check is needed because another caller may have stored this version, or
            // reached the cap, while the load ran. The first stored record wins, and a late loser
            // gets null.
            if (version !in followable && followable.size < MAX_FOLLOWED_DOCUMENTS) {
                followable[version] = loaded
            }
            followable[version]
        }
    }

    /**
     * The short name for [signed] — the first signed cursor gets `c1`, the
     * next `c2`, by first-seen order and stable for the run. Null once
     * [MAX_CURSOR_NAMES] distinct cursors are named.
     */
    fun cursorName(signed: String): String? = synchronized(cursorNames) {
        val existing = cursorNames.indexOf(signed)
        when {
            existing >= 0 -> "$CURSOR_NAME_PREFIX${existing + 1}"
            cursorNames.size >= MAX_CURSOR_NAMES -> null
            else -> {
                // After the append the size equals the new position plus one, so the first cursor
                // becomes `c1`.
                cursorNames += signed
                "$CURSOR_NAME_PREFIX${cursorNames.size}"
            }
        }
    }

    /** The signed cursor a model-held short name stands for, or null. */
    fun signedCursor(name: String): String? = synchronized(cursorNames) {
        // The name maps to its list position minus one, so `c3` reads index 2. `c0`, a number past
        // the list, or a non-number all give null.
        name.removePrefix(CURSOR_NAME_PREFIX).toIntOrNull()?.let { cursorNames.getOrNull(it - 1) }
    }

    /** The paragraph count of [version], counted once and then cached for the run. */
    suspend fun paragraphs(version: DocumentVersionId, count: suspend () -> Int): Int =
        synchronized(paragraphCounts) { paragraphCounts[version] }
            ?: count().let { counted -> synchronized(paragraphCounts) { paragraphCounts.getOrPut(version) { counted } } }

    /**
     * Records the [sent] spans as delivered and returns every span delivered
     * so far for the units that appear in [sent].
     */
    fun delivered(sent: List<Pair<String, IntRange>>): List<Pair<String, IntRange>> =
        synchronized(deliveredRanges) {
            // Spans are recorded before being read back, so the result includes this call's spans.
            // A repeated range is stored again, not merged.
            sent.forEach { (unitId, range) -> deliveredRanges.getOrPut(unitId) { mutableListOf() }.add(range) }
            val unitIds = sent.map { it.first }.distinct()
            unitIds.flatMap { unitId ->
                deliveredRanges.getValue(unitId).map { unitId to it }
            }
        }

    companion object {
        /** How many documents one run may follow. */
        const val MAX_FOLLOWED_DOCUMENTS = 2

        /** The paragraph cap for a followed document. */
        const val MAX_FOLLOWED_PARAGRAPHS = 20_000

        /** How many distinct cursors one run names. */
        const val MAX_CURSOR_NAMES = 256

        /** The name prefix; `c3` is the third distinct cursor this run named. */
        const val CURSOR_NAME_PREFIX = "c"

        /** A cursor name as the model writes one. */
        val CURSOR_NAME = Regex("$CURSOR_NAME_PREFIX\\d{1,4}")
    }
}
