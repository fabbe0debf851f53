/*
 * Defines the closed set of usage events: each subclass passes its fixed wire name to the base
 * constructor and flattens its own fields into a snake_case `properties` map that is rebuilt on
 * every read. Fieldless events are data objects that keep the base empty map. Several nested enums
 * either supply short code strings or bucket raw numbers (wait seconds, character counts) into
 * labels, so the exact figures are not sent. Only `AnswerFeedback` carries a typed note, and its
 * map reports just whether a note exists.
 */
package com.dordatro.desktop.core.reporting

/**
 * Counted usage events: one `snake_case` name per event, plus the properties sent with it.
 * Questions and documents never ride as properties.
 */
sealed class UsageEvent(val name: String) {

    /**
     * The default for events without fields; because this is a getter, each override builds a new
     * map from the current field values on every access.
     */
    open val properties: Map<String, Any?> get() = emptyMap()

    /**
     * Defaults to false, and none of the events in this class override it.
     */
    open val flow: Boolean get() = false

    /** The user's typed note; only [AnswerFeedback] carries one. */
    open val note: UserNote? get() = null

    /**
     * Feedback on an answer: a rating and an optional reason. `seconds` is a bucket of the wait,
     * `checked` the self-check outcome when known, `degraded` the answer's fallback kind.
     * `has_note` only says whether a note was typed; its text is never sent.
     */
    data class AnswerFeedback(
        val feedbackId: String,
        val rating: Rating,
        val reason: Reason?,
        val seconds: SecondsBucket?,
        val checked: Boolean?,
        val degraded: String?,
        override val note: UserNote? = null,
    ) : UsageEvent("answer_feedback") {
        /**
         * Values are mixed: `rating` and `reason` go in as enum values, `seconds` as its label
         * string, and nullable fields stay in the map as null keys rather than being dropped.
         * `has_note` is derived, so a non-null note yields true.
         */
        override val properties: Map<String, Any?> get() = mapOf(
            "feedback_id" to feedbackId,
            "rating" to rating,
            "reason" to reason,
            "seconds" to seconds?.label,
            "checked" to checked,
            "degraded" to degraded,
            "has_note" to (note != null),
        )
    }

    enum class Rating { UP, DOWN }
    enum class Reason { WRONG_OR_INCOMPLETE, NOT_FOUND, TOO_SLOW, OTHER }
    /**
     * Each label is the wire string. Every lower bound is inclusive, which is why the exact value
     * 10 belongs to `10_to_30`.
     */
    enum class SecondsBucket(val label: String) {
        UNDER_10("under_10"),
        FROM_10_TO_30("10_to_30"),
        FROM_30_TO_60("30_to_60"),
        FROM_60_TO_180("60_to_180"),
        OVER_180("over_180");

        companion object {
            /**
             * The branches are tested in ascending order and the first match wins. For 30: it is
             * not below 10 and not below 30, but it is below 60, so the result is FROM_30_TO_60,
             * sent as "30_to_60". Negative input falls into UNDER_10.
             */
            fun of(seconds: Long): SecondsBucket = when {
                seconds < 10 -> UNDER_10
                seconds < 30 -> FROM_10_TO_30
                seconds < 60 -> FROM_30_TO_60
                seconds < 180 -> FROM_60_TO_180
                else -> OVER_180
            }
        }
    }

    data class AppOpened(
        val firstLaunch: Boolean,
        val previousRunCrashed: Boolean,
    ) : UsageEvent("app_opened") {
        override val properties: Map<String, Any?> get() = mapOf(
            "first_launch" to firstLaunch,
            "previous_run_crashed" to previousRunCrashed,
        )
    }

    /** A UI freeze ended; `seconds` is how long it lasted. */
    data class UiFreezeEnded(val seconds: Long) : UsageEvent("app_ui_freeze_ended") {
        /**
         * Sends the exact seconds, not a bucket as `AnswerFeedback` does.
         */
        override val properties: Map<String, Any?> get() = mapOf("seconds" to seconds)
    }

    data class OnboardingStepViewed(
        val step: String,
        val replay: Boolean,
    ) : UsageEvent("onboarding_step_viewed") {
        /**
         * `replay` is sent as is, alongside the step name.
         */
        override val properties: Map<String, Any?> get() = mapOf("step" to step, "replay" to replay)
    }

    /** Where onboarding ended: how it was left and at which step. */
    data class OnboardingFinished(
        val exit: OnboardingExit,
        val step: String,
    ) : UsageEvent("onboarding_finished") {
        /**
         * `exit` is sent as the enum value itself, not as a code string.
         */
        override val properties: Map<String, Any?> get() = mapOf("exit" to exit, "step" to step)
    }

