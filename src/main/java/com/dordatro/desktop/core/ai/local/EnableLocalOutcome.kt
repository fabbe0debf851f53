package com.dordatro.desktop.core.ai.local

/** Result of enabling local AI. */
sealed interface EnableLocalOutcome {
    /** The download of [model] ([bytes] in size) needs explicit confirmation. */
    data class ConfirmDownload(val model: LocalModelEntry, val bytes: Long) : EnableLocalOutcome
    /** Local AI was resumed. */
    data object Resumed : EnableLocalOutcome
    /** The machine's [memory] cannot run local AI. */
    data class Unsupported(val memory: SystemMemory) : EnableLocalOutcome
}
