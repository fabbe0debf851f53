/*
 * Turns the agent's time arguments into a resolved time scope and applies it to a list of
 * candidate sources. The schema methods declare the argument shape that the agent fills in. The
 * private range parses the nested range object into a TimeRange, and TemporalResolver.resolve
 * turns it into concrete bounds against time.now(). The resolved basis then picks one outcome:
 * filter candidates by import instant, build a document-date preference, or carry the range as
 * context only. Malformed dates, units and enum names become null rather than exceptions, so bad
 * input surfaces as a DROPPED or CONTEXT_ONLY scope.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.search.DocumentPreference
import com.dordatro.desktop.core.search.time.Recency
import com.dordatro.desktop.core.search.time.TemporalResolver
import com.dordatro.desktop.core.search.time.TimeBasis
import com.dordatro.desktop.core.search.time.TimeIntent
import com.dordatro.desktop.core.search.time.TimeRange
import com.dordatro.desktop.core.search.time.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.LocalDate

/** Parsing and applying the bounded temporal vocabulary the agent describes. */
object TimeArguments {

    /** The forms the agent may name. */
    val FORMS: List<String> = listOf("ABSOLUTE", "LAST_N", "THIS", "PREVIOUS", "SINCE", "BEFORE")

    /** Length of a `YYYY-MM-DD` date. */
    private const val DATE_LENGTH = 10

    /** How each form maps to its arguments. */
    const val FORM_HINT =
        "A named calendar period is the whole period: 'last month' is form PREVIOUS with unit " +
            "MONTH, 'yesterday' is PREVIOUS with unit DAY, 'this week' is THIS with unit WEEK. " +
            "LAST_N only for a count (the last 30 days, the past two weeks). ABSOLUTE uses " +
            "from/to; LAST_N uses unit and n; THIS/PREVIOUS use unit; SINCE/BEFORE use date"

    /**
     * Its stated default matches the EVENT_DATE fallback that apply uses when basis is absent or
     * unrecognised.
     */
    const val BASIS_HINT =
        "IMPORTED: when the user added files; DOCUMENT_DATE: when documents are dated; " +
            "EVENT_DATE (default): when things happened"

    /** The agent describes the range; it never computes calendar dates. */
    fun rangeSchema(builder: ToolSchema.ObjBuilder, name: String, description: String) {
        builder.obj(name, description) {
            enum("form", FORMS, FORM_HINT)
            enum("unit", TimeUnit.entries.map { it.name })
            integer("n", minimum = 1, maximum = 1000)
            string("from", "YYYY-MM-DD", DATE_LENGTH)
            string("to", "YYYY-MM-DD, inclusive", DATE_LENGTH)
            string("date", "YYYY-MM-DD", DATE_LENGTH)
            // Only form is required, so a form missing the fields it needs still passes the schema
            // and is dropped later, when range returns null.
            required("form")
        }
    }

    /** Resolves a range on the imported basis and keeps the candidates imported within it. */
    suspend fun imported(
        rangeArgs: JsonObject,
        time: TimeQuestions,
        candidates: List<SourceManifestEntry>,
    ): TimeScope {
        // A form outside FORMS is reported as null in the scope rather than echoed back.
        val form = rangeArgs["form"]?.jsonPrimitive?.content?.takeIf { it in FORMS }
        // An unparseable range gives a DROPPED scope with no imported entries.
        val range = range(rangeArgs) ?: return TimeScope(
            resolved = null, applied = TimeApplied.DROPPED, form = form,
        )
        // The IMPORTED basis is fixed here, whatever basis the caller might have named, and the
        // range is resolved against the current time.
        val resolved = TemporalResolver.resolve(
            TimeIntent(range = range, basis = TimeBasis.IMPORTED),
            time.now(),
        ) ?: return TimeScope(
            resolved = null, applied = TimeApplied.DROPPED, form = form,
        )
        // One batched lookup covers every candidate's version id instead of one query per entry.
        val datings = time.dates.datesFor(candidates.map { it.documentVersionId })
        val kept = candidates.filter { candidate ->
            val imported = datings[candidate.documentVersionId]?.importedAt ?: return@filter false
            resolved.containsInstant(imported)
        }
        return TimeScope(
            resolved = resolved,
            applied = TimeApplied.IMPORTED_FILTER,
            importedEntries = kept,
            form = form,
        )
    }

    /**
     * Declares timeRange as a nested object plus top-level basis and recency, the same three keys
     * apply reads.
     */
    fun schema(builder: ToolSchema.ObjBuilder) {
        with(builder) {
            rangeSchema(builder, "timeRange", "Only when the question names a time. Never compute dates yourself.")
            enum("basis", TimeBasis.entries.map { it.name }, BASIS_HINT)
            enum("recency", Recency.entries.map { it.name }, "LATEST for current or latest versions")
        }
    }

