package com.dordatro.desktop.core.ai

/** Maps HTTP failures to errors by status code alone; error bodies are not read. */
internal class ProviderStatusInterpreter(
    private val invalidKeyStatuses: Set<Int>,
) : ErrorInterpreter {
    override val readsErrorBody: Boolean
        get() = false

    override fun interpretHttpFailure(
        status: Int,
        body: String?,
    ): AIError =
        if (status in invalidKeyStatuses) {
            // An empty invalidKeyStatuses never yields AuthenticationFailed; every status then
            // goes to statusOnlyError.
            AIError.AuthenticationFailed
        } else {
            statusOnlyError(status)
        }

    /**
     * Error frames are never mapped to an error here.
     */
    override fun interpretErrorFrame(payload: String): AIError? = null
}
