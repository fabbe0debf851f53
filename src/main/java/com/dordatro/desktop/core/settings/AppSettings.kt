package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * User preferences that persist across app restarts.
 */
@Serializable
public data class AppSettings(
    /**
     * Base URL for AI requests. Null when none has been set.
     */
    val aiBaseUrl: String? = null,
    /**
     * Last-selected model id. Null means no explicit selection.
     */
    val aiModelId: String? = null,
    /**
     * Last-selected LLM provider. Null means none selected.
     */
    val aiProviderId: String? = null,
    /**
     * Last-selected model name for the active provider. Null means none selected.
     */
    val aiModelName: String? = null,
    /**
     * Provider ids that have a saved API key. Distinct from [aiConnectedProviderIds].
     */
    val aiKeySavedProviderIds: List<String> = emptyList(),
    /**
     * Provider ids whose connection is recorded as working.
     */
    val aiConnectedProviderIds: List<String> = emptyList(),
    /**
     * The last-used scope brain set. Empty = no scope override.
     */
    val lastUsedScopeBrainIds: List<String> = emptyList(),
    /**
     * Persisted sync server URL. Null = not set.
     */
    val syncServerUrl: String? = null,
    /**
     * Persisted AI route. Null = not yet chosen.
     */
    val aiRoute: String? = null,
    /**
     * PII protection for cloud calls. Defaults ON.
     */
    val cloudPiiProtection: Boolean = true,
    /**
     * Assistant toggles: a "double-check answers" pass and inline citations, both off by default.
     */
    val doubleCheckAnswers: Boolean = false,
    val showInlineCitations: Boolean = false,
    /**
     * Export preferences: whether sources are included (defaults ON) and the last chosen folder.
     */
    val exportIncludeSources: Boolean = true,
    val exportLastFolder: String? = null,
    /**
     * UI state: sidebar visibility, the brain-list sort order, the app-wide text scale
     * (defaults 1.0), the sidebar width (null = not set), and Reduce Motion.
     */
    val sidebarVisible: Boolean = true,
    val brainSortOrder: String? = null,
    val textScale: Float = 1.0f,
    val sidebarWidth: Float? = null,
    val reduceMotion: Boolean = false,
    /**
     * Quit-confirm preference. Defaults ON.
     */
    val confirmQuit: Boolean = true,
    /**
     * Persisted appearance mode. Null = not set.
     */
    val appearance: String? = null,
    /**
     * Persisted accent colour id. Null = not set.
     */
    val accent: String? = null,
    /**
     * Last-visited Settings pane id. Null = not set.
     */
    val settingsPane: String? = null,
    /**
     * The release version the user chose to skip. Null = no skip.
     */
    val skippedUpdateVersion: String? = null,
    /**
     * Stored agent attestation records.
     */
    val agentAttestations: List<EligibilityAttestationRecord> = emptyList(),
    /**
     * When assets were installed. Null = not recorded.
     */
    val assetsInstalledAt: String? = null,
    /**
     * The OCR languages the user chose. Empty = none chosen.
     */
    val ocrLanguages: List<String> = emptyList(),
    /**
     * The last-picked AI policy mode per team.
     */
    val teamAiPolicyModes: Map<String, String> = emptyMap(),
    /**
     * The id of the active local model. Null = none active.
     */
    val localModelId: String? = null,
    /**
     * Timestamp stamped when onboarding was completed. Null = not yet completed.
     */
    val onboardingCompletedAt: String? = null,
    /**
     * When the user's first account sign-in happened. Null until the user signs in.
     */
    val accountFirstSignedInAt: String? = null,
    /**
     * When the trial days left were last reported. Null = never.
     */
    val trialDaysLeftReportedOn: String? = null,
    /**
     * Usage reporting switch: true = on, false = off, null = never set (treated as on, see [reportsOn]).
     */
    val reportingEnabled: Boolean? = null,
    /**
     * The install identity used for usage reports.
     */
    val reportingInstallId: String? = null,
    /**
     * Dismissed attention items with their recorded values.
     */
    val dismissedAttention: Map<String, Int> = emptyMap(),
    /**
     * Brain ids already auto-pinned, so the auto-pin happens only once per id.
     */
    val autoPinnedFirstBrain: Set<String> = emptySet(),
    /**
     * Chat ids already auto-pinned, so the auto-pin happens only once per id.
     */
    val autoPinnedFirstChat: Set<String> = emptySet(),
    /**
     * Brain ids for which a "grow" prompt should be offered.
     */
    val growPromptBrainIds: Set<String> = emptySet(),
    /**
     * Brain ids the user opted into auto-sync.
     */
    val autoSyncBrainIds: Set<String> = emptySet(),
    /**
     * Last auto-sync run time per brain id.
     */
    val autoSyncLastRun: Map<String, Long> = emptyMap(),
    /**
     * Persisted auto-sync cursor per brain id.
     */
    val autoSyncCursor: Map<String, String> = emptyMap(),
    /**
     * Last saved auto-sync entitlement per brain id.
     */
    val autoSyncEntitlement: Map<String, SavedAutoSyncEntitlement> = emptyMap(),
    /**
     * The user's last answers to the run prompt, keyed per choice.
     */
    val runPromptChoices: Map<String, String> = emptyMap(),
) {
    /**
     * Whether usage reporting is on: only an explicit `false` turns it off.
     */
    public val reportsOn: Boolean get() = reportingEnabled != false

    // Default is built from the constructor defaults alone, so every nullable field is null and
    // every list, set and map is empty. Its switches come out as cloudPiiProtection,
    // exportIncludeSources, sidebarVisible and confirmQuit on, doubleCheckAnswers,
    // showInlineCitations and reduceMotion off, and textScale 1.0. Because reportingEnabled is
    // null here, reportsOn reads true for the default settings. The instance is created once with
    // the companion and shared by every caller. Since every property is a val, a changed setting
    // is a new instance made with copy, and Default keeps its values.
    public companion object {
        /** Default settings. */
        public val Default: AppSettings = AppSettings()
    }
}