    data class OnboardingImportSettled(
        val ready: Int,
        val failed: Int,
        val seconds: Long,
    ) : UsageEvent("onboarding_import_settled") {
        override val properties: Map<String, Any?> get() = mapOf("ready" to ready, "failed" to failed, "seconds" to seconds)
    }

    /** count = the user's picks; type_* = lower-cased type counts of those picks; folders of them. */
    data class OnboardingFilesChosen(
        val count: Int,
        val source: FileSource,
        val types: Map<String, Int>,
        val folders: Int = 0,
    ) : UsageEvent("onboarding_files_chosen") {
        /**
         * `sample` is derived and is true only for FileSource.SAMPLE. Type keys are lower-cased
         * and prefixed, so they cannot clash with the base keys. However, "PDF" and "pdf" both
         * become `type_pdf`, and `mapKeys` keeps the count of whichever comes last.
         */
        override val properties: Map<String, Any?> get() =
            mapOf("count" to count, "source" to source, "sample" to (source == FileSource.SAMPLE), "folders" to folders) +
                types.mapKeys { "type_${it.key.lowercase()}" }
    }

    data class SignInFinished(
        val outcome: SignInOutcome,
        val seconds: Long,
        val method: String?,
    ) : UsageEvent("sign_in_finished") {
        /**
         * A null `method` is still sent as a `method` key with a null value.
         */
        override val properties: Map<String, Any?> get() =
            mapOf("outcome" to outcome, "seconds" to seconds, "method" to method)
    }

    enum class OnboardingExit { ASK, SKIP, JOIN_TEAM, CHOOSE_PLAN }
    enum class SignInOutcome { DONE, CANCELLED, TIMED_OUT, REJECTED }
    /** A job prompt was opened; `from` tells where. */
    data class JobPromptOpened(val job: Job, val from: JobSource) : UsageEvent("job_prompt_opened") {
        /**
         * Sends code strings rather than enum names, so Job.COMPARE from HOME gives "compare" and
         * "home".
         */
        override val properties: Map<String, Any?> get() = mapOf("job" to job.code, "from" to from.code)
    }

    /** Where a job prompt can be opened: the home page or an empty chat. */
    enum class JobSource(val code: String) { HOME("home"), EMPTY_CHAT("empty_chat") }

    /** An answered question; never carries the question or the answer. */
    data class QuestionAnswered(
        val route: String?,
        val seconds: Long,
        val withSources: Boolean,
        val checked: Boolean? = null,
        val degraded: String? = null,
        val job: Job? = null,
    ) : UsageEvent("question_answered") {
        /**
         * `checked` and `degraded` stay as keys even when null, but `job` is appended only when
         * present via `listOfNotNull`. With job = null the map has five keys; with Job.TABLE it
         * gains a sixth, "job" to "table".
         */
        override val properties: Map<String, Any?> get() =
            mapOf("route" to route, "seconds" to seconds, "with_sources" to withSources, "checked" to checked, "degraded" to degraded) +
                listOfNotNull(job?.let { "job" to it.code })
    }

    data class QuestionFailed(
        val code: String,
        val bound: String?,
        val route: String?,
        val job: Job? = null,
    ) : UsageEvent("question_failed") {
        /**
         * Uses the same rule as `QuestionAnswered`: `bound` and `route` may be null but remain as
         * keys, while `job` is added only when non-null.
         */
        override val properties: Map<String, Any?> get() =
            mapOf("code" to code, "bound" to bound, "route" to route) +
                listOfNotNull(job?.let { "job" to it.code })
    }

    data class AiRouteChosen(val route: String?, val provider: String?) : UsageEvent("ai_route_chosen") {
        override val properties: Map<String, Any?> get() = mapOf("route" to route, "provider" to provider)
    }

    data class SetupDownloadFinished(val seconds: Long) : UsageEvent("setup_download_finished") {
        override val properties: Map<String, Any?> get() = mapOf("seconds" to seconds)
    }

    data class BrainCreated(val first: Boolean) : UsageEvent("brain_created") {
        override val properties: Map<String, Any?> get() = mapOf("first" to first)
    }
    /**
     * An explicit `toString` gives the bare object name. The event has no properties, so it sends
     * the base empty map.
     */
    data object BrainGrowPromptShown : UsageEvent("brain_grow_prompt_shown") {
        override fun toString() = "BrainGrowPromptShown"
    }
    data object BrainGrowPromptClicked : UsageEvent("brain_grow_prompt_clicked") {
        override fun toString() = "BrainGrowPromptClicked"
    }

