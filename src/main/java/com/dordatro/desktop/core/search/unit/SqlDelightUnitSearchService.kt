/*
 * Runs exact and exhaustive full-text searches over addressable units by turning user terms into
 * quoted FTS5 expressions, querying the workspace FTS tables on the IO dispatcher, and loading the
 * unit ids that come back through the unit repository. Every database step goes through
 * translating, which lets cancellation and SearchException pass and wraps other exceptions as
 * SearchQueryFailure. Exhaustive search counts matches per document, ranks documents by count and
 * caps them at maxDocuments. Counting and paging walk a scope's entries in order, reading matched
 * units of each version in batches after a sequence position.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.search.QueryNormalizer
import com.dordatro.desktop.core.search.SearchError
import com.dordatro.desktop.core.search.SearchException
import com.dordatro.desktop.core.settings.ExactSearchConfig
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Per-brain per-document FTS match counts as flat triples. */
internal fun countMatchesPerBrain(
    brainIds: List<BrainId>,
    service: SqlDelightUnitSearchService,
    match: String,
    limit: Long,
): List<Triple<BrainId, DocumentId, Int>> =
    brainIds.flatMap { brainId ->
        service.fts.countUnitMatchesPerDocumentInBrain(brainId.value, match, limit)
            .executeAsList()
            .map { row -> Triple(brainId, DocumentId(row.document_id), row.matches.toInt()) }
    }

