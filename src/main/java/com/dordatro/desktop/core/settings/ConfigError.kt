/*
 * Defines a closed set of singleton failure values, each exposing a fixed string token through
 * code. Because the interface is sealed, a when expression over ConfigError must name every object
 * or add an else branch, so adding a case breaks exhaustive matches until they handle it. No
 * object carries data, so two reports of the same failure are equal, and callers can compare them
 * by reference or by code.
 */
package com.dordatro.desktop.core.settings

/** Typed configuration validation failures. [code] is the stable machine token for each failure. */
sealed interface ConfigError {
    /** Stable uppercase snake-case token identifying this validation failure. */
    val code: String

    /**
     * As a data object, its toString yields the simple name AutoSyncIntervalTooShort, not the
     * token. Only code is in upper snake case, so anything that stores or compares failures as
     * text should use code rather than toString.
     */
    data object AutoSyncIntervalTooShort : ConfigError {
        override val code = "AUTO_SYNC_INTERVAL_TOO_SHORT"
    }

    /**
     * The token is a separate string literal, so renaming the object leaves code unchanged.
     * Editing the literal changes what consumers of code see, even though the Kotlin name stays
     * the same.
     */
    data object AutoSyncLaunchDelayNegative : ConfigError {
        override val code = "AUTO_SYNC_LAUNCH_DELAY_NEGATIVE"
    }

    data object AutoSyncPassTooShort : ConfigError {
        override val code = "AUTO_SYNC_PASS_TOO_SHORT"
    }

    data object AutoSyncWebIntervalTooShort : ConfigError {
        override val code = "AUTO_SYNC_WEB_INTERVAL_TOO_SHORT"
    }

    /**
     * The object holds no URL or other field value, so a caller that wants to show which setting
     * failed must pair the error with that context itself.
     */
    data object AssetsUrlNotHttps : ConfigError {
        override val code = "ASSETS_URL_NOT_HTTPS"
    }

    data object AssetsHeadroomNegative : ConfigError {
        override val code = "ASSETS_HEADROOM_NEGATIVE"
    }

    /**
     * Each token here is the object name converted to upper snake case; for example,
     * IngestionLimitInvalid gives INGESTION_LIMIT_INVALID. Keeping that mapping lets a text search
     * trace a token back to its object.
     */
    data object IngestionLimitInvalid : ConfigError {
        override val code = "INGESTION_LIMIT_INVALID"
    }

    data object IngestionWebLimitInvalid : ConfigError {
        override val code = "INGESTION_WEB_LIMIT_INVALID"
    }

    /**
     * Tokens in this run start with KNOWLEDGE_ and then a sub-area such as PII, OCR or SUMMARIES.
     * The grouping exists only in the names, since the interface has no nested hierarchy to match
     * on.
     */
    data object KnowledgePiiLanguageBlank : ConfigError {
        override val code = "KNOWLEDGE_PII_LANGUAGE_BLANK"
    }

    data object KnowledgePiiScoreInvalid : ConfigError {
        override val code = "KNOWLEDGE_PII_SCORE_INVALID"
    }

    data object KnowledgePiiIdleNegative : ConfigError {
        override val code = "KNOWLEDGE_PII_IDLE_NEGATIVE"
    }

    data object KnowledgePiiPatternBlank : ConfigError {
        override val code = "KNOWLEDGE_PII_PATTERN_BLANK"
    }

    data object KnowledgeDirectReadLimitTooSmall : ConfigError {
        override val code = "KNOWLEDGE_DIRECT_READ_LIMIT_TOO_SMALL"
    }

    data object KnowledgeExactSearchBoundTooSmall : ConfigError {
        override val code = "KNOWLEDGE_EXACT_SEARCH_BOUND_TOO_SMALL"
    }

    data object KnowledgeIntentPatternInvalid : ConfigError {
        override val code = "KNOWLEDGE_INTENT_PATTERN_INVALID"
    }

    data object KnowledgeIntentMentionTokensInvalid : ConfigError {
        override val code = "KNOWLEDGE_INTENT_MENTION_TOKENS_INVALID"
    }

    data object KnowledgeSummariesBoundInvalid : ConfigError {
        override val code = "KNOWLEDGE_SUMMARIES_BOUND_INVALID"
    }

    data object KnowledgeSummariesDampingInvalid : ConfigError {
        override val code = "KNOWLEDGE_SUMMARIES_DAMPING_INVALID"
    }