    data class DocumentsAdded(
        val ready: Int,
        val failed: Int,
    ) : UsageEvent("documents_added") {
        /**
         * Only the counts are sent; which documents were added is not.
         */
        override val properties: Map<String, Any?> get() = mapOf(
            "ready" to ready,
            "failed" to failed,
        )
    }

    data object TrialStarted : UsageEvent("trial_started") {
        override fun toString() = "TrialStarted"
    }

    data class TrialDaysLeftShown(val days: Int) : UsageEvent("trial_days_left_shown") {
        override val properties: Map<String, Any?> get() = mapOf("days" to days)
    }

    data class PlanPurchaseOpened(val plan: String) : UsageEvent("plan_purchase_opened") {
        override val properties: Map<String, Any?> get() = mapOf("plan" to plan)
    }

    /** An answer export and how it ended. */
    data class AnswerExport(
        val format: String,
        val sources: Boolean,
        val hasTable: Boolean,
        val length: ExportLength,
        val result: ExportResult,
        val from: ExportSource = ExportSource.CONTROL,
    ) : UsageEvent("answer_export") {
        /**
         * All three enum fields are sent through their `code` strings. `from` defaults to CONTROL
         * when the caller does not name a source.
         */
        override val properties: Map<String, Any?> get() = mapOf(
            "format" to format, "sources" to sources, "has_table" to hasTable,
            "length" to length.code, "result" to result.code, "from" to from.code,
        )
    }

    enum class ExportResult(val code: String) { SAVED("saved"), CANCELLED("cancelled"), FAILED("failed") }
    enum class ExportSource(val code: String) { CONTROL("control"), MENU("menu"), CHAT("chat") }
    /** Character-count buckets; the exact length is never sent. */
    enum class ExportLength(val code: String) {
        UNDER_500("under_500"),
        /**
         * Entry names give only the lower bound, while the codes name the full range.
         */
        FROM_500("500_to_2000"),
        FROM_2000("2000_to_6000"),
        OVER_6000("over_6000");

        companion object {
            private const val SHORT = 500
            private const val MEDIUM = 2000
            private const val LONG = 6000

            /**
             * The thresholds are checked in ascending order with inclusive lower bounds. 499 gives
             * UNDER_500, 500 gives FROM_500 ("500_to_2000"), 5999 gives FROM_2000, and 6000 or
             * more gives OVER_6000. Zero or a negative count lands in UNDER_500.
             */
            fun of(characters: Int): ExportLength = when {
                characters < SHORT -> UNDER_500
                characters < MEDIUM -> FROM_500
                characters < LONG -> FROM_2000
                else -> OVER_6000
            }
        }
    }

    data object TrialPromptShown : UsageEvent("trial_prompt_shown") {
        override fun toString() = "TrialPromptShown"
    }

    data object TeamJoined : UsageEvent("team_joined") {
        override fun toString() = "TeamJoined"
    }
    /** Only whether the ask had text is sent, never the text. */
    data class HomeAskSubmitted(val hasText: Boolean) : UsageEvent("home_ask_submitted") {
        /**
         * Only a Boolean is sent here.
         */
        override val properties: Map<String, Any?> get() = mapOf("has_text" to hasText)
    }

    /** How the files were chosen — picker, drop, a sample, or a folder. */
    enum class FileSource { PICKER, DROP, SAMPLE, FOLDER }

    data object SidebarStartTrialClicked : UsageEvent("sidebar_start_trial_clicked") {
        override fun toString(): String = "SidebarStartTrialClicked"
    }

    enum class Job(val code: String) {
        BRIEF("brief"),
        COMPARE("compare"),
        TABLE("table");

        companion object {
            /**
             * Matches on the `code` string, not the enum name, and the match is case-sensitive:
             * "brief" returns BRIEF, while "Brief" or an unknown code returns null.
             */
            fun of(code: String): Job? = entries.firstOrNull { it.code == code }
        }
    }

    data class AskLimitUpgradeClicked(val limit: AskLimit) : UsageEvent("ask_limit_upgrade_clicked") {
        /**
         * `limit` is sent as the enum value itself, not as a code string.
         */
        override val properties: Map<String, Any?> get() = mapOf("limit" to limit)
    }

    enum class AskLimit { RUN, TRIAL_DAY, TRIAL_TOTAL, NOT_ENTITLED }
}