class SqlDelightUnitSearchService(
    private val database: WorkspaceDatabase,
    private val units: UnitRepository,
    private val ioDispatcher: CoroutineDispatcher,
    private val config: ExactSearchConfig,
) : UnitSearchService {
    /**
     * Evaluated on each access; internal so the top-level countMatchesPerBrain can query it.
     */
    internal val fts get() = database.addressableUnitFtsQueries

    override suspend fun exact(documentId: DocumentId, phrase: String): List<AddressableUnit> {
        // A phrase with no searchable token returns an empty list without touching the database.
        val phraseMatch = phraseExpression(phrase) ?: return emptyList()
        return hydrate(translating {
            withContext(ioDispatcher) {
                // At most maxUnits rows; rows with a null unit_id are dropped, and hydrate
                // re-sorts by unit id, so the result is not in row order.
                fts.searchUnitsInDocument(documentId.value, phraseMatch, config.maxUnits.toLong())
                    .executeAsList()
                    .mapNotNull { it.unit_id?.let(::UnitId) }
            }
        })
    }

    override suspend fun exhaustive(
        brainIds: List<BrainId>,
        terms: List<String>,
        documentId: DocumentId?,
    ): ExhaustiveSearchResult = exhaustive(brainIds, terms, documentId, within = null)

    override suspend fun exhaustive(
        brainIds: List<BrainId>,
        terms: List<String>,
        documentId: DocumentId?,
        within: Set<DocumentId>?,
    ): ExhaustiveSearchResult {
        // Terms that tokenize to nothing give an empty, untruncated result.
        val match = andExpression(terms) ?: return ExhaustiveSearchResult(emptyList(), truncated = false)
        if (documentId != null) {
            // A document outside the requested scope yields nothing instead of being searched.
            if (within != null && !within.contains(documentId)) {
                return ExhaustiveSearchResult(emptyList(), truncated = false)
            }
            return exhaustiveInDocument(brainIds, documentId, match)
        }
        // Without a document scope one row past maxDocuments is enough to detect truncation; with a
        // scope the full set is needed because the scope filter runs afterwards.
        val limit = if (within == null) config.maxDocuments + 1L else Long.MAX_VALUE
        // The limit applies to each brain's query separately, so with maxDocuments 10 and two
        // brains up to 22 rows can come back before ranking.
        val counted = translating {
            withContext(ioDispatcher) {
                countMatchesPerBrain(brainIds, this@SqlDelightUnitSearchService, match, limit)
            }
        }.let { raw ->
            // Document-scope filter, applied to the full counted set BEFORE the maxDocuments truncation
            // below (if done after, an out-of-scope match could occupy the returned slice).
            if (within == null) raw else raw.filter { it.second in within }
        }
        // Highest count first, ties by ascending document id value: counts d2=5, d1=5, d3=9 order
        // as d3, d1, d2.
        val ordered = counted.sortedWith(
            compareByDescending<Triple<BrainId, DocumentId, Int>> { it.third }.thenBy { it.second.value }
        )
        // Truncated is true when more rows were counted than kept: maxDocuments 2 with 3 rows
        // gives 2 documents and truncated true.
        val returned = ordered.take(config.maxDocuments)
        // Each returned document costs one more query for its units, capped at
        // maxUnitsPerDocument, so matchCount can exceed the units listed.
        return ExhaustiveSearchResult(
            documents = returned.map { (brain, document, total) ->
                ExhaustiveDocumentMatches(
                    documentId = document,
                    brainId = brain,
                    matchCount = total,
                    units = unitsIn(document, match, config.maxUnitsPerDocument),
                )
            },
            truncated = ordered.size > returned.size,
        )
    }

    /**
     * Fetches up to maxUnits matching units of one document; matchCount is the number fetched, so
     * it never exceeds maxUnits, and truncated is always false.
     */
    private suspend fun exhaustiveInDocument(
        brainIds: List<BrainId>,
        documentId: DocumentId,
        match: String,
    ): ExhaustiveSearchResult {
        val matches = unitsIn(documentId, match, config.maxUnits)
        if (matches.isEmpty()) return ExhaustiveSearchResult(emptyList(), truncated = false)
        // Only the first unit's brain is compared with brainIds, and it decides for the whole
        // document.
        val brain = matches.first().brainId
        if (brain !in brainIds) return ExhaustiveSearchResult(emptyList(), truncated = false)
        return ExhaustiveSearchResult(
            documents = listOf(ExhaustiveDocumentMatches(documentId, brain, matches.size, matches)),
            truncated = false,
        )
    }

    /**
     * For each scope entry, counts unreadable paragraphs, matching units and term occurrences of
     * that version, then sums all three; with no usable terms, units and occurrences are zero but
     * unreadable counts still appear.
     */
    override suspend fun exhaustiveCount(scope: ExhaustiveScope, terms: List<String>): ExactCount {
        val match = andExpression(terms)
        val perDocument = scope.entries.map { entry ->
            // Unreadable count first and unconditionally, so it is reported even for a zero-match result.
            val unreadable = translating {
                withContext(ioDispatcher) {
                    database.addressableUnitQueries.countUnreadableParagraphsForVersion(entry.documentVersionId.value).executeAsOne().toInt()
                }
            }
            if (match == null) {
                DocumentExactCount(
                    documentId = entry.documentId, documentVersionId = entry.documentVersionId,
                    units = 0, occurrences = 0, unreadableUnits = unreadable,
                )
            } else {
                val units = translating {
                    withContext(ioDispatcher) {
                        // Counts matching units of this exact version, not of the whole document.
                        fts.countUnitMatchesForVersion(entry.documentId.value, entry.documentVersionId.value, match).executeAsOne().toInt()
                    }
                }
                // Skip the unit-text scan when no unit matches.
                val occurrences = if (units == 0) 0 else occurrencesIn(entry, match, terms)
                DocumentExactCount(
                    documentId = entry.documentId, documentVersionId = entry.documentVersionId,
                    units = units, occurrences = occurrences, unreadableUnits = unreadable,
                )
            }
        }
        // Entries reporting (units 2, occurrences 5, unreadable 1) and (0, 0, 3) sum to units 2,
        // occurrences 5, unreadable 4.
        return ExactCount(
            occurrences = perDocument.sumOf { it.occurrences },
            units = perDocument.sumOf { it.units },
            unreadableUnits = perDocument.sumOf { it.unreadableUnits },
            documents = perDocument,
        )
    }

    /**
     * Fills a page of up to limit matched units across entries, in entry order and then sequence
     * order, each with its occurrence count; the returned cursor is null once no match remains.
     */
    override suspend fun exhaustivePage(
        scope: ExhaustiveScope,
        terms: List<String>,
        cursor: ExhaustiveCursor?,
        limit: Int,
    ): ExhaustivePage {
        require(limit > 0) { "page limit must be positive" }
        val match = andExpression(terms) ?: return ExhaustivePage(emptyList(), null)
        var entryIndex = cursor?.entryIndex ?: 0
        // Minus one serves as the position before an entry's first unit.
        var afterSequence = cursor?.afterSequence ?: -1
        val units = ArrayList<MatchedUnit>()
        while (entryIndex < scope.entries.size && units.size < limit) {
            val entry = scope.entries[entryIndex]
            val wanted = limit - units.size
            val chunk = matchedAfter(entry, match, afterSequence, wanted)
            units += chunk.map { u -> MatchedUnit(u, OccurrenceCounter.count(u.text, terms)) }
            // A short chunk means the entry is used up, so paging moves to the next entry from its
            // start; a full chunk may have more. With limit 5, entry 0 giving 3 units moves on to
            // entry 1 asking for 2.
            if (chunk.size < wanted) {
                entryIndex += 1
                afterSequence = -1
            } else {
                afterSequence = chunk.last().sequence
            }
        }
        // Probes one unit ahead and skips entries with nothing left, so a page that ends exactly
        // at the last match returns a null cursor instead of one that would lead to an empty page.
        while (entryIndex < scope.entries.size) {
            val entry = scope.entries[entryIndex]
            if (matchedAfter(entry, match, afterSequence, 1).isNotEmpty()) break
            entryIndex += 1
            afterSequence = -1
        }
        val nextCursor = if (entryIndex < scope.entries.size) ExhaustiveCursor(entryIndex, afterSequence) else null
        return ExhaustivePage(units, nextCursor)
    }

    /**
     * Sums occurrences over every matched unit of the version in COUNT_BATCH pages; it stops at
     * the first short batch, so a total that is an exact multiple of 200 costs one extra empty
     * query.
     */
    private suspend fun occurrencesIn(entry: ExhaustiveScopeEntry, match: String, terms: List<String>): Int {
        var total = 0
        var afterSequence = -1
        while (true) {
            val chunk = matchedAfter(entry, match, afterSequence, COUNT_BATCH)
            total += chunk.sumOf { OccurrenceCounter.count(it.text, terms) }
            chunk.lastOrNull()?.let { afterSequence = it.sequence }
            if (chunk.size != COUNT_BATCH) break
        }
        return total
    }

    /**
     * Re-sorted by sequence after hydrate's id order, because callers take last() as the highest
     * sequence when advancing their position.
     */
    private suspend fun matchedAfter(
        entry: ExhaustiveScopeEntry,
        match: String,
        afterSequence: Int,
        limit: Int,
    ): List<AddressableUnit> = hydrate(translating {
        withContext(ioDispatcher) {
            fts.selectMatchedUnitsForVersionAfterSequence(entry.documentId.value, entry.documentVersionId.value, afterSequence.toLong(), match, limit.toLong())
                .executeAsList()
                .map { UnitId(it.id) }
        }
    }).sortedBy { it.sequence }

    /**
     * Same query as exact, but with an already built expression and a caller-chosen limit.
     */
    private suspend fun unitsIn(documentId: DocumentId, match: String, limit: Int): List<AddressableUnit> =
        hydrate(translating {
            withContext(ioDispatcher) {
                fts.searchUnitsInDocument(documentId.value, match, limit.toLong())
                    .executeAsList()
                    .mapNotNull { it.unit_id?.let(::UnitId) }
            }
        })

    /**
     * Resolves FTS hit ids to domain units, sorted by id.
     */
    private suspend fun hydrate(ids: List<UnitId>): List<AddressableUnit> =
        if (ids.isEmpty()) {
            emptyList()
        } else {
            // Sorting by id gives a fixed order whatever order the repository returns.
            units.getUnits(ids).sortedBy { it.id.value }
        }

    /**
     * Cancellation is rethrown untouched so coroutine cancellation never becomes a search failure;
     * an existing SearchException also passes through, and any other exception is wrapped as
     * SearchQueryFailure with the cause kept.
     */
    private suspend inline fun <T> translating(block: suspend () -> T): T =
        try {
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: SearchException) {
            throw exception
        } catch (exception: Exception) {
            throw SearchException(SearchError.SearchQueryFailure, exception)
        }

    companion object {
        /**
         * Builds a quoted FTS5 phrase from the normalized tokens of [phrase], with embedded double
         * quotes doubled. Null when the input carries no searchable term.
         */
        fun phraseExpression(phrase: String): String? {
            val terms = QueryNormalizer.tokenize(phrase)
            if (terms.isEmpty()) return null
            // If tokenize yields foo and bar, the result is the single quoted phrase "foo bar".
            return "\"" + terms.joinToString(" ") { it.replace("\"", "\"\"") } + "\""
        }

        /**
         * Builds an AND expression over the tokens of [terms], deduplicated case-insensitively. Each
         * token is double-quoted with embedded quotes doubled, so no token can carry FTS5 operator
         * syntax. Null when no token remains.
         */
        fun andExpression(terms: List<String>): String? {
            // Dedup keeps the first spelling: if ["Cat", "cat dog"] tokenize to Cat, cat, dog, the
            // result is "Cat" AND "dog".
            val normalized = terms.flatMap { QueryNormalizer.tokenize(it) }
                .distinctBy { it.lowercase(Locale.ROOT) }
            if (normalized.isEmpty()) return null
            return normalized.joinToString(" AND ") { "\"${it.replace("\"", "\"\"")}\"" }
        }

        /**
         * Batch size for each occurrencesIn query.
         */
        private const val COUNT_BATCH = 200
    }
}
