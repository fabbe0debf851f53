package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Which of the agent-turn-speed changes are switched on. Each change has its
 * own flag so it can be turned off on its own.
 *
 * Defaults: on, except [cacheSteps] and [lightSteps].
 */
@Serializable
data class AgentSpeedConfig(
    // 1. Span cache.
    val spanCache: Boolean = true,

    // 2. Short control words for decisions and actions.
    val protocolWords: Boolean = true,

    // 3. Skip re-sending the fixed instruction each turn.
    val skipFixedInstruction: Boolean = true,

    // 4. The text of the fixed tools is remembered between turns.
    val fixedToolTextCache: Boolean = true,

    // 5. Finish when a call is repeated.
    val finishOnRepeatedCall: Boolean = true,

    // 6. Preload the detector.
    val preloadDetector: Boolean = true,

    // 7. The tool catalog is reused.
    val reuseCatalog: Boolean = true,

    // 8. Start the server run early.
    val earlyServerRun: Boolean = true,

    // 9. Detector window results are cached.
    val detectorWindowCache: Boolean = true,

    // 10. Searching in a known document is bounded.
    val boundFocusedSearch: Boolean = true,

    // tuning knob for the focused search
    val focusedSearchTurns: Int = AgentSpeedConfig.Companion.DEFAULT_FOCUSED_SEARCH_TURNS,

    // 11. Warm up on every entry.
    val warmOnEveryEntry: Boolean = true,

    // 12. Warm up on searching.
    val warmSearch: Boolean = true,

    // corrections to failure messages and logs
    val finishDiagnostics: Boolean = true,
    val trimCoverageReason: Boolean = true,
    val resolvePassageSource: Boolean = true,
    val repairDetailLogs: Boolean = true,

    // 13. Passage addresses and reads.
    val passageAddress: Boolean = true,
    val fullReads: Boolean = true,
    val focusedReadBytes: Int = AgentSpeedConfig.Companion.DEFAULT_FOCUSED_READ_BYTES,
    val focusedReadUnits: Int = AgentSpeedConfig.Companion.DEFAULT_FOCUSED_READ_UNITS,
    val focusedReadChars: Int = AgentSpeedConfig.Companion.DEFAULT_FOCUSED_READ_CHARS,
    val documentCard: Boolean = true,

    // recovery paths and smaller cuts
    val shortCursor: Boolean = true,
    val readDatingOnce: Boolean = true,
    val wholeSmallDocument: Boolean = true,
    val wholeDocumentBytes: Int = AgentSpeedConfig.Companion.DEFAULT_WHOLE_DOCUMENT_BYTES,
    val headingNotFound: Boolean = true,
    val clampCounts: Boolean = true,
    val plainIdentifiers: Boolean = true,
    val followContentsEntries: Boolean = true,
    val keyedPlaceholders: Boolean = true,
    val cacheSteps: Boolean = false,             // default OFF
    val lightSteps: Boolean = false,             // default OFF

    // Name the document from its title, not the file name.
    val titleNamesDocument: Boolean = true,

    // Start a new chat with the named documents seeded in it. Global switch.
    val namedDocumentsSeed: Boolean = true,
    // Seed value by value.
    val seedValueByValue: Boolean = true,
) {
    // Serialization fills any field missing from stored data with its default here, so a newly
    // added flag comes in at its default.
    companion object {
        /** The changes switched off; the tuning numbers and [seedValueByValue] keep their defaults. */
        val OFF = AgentSpeedConfig(
            spanCache = false,
            protocolWords = false,
            skipFixedInstruction = false,
            fixedToolTextCache = false,
            finishOnRepeatedCall = false,
            preloadDetector = false,
            reuseCatalog = false,
            earlyServerRun = false,
            detectorWindowCache = false,
            boundFocusedSearch = false,
            warmOnEveryEntry = false,
            warmSearch = false,
            finishDiagnostics = false,
            trimCoverageReason = false,
            resolvePassageSource = false,
            repairDetailLogs = false,
            passageAddress = false,
            fullReads = false,
            documentCard = false,
            shortCursor = false,
            readDatingOnce = false,
            wholeSmallDocument = false,
            headingNotFound = false,
            clampCounts = false,
            plainIdentifiers = false,
            followContentsEntries = false,
            keyedPlaceholders = false,
            cacheSteps = false,
            lightSteps = false,
            titleNamesDocument = false,
            namedDocumentsSeed = false,
        )

        /**
         * These are const so they are inlined where used. OFF is built above them yet still gets
         * these values through the default arguments. As plain vals they would still be
         * uninitialized when OFF is created, so OFF would carry 0 for every tuning number.
         */
        const val DEFAULT_FOCUSED_SEARCH_TURNS = 3
        /**
         * Default for focusedReadBytes: 20 * 1024 = 20,480 bytes.
         */
        const val DEFAULT_FOCUSED_READ_BYTES = 20 * 1024
        const val DEFAULT_FOCUSED_READ_UNITS = 80
        /**
         * Default for focusedReadChars, counted in characters rather than bytes, so it is checked
         * separately from the 20,480-byte limit.
         */
        const val DEFAULT_FOCUSED_READ_CHARS = 18_000
        /**
         * Default for wholeDocumentBytes: 32 * 1024 = 32,768 bytes, which is above the 20,480-byte
         * focused read default.
         */
        const val DEFAULT_WHOLE_DOCUMENT_BYTES = 32 * 1024
    }
}
