package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.update.AppVersion
import kotlinx.serialization.json.Json

/**
 * The bundled help corpus, held in memory. A corrupt or truncated resource
 * yields an unavailable lookup rather than a crash.
 */
class HelpCorpus private constructor(
    private val topicsByLocale: Map<String, List<HelpTopic>>,
    private val baseLocale: String,
    private val loadError: String?,
) {
    /**
     * Answer [query], preferring [locale] and falling back to the base locale only
     * while disclosing that fact.
     */
    fun search(query: String, locale: String, appVersion: AppVersion, limit: Int = DEFAULT_LIMIT): HelpLookup {
        // A load error makes every search report Unavailable with that reason.
        loadError?.let { return HelpLookup.Unavailable(it) }
        val requested = locale.lowercase()
        // Fallback is true only when the requested locale has no compatible topics and is not the
        // base. For example, "fr" with only incompatible French topics is served from the base
        // locale.
        val (topics, fallback) = compatibleTopics(requested, appVersion)
        if (topics.isEmpty()) return HelpLookup.Unavailable(NO_COMPATIBLE_TOPICS)
        // The served locale is the catalog the passages came from.
        val servedLocale = if (fallback) baseLocale else locale.lowercase()
        val results = HelpIndex(topics).search(query, limit)
        return HelpLookup.Found(results, servedLocale, fallback)
    }

    private fun compatibleTopics(locale: String, appVersion: AppVersion): Pair<List<HelpTopic>, Boolean> {
        // Map keys are stored lowercased, so the lookup key must be lowercased too.
        val localized = topicsByLocale[locale].orEmpty().filter { it.compatibleWith(appVersion) }
        if (localized.isNotEmpty()) return localized to false
        val base = topicsByLocale[baseLocale].orEmpty().filter { it.compatibleWith(appVersion) }
        return base to (locale != baseLocale)
    }

    /** Fetch one topic by id; returns null if missing or not compatible with the running version. */
    fun topic(topicId: String, locale: String, appVersion: AppVersion): HelpTopic? {
        val requested = locale.lowercase()
        // Localized topics come first, so they win over base topics with the same id. Unlike
        // search, this falls back silently.
        val pool = topicsByLocale[requested].orEmpty() + topicsByLocale[baseLocale].orEmpty()
        return pool.firstOrNull { it.topicId == topicId && it.compatibleWith(appVersion) }
    }

    fun getTopicCount(): Int = topicsByLocale.values.sumOf { it.size }

    companion object {
        const val DEFAULT_LIMIT = 5
        const val NO_COMPATIBLE_TOPICS = "AGENT_HELP_UNAVAILABLE"
        const val CORRUPT = "AGENT_HELP_CORRUPT"

        /**
         * An unknown field in any resource fails decoding and counts as corruption.
         */
        private val json: Json = Json { ignoreUnknownKeys = false }

        /**
         * Load the corpus from app resources under `/help/<locale>/`. Yields
         * [CORRUPT] only for invalid resources, never for an absent locale.
         */
        fun loadBundled(baseLocale: String, locales: List<String> = listOf(baseLocale)): HelpCorpus {
            val base = baseLocale.lowercase()
            val byLocale = mutableMapOf<String, List<HelpTopic>>()
            // One corrupt locale discards every locale, including those already loaded.
            val resourcesCorrupt = try {
                (listOf(baseLocale) + locales).distinct().forEach { locale ->
                    loadLocale(locale)?.let { byLocale[locale.lowercase()] = it }
                }
                false
            } catch (_: HelpCorpusCorruptException) {
                true
            }
            return when {
                resourcesCorrupt -> HelpCorpus(emptyMap(), base, CORRUPT)
                // A missing or empty base locale is reported as unavailable, not corrupt.
                byLocale[base].orEmpty().isEmpty() -> {
                    HelpCorpus(emptyMap(), base, NO_COMPATIBLE_TOPICS)
                }
                else -> HelpCorpus(byLocale, base, null)
            }
        }

        /** Build a corpus directly from [topics]. */
        fun of(baseLocale: String, topics: List<HelpTopic>): HelpCorpus =
            HelpCorpus(topics.groupBy { it.locale.lowercase() }, baseLocale.lowercase(), null)

        /** A corpus that reports the corrupt state. */
        fun corrupt(reason: String = CORRUPT): HelpCorpus =
            HelpCorpus(emptyMap(), "en", reason)

        private fun loadLocale(locale: String): List<HelpTopic>? {
            // The path uses the locale as given, while the map key is lowercased.
            val indexStream = HelpCorpus::class.java.getResourceAsStream("/help/$locale/index.json")
                ?: return null  // absent locale
            // A decode failure, a missing topic file or a failed check all become
            // HelpCorpusCorruptException.
            return runCatching {
                val index = json.decodeFromString(
                    HelpIndexFile.serializer(),
                    indexStream.use { it.readBytes().decodeToString() },
                )
                index.topics.map { id ->
                    val stream = HelpCorpus::class.java.getResourceAsStream("/help/$locale/$id.json")
                        ?: error("missing topic $id")
                    json.decodeFromString(
                        HelpTopic.serializer(),
                        stream.use { it.readBytes().decodeToString() },
                    ).also { t ->
                        // Each topic file must match the id and locale of its path.
                        require(t.topicId == id && t.locale.equals(locale, ignoreCase = true)) {
                            "topic identity"
                        }
                        // An unparsable version bound rejects the whole locale at load time.
                        require(AppVersion.parse(t.minAppVersion) != null &&
                            AppVersion.parse(t.maxAppVersion) != null) { "topic version range" }
                    }
                }
            }.getOrElse { throw HelpCorpusCorruptException(it) }
        }
    }
}