    data object KnowledgeOcrDpiInvalid : ConfigError {
        override val code = "KNOWLEDGE_OCR_DPI_INVALID"
    }

    data object KnowledgeOcrConfidenceInvalid : ConfigError {
        override val code = "KNOWLEDGE_OCR_CONFIDENCE_INVALID"
    }

    data object KnowledgeOcrBoundInvalid : ConfigError {
        override val code = "KNOWLEDGE_OCR_BOUND_INVALID"
    }

    data object KnowledgeOcrLanguageBlank : ConfigError {
        override val code = "KNOWLEDGE_OCR_LANGUAGE_BLANK"
    }

    /**
     * Updates errors mirror the assets ones under their own prefix, so UPDATES_HEADROOM_NEGATIVE
     * and ASSETS_HEADROOM_NEGATIVE stay distinct even though their suffixes match.
     */
    data object UpdatesUrlNotHttps : ConfigError {
        override val code = "UPDATES_URL_NOT_HTTPS"
    }

    data object UpdatesLaunchDelayNegative : ConfigError {
        override val code = "UPDATES_LAUNCH_DELAY_NEGATIVE"
    }

    data object UpdatesIntervalTooShort : ConfigError {
        override val code = "UPDATES_INTERVAL_TOO_SHORT"
    }

    data object UpdatesTimeoutTooShort : ConfigError {
        override val code = "UPDATES_TIMEOUT_TOO_SHORT"
    }

    data object UpdatesRetriesNegative : ConfigError {
        override val code = "UPDATES_RETRIES_NEGATIVE"
    }

    data object UpdatesHeadroomNegative : ConfigError {
        override val code = "UPDATES_HEADROOM_NEGATIVE"
    }

    /**
     * Nothing checks at compile time that codes are unique. If two objects shared a literal, they
     * would stay distinct cases in a when yet be identical by code.
     */
    data object AgentProfileLimitInvalid : ConfigError {
        override val code = "AGENT_PROFILE_LIMIT_INVALID"
    }

    data object AgentProfileClaimBoundInvalid : ConfigError {
        override val code = "AGENT_PROFILE_CLAIM_BOUND_INVALID"
    }

    data object AgentProfileOutputReserveInvalid : ConfigError {
        override val code = "AGENT_PROFILE_OUTPUT_RESERVE_INVALID"
    }

    data object AgentProfileObservationBoundInvalid : ConfigError {
        override val code = "AGENT_PROFILE_OBSERVATION_BOUND_INVALID"
    }

    data object AgentScopeBoundInvalid : ConfigError {
        override val code = "AGENT_SCOPE_BOUND_INVALID"
    }

    data object AgentConcurrencyInvalid : ConfigError {
        override val code = "AGENT_CONCURRENCY_INVALID"
    }

    data object AgentEligibilityTtlInvalid : ConfigError {
        override val code = "AGENT_ELIGIBILITY_TTL_INVALID"
    }

    data object AgentProbeOutputTokensInvalid : ConfigError {
        override val code = "AGENT_PROBE_OUTPUT_TOKENS_INVALID"
    }

    data object AnnouncementsVisibleSecondsInvalid : ConfigError {
        override val code = "ANNOUNCEMENTS_VISIBLE_SECONDS_INVALID"
    }

    data object ReportingCapNegative : ConfigError {
        override val code = "REPORTING_CAP_NEGATIVE"
    }

    data object ReportingSampleRateInvalid : ConfigError {
        override val code = "REPORTING_SAMPLE_RATE_INVALID"
    }

    data object ReportingFreezeSecondsInvalid : ConfigError {
        override val code = "REPORTING_FREEZE_SECONDS_INVALID"
    }

    data object ReportingBreadcrumbsInvalid : ConfigError {
        override val code = "REPORTING_BREADCRUMBS_INVALID"
    }

    data object ReportingQueueInvalid : ConfigError {
        override val code = "REPORTING_QUEUE_INVALID"
    }

    data object ReportingSendIntervalInvalid : ConfigError {
        override val code = "REPORTING_SEND_INTERVAL_INVALID"
    }

    data object ReportingMessageMaxInvalid : ConfigError {
        override val code = "REPORTING_MESSAGE_MAX_INVALID"
    }

    data object HelpNotesLaunchDelayInvalid : ConfigError {
        override val code = "HELP_NOTES_LAUNCH_DELAY_INVALID"
    }

