package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.chat.HiddenDetail
import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind

/**
 * One outbound request's recognition scope.
 *
 * [aliasKey] keys the brain‑scoped alias. [detections] carries earlier
 * model work, when there is any.
 */
class EgressSession(
    /** The alias namespace, derived from the brain set (see [keyFor]). */
    val aliasKey: String,
    /** Identifiers the engine minted earlier, so the finder never re-detects
     * them as if the user had typed them. */
    private val engineIdentifiers: Regex? = null,
    /** Cached detection spans; see [DetectionCache]. */
    val detections: DetectionCache? = null,
    /** The egress key, `null` when none is set. Feeds [placeholder]; alias
     * *resolution* stays [surfaceByAlias]. */
    private val secret: ByteArray? = null,
) {
    /**
     * Document evidence assembled for the turn; null when nothing is attached.
     */
    @Volatile
    var attachedEvidence: String? = null

    /**
     * The session's seed text; null when there is none.
     */
    @Volatile
    var attachedSeed: String? = null

    /**
     * Application text pairs rendered for the turn.
     */
    @Volatile
    var attachedAppTexts: Set<Pair<String, String>> = emptySet()

    private val lock = Any()

    /** alias → the first surface seen for it. */
    private val surfaceByAlias = LinkedHashMap<String, String>()

    /** alias → the category of its first surface. The category is read per
     * alias, not per surface. */
    private val categoryByAlias = HashMap<String, PiiCategory>()

    private val categories = LinkedHashSet<PiiCategory>()
    /**
     * Counts every placeholder call, so a surface replaced three times adds three.
     */
    private var replacements = 0

    /** Normalized surfaces the reply may traverse. */
    private val spreadable = HashSet<String>()

    /** Remembered names by normalized name, in discovery order. */
    private val names = LinkedHashMap<String, String>()

    /**
     * When true, aliases come from the keyed, collision-checked path in placeholder.
     */
    val keyed: Boolean get() = secret != null

    /**
     * Drops spans the model found on identifiers the engine itself minted in
     * [text], so re-scanning does not tear apart a label it already owns.
     */
    fun dropEngineIdentifiers(text: String, spans: List<DetectedSpan>): List<DetectedSpan> {
        val pattern = engineIdentifiers ?: return spans
        if (spans.none { it.detector == PiiDetectorKind.MODEL }) return spans
        // IntRange.last is inclusive, so a match at 10..17 covers spans with start >= 10 and end
        // <= 18.
        val minted = pattern.findAll(text).map { it.range }.toList()
        if (minted.isEmpty()) return spans
        // Only model spans are dropped, and only when they fall wholly inside one minted match.
        return spans.filterNot { span ->
            span.detector == PiiDetectorKind.MODEL &&
                minted.any { span.start >= it.first && span.end <= it.last + 1 }
        }
    }

    /** True when the whole of [text] is an identifier the engine minted. */
    fun isEngineIdentifier(text: String): Boolean =
        engineIdentifiers?.matchEntire(text) != null

    /**
     * The stable alias for [surface], remembering the surface so the reply
     * can be resolved back and the hidden details can be shown.
     *
     * Without a key this is the plain alias; with one it is the keyed,
     * collision-checked alias. [spreads] records the surface on the
     * spreadable set.
     */
    fun placeholder(category: PiiCategory, surface: String, spreads: Boolean = false): String =
        synchronized(lock) {
            // Stored normalized so that spreads() matches any surface with the same normalized
            // form.
            if (spreads) spreadable += PiiAliases.normalizeSurface(surface)
            val alias = if (secret == null) PiiAliases.alias(aliasKey, category, surface)
                        else keyed(category, surface)
            // First writer wins: a later surface mapping to the same alias never replaces the
            // stored surface or category.
            surfaceByAlias.putIfAbsent(alias, surface)
            categoryByAlias.putIfAbsent(alias, category)
            categories += category
            // Both maps are always filled together under the lock, which keeps the getValue in
            // hiddenDetails from throwing.
            replacements++
            alias
        }

    /**
     * A keyed alias for [surface]. When the alias is already held by a
     * different surface, retries with the next attempt until it is free or
     * held by the same normalized surface.
     */
    private fun keyed(category: PiiCategory, surface: String): String {
        // Only reached when secret is non-null, so this never throws.
        val key = checkNotNull(secret)
        val normalized = PiiAliases.normalizeSurface(surface)
        var attempt = 0
        while (true) {
            val alias = PiiAliases.keyedAlias(key, aliasKey, category, surface, attempt)
            // A free alias is taken, and an alias held by the same normalized surface is reused;
            // any other holder moves on to the next attempt.
            val holder = surfaceByAlias[alias] ?: return alias
            if (PiiAliases.normalizeSurface(holder) == normalized) return alias
            attempt++
        }
    }

    /** The surface behind [alias], for the reply's UI-only resolution. */
    fun surfaceOf(alias: String): String? =
        synchronized(lock) { surfaceByAlias[alias] }

    /** True when the reply may traverse this surface. */
    fun spreads(surface: String): Boolean =
        synchronized(lock) { PiiAliases.normalizeSurface(surface) in spreadable }

    /**
     * Remembers a finder‑detected name for brain‑scoped resolution.
     * Already-minted placeholders are skipped: the finder's labels are not names.
     */
    fun rememberName(name: String) {
        val trimmed = name.trim()
        // Blank names and any text containing a placeholder are skipped.
        if (trimmed.isEmpty() || PiiAliases.PLACEHOLDER.containsMatchIn(trimmed)) return
        // The first spelling seen for a normalized name is the one kept.
        synchronized(lock) { names.putIfAbsent(PiiAliases.normalizeSurface(trimmed), trimmed) }
    }

    /** Names remembered this session, in discovery order. */
    fun rememberedNames(): List<String> = synchronized(lock) { names.values.toList() }

    /**
     * Every protected surface seen this send, with its category.
     */
    fun knownSurfaces(): List<Pair<String, PiiCategory>> = synchronized(lock) {
        surfaceByAlias.mapNotNull { (alias, surface) -> categoryByAlias[alias]?.let { surface to it } }
    }

    val replacementCount: Int get() = synchronized(lock) { replacements }
    val categoriesApplied: List<PiiCategory> get() = synchronized(lock) { categories.toList() }

    /**
     * What was hidden this send, for the user to read: every distinct
     * protected surface beneath its alias, in discovery order, capped at [limit].
     * The `total` is how many distinct aliases there are.
     */
    fun hiddenDetails(limit: Int = 200): HiddenDetails =
        synchronized(lock) {
            // LinkedHashMap iteration keeps discovery order, and take(limit) stops after limit
            // entries.
            val shown = surfaceByAlias.entries.asSequence().take(limit).map { (alias, surface) ->
                HiddenDetail(
                    category = categoryByAlias.getValue(alias),
                    text = surface,
                    placeholder = alias,
                )
            }.toList()
            // The total counts every alias, so 250 aliases with a limit of 200 give 200 entries
            // and a total of 250.
            HiddenDetails(
                total = surfaceByAlias.size, items = shown,
            )
        }

    /**
     * keyFor takes the minimum, so the same brain set yields the same key in any order; an empty
     * collection throws.
     */
    companion object {
        /** Separator between attached parts. */
        const val ATTACHED_SEPARATOR = "\n\n"

        /** The brain component of the alias key: the smallest brain id. */
        fun keyFor(brainIds: Collection<BrainId>): String =
            brainIds.minBy { it.value }.value
    }
}
