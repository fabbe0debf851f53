package com.dordatro.desktop.core.ai.local

/**
 * Stable, machine-readable local-LLM failure codes, so callers can switch on
 * the code instead of parsing message text.
 */
sealed interface LocalLlmError {
    /** Stable `SCREAMING_SNAKE_CASE` code. */
    val code: String

    // download

    data object FileCorrupt : LocalLlmError {
        /**
         * Code strings are the stable contract callers switch on, and LocalLlmException uses them
         * as its message, so renaming one breaks those callers.
         */
        override val code = "LOCAL_LLM_FILE_CORRUPT"
    }

    /** Not enough free disk: [missingBytes] more are needed. */
    data class DownloadDiskFull(val missingBytes: Long) : LocalLlmError {
        override val code = "LOCAL_LLM_DOWNLOAD_DISK_FULL"
    }

    /**
     * httpStatus is nullable, so this error can be reported even when no HTTP status is available.
     */
    data class DownloadServerError(val httpStatus: Int?) : LocalLlmError {
        override val code = "LOCAL_LLM_DOWNLOAD_SERVER_ERROR"
    }

    data object DownloadNetwork : LocalLlmError {
        override val code = "LOCAL_LLM_DOWNLOAD_NETWORK"
    }

    data object DownloadCancelled : LocalLlmError {
        override val code = "LOCAL_LLM_DOWNLOAD_CANCELLED"
    }

    data object DownloadAlreadyRunning : LocalLlmError {
        override val code = "LOCAL_LLM_DOWNLOAD_ALREADY_RUNNING"
    }

    /** The download destination was not writable. */
    data object DownloadNotWritable : LocalLlmError {
        override val code = "LOCAL_LLM_DOWNLOAD_NOT_WRITABLE"
    }

    // engine / runtime

    data object EngineBinaryMissing : LocalLlmError {
        override val code = "LOCAL_LLM_ENGINE_BINARY_MISSING"
    }

    /**
     * exitCode is nullable, so an engine exit can be reported even when no exit code is known.
     */
    data class EngineExited(val exitCode: Int?) : LocalLlmError {
        override val code = "LOCAL_LLM_ENGINE_EXITED"
    }

    data object EngineStartTimeout : LocalLlmError {
        override val code = "LOCAL_LLM_ENGINE_START_TIMEOUT"
    }

    /** The engine may not be restarted any more. */
    data object EngineRestartBudgetExhausted : LocalLlmError {
        override val code = "LOCAL_LLM_ENGINE_RESTART_BUDGET_EXHAUSTED"
    }

    /** Not enough free memory to load the model. */
    data object InsufficientMemory : LocalLlmError {
        override val code = "LOCAL_LLM_INSUFFICIENT_MEMORY"
    }

    data object ModelNotInstalled : LocalLlmError {
        override val code = "LOCAL_LLM_MODEL_NOT_INSTALLED"
    }
}