    data object HelpNotesIntervalInvalid : ConfigError {
        override val code = "HELP_NOTES_INTERVAL_INVALID"
    }

    data object ChatTipsUrlNotHttps : ConfigError {
        override val code = "CHAT_TIPS_URL_NOT_HTTPS"
    }

    data object ChatTipsTimingInvalid : ConfigError {
        override val code = "CHAT_TIPS_TIMING_INVALID"
    }

    data object AnswerTablesBoundInvalid : ConfigError {
        override val code = "ANSWER_TABLES_BOUND_INVALID"
    }

    data object TemporalStaleAfterInvalid : ConfigError {
        override val code = "TEMPORAL_STALE_AFTER_INVALID"
    }

    data object TemporalBoostInvalid : ConfigError {
        override val code = "TEMPORAL_BOOST_INVALID"
    }

    /**
     * Declaration order is not strictly grouped: this help-notes case sits after the temporal
     * errors rather than beside the other help-notes ones. Order has no effect on matching, so new
     * cases can go anywhere in the body.
     */
    data object HelpNotesTimeoutInvalid : ConfigError {
        override val code = "HELP_NOTES_TIMEOUT_INVALID"
    }

    data object HelpDocsTimeoutInvalid : ConfigError {
        override val code = "HELP_DOCS_TIMEOUT_INVALID"
    }

    data object HelpDocsBoundInvalid : ConfigError {
        override val code = "HELP_DOCS_BOUND_INVALID"
    }

    data object AgentRequestBoundInvalid : ConfigError {
        override val code = "AGENT_REQUEST_BOUND_INVALID"
    }

    data object AgentRequestModeRuleInvalid : ConfigError {
        override val code = "AGENT_REQUEST_MODE_RULE_INVALID"
    }

    data object AgentContextBoundInvalid : ConfigError {
        override val code = "AGENT_CONTEXT_BOUND_INVALID"
    }

    data object AgentExposureBoundInvalid : ConfigError {
        override val code = "AGENT_EXPOSURE_BOUND_INVALID"
    }

    data object AgentSummaryBoundInvalid : ConfigError {
        override val code = "AGENT_SUMMARY_BOUND_INVALID"
    }

    data object AgentSelfKnowledgePatternInvalid : ConfigError {
        override val code = "AGENT_SELF_KNOWLEDGE_PATTERN_INVALID"
    }

    data object AgentHelpLocaleInvalid : ConfigError {
        override val code = "AGENT_HELP_LOCALE_INVALID"
    }

    data object AgentDiagnosticsBoundInvalid : ConfigError {
        override val code = "AGENT_DIAGNOSTICS_BOUND_INVALID"
    }

    data object AgentTurnPlannerBoundInvalid : ConfigError {
        override val code = "AGENT_TURN_PLANNER_BOUND_INVALID"
    }

    /**
     * Unlike most tokens, which end in INVALID, NEGATIVE or TOO_SHORT, this one and the next end
     * in UNDECIDED and UNQUALIFIED. The suffix is only part of the literal and carries no meaning
     * the interface enforces.
     */
    data object AgentTurnPlannerModelUndecided : ConfigError {
        override val code = "AGENT_TURN_PLANNER_MODEL_UNDECIDED"
    }

    data object AgentTurnPlannerRouteUnqualified : ConfigError {
        override val code = "AGENT_TURN_PLANNER_ROUTE_UNQUALIFIED"
    }

    data object LocalLlmHeadroomNegative : ConfigError {
        override val code = "LOCAL_LLM_HEADROOM_NEGATIVE"
    }

    data object LocalLlmContextTooSmall : ConfigError {
        override val code = "LOCAL_LLM_CONTEXT_TOO_SMALL"
    }

    data object LocalLlmGpuLayersNegative : ConfigError {
        override val code = "LOCAL_LLM_GPU_LAYERS_NEGATIVE"
    }

    data object LocalLlmTimeoutInvalid : ConfigError {
        override val code = "LOCAL_LLM_TIMEOUT_INVALID"
    }

    data object LocalLlmBudgetInvalid : ConfigError {
        override val code = "LOCAL_LLM_BUDGET_INVALID"
    }

    /**
     * A new failure is added as another data object implementing ConfigError. It must override
     * code, because the interface gives that property no default, and it must be handled in every
     * exhaustive when over the type.
     */
    data object LocalLlmSamplingInvalid : ConfigError {
        override val code = "LOCAL_LLM_SAMPLING_INVALID"
    }
}