    /**
     * For example, form LAST_N with unit DAY and n 30 yields LastN(DAY, 30). A missing n, an
     * unknown unit or an unknown form yields null. Because n is read from the primitive's content,
     * both 30 and "30" parse.
     */
    private fun range(args: JsonObject): TimeRange? {
        fun text(name: String): String? = args[name]?.jsonPrimitive?.content
        fun date(name: String): LocalDate? = text(name)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        fun unit(): TimeUnit? = text("unit")?.let { runCatching { TimeUnit.valueOf(it) }.getOrNull() }

        return when (text("form")) {
            "ABSOLUTE" -> date("from")?.let { from -> date("to")?.let { to -> TimeRange.Absolute(from, to) } }
            "LAST_N" -> unit()?.let { unit -> text("n")?.toIntOrNull()?.let { TimeRange.LastN(unit, it) } }
            "THIS" -> unit()?.let(TimeRange::This)
            "PREVIOUS" -> unit()?.let(TimeRange::Previous)
            "SINCE" -> date("date")?.let(TimeRange::Since)
            "BEFORE" -> date("date")?.let(TimeRange::Before)
            else -> null
        }
    }

    /** Returns null without time arguments, otherwise the resolved intent and what happened to it. */
    suspend fun apply(
        arguments: ToolArguments,
        time: TimeQuestions,
        candidates: List<SourceManifestEntry>,
        userFiltered: Boolean,
    ): TimeScope? {
        val rangeJson = arguments.obj("timeRange")
        val basisJson = arguments.string("basis")
        val recencyJson = arguments.string("recency")
        // Null only when all three keys are absent; any one of them produces a TimeScope, even if
        // it is later dropped.
        if (rangeJson == null && basisJson == null && recencyJson == null) return null

        val range = rangeJson?.let(::range)
        // Unknown basis or recency names become null here and fall back to EVENT_DATE and ANY
        // below.
        val basis = basisJson?.let { runCatching { TimeBasis.valueOf(it) }.getOrNull() }
        val recency = recencyJson?.let { runCatching { Recency.valueOf(it) }.getOrNull() }
        val intent = TimeIntent(
            range = range,
            basis = basis ?: TimeBasis.EVENT_DATE,
            recency = recency ?: Recency.ANY,
        )
        val form = rangeJson?.get("form")?.jsonPrimitive?.content?.takeIf { it in FORMS }
        // Without a range there was only context to apply; a range that does not resolve was dropped.
        val resolved = TemporalResolver.resolve(intent, time.now())
            ?: return TimeScope(
                resolved = null,
                applied = if (intent.range == null) TimeApplied.CONTEXT_ONLY else TimeApplied.DROPPED,
                form = form,
            )

        // A hard IMPORTED filter yields to an explicit user corpus narrowing; it can never
        // contradict it.
        val basisFilters = resolved.basis == TimeBasis.IMPORTED && !userFiltered
        // With the user's own filter in place, an IMPORTED basis skips this branch and ends as
        // CONTEXT_ONLY, since it is not DOCUMENT_DATE.
        if (basisFilters) {
            val datings = time.dates.datesFor(candidates.map { it.documentVersionId })
            val kept = candidates.filter { candidate ->
                val imported = datings[candidate.documentVersionId]?.importedAt ?: return@filter false
                resolved.containsInstant(imported)
            }
            return TimeScope(resolved, TimeApplied.IMPORTED_FILTER, kept, form = form)
        }
        // This branch never removes candidates. It collects the documents whose document date
        // overlaps the resolved start and end, and hands them with time.boost as a ranking
        // preference.
        if (resolved.basis == TimeBasis.DOCUMENT_DATE) {
            val datings = time.dates.datesFor(candidates.map { it.documentVersionId })
            val matching = candidates.filter { candidate ->
                val dated = datings[candidate.documentVersionId]?.documentDate?.value ?: return@filter false
                dated.overlaps(resolved.startDate, resolved.endDate)
            }.mapTo(HashSet()) { it.documentId }
            return TimeScope(
                resolved = resolved,
                applied = TimeApplied.DOCUMENT_DATE_PREFERENCE,
                preference = DocumentPreference(matching, time.boost),
                form = form,
            )
        }
        // EVENT_DATE ranges, and IMPORTED ranges yielded to a user filter, end here with the range
        // kept only as context.
        return TimeScope(resolved, TimeApplied.CONTEXT_ONLY, form = form)
    }
}
