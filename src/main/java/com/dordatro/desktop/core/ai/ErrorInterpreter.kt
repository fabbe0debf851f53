package com.dordatro.desktop.core.ai

/**
 * Per-gateway mapping from a transport-level failure to a provider-agnostic
 * [AIError].
 */
interface ErrorInterpreter {

    /**
     * For a non-2xx response: given the raw [status] and [body], produce the
     * [AIError].
     */
    fun interpretHttpFailure(status: Int, body: String?): AIError

    /**
     * Whether a 2xx body should be read and checked for an error frame.
     */
    val readsErrorBody: Boolean

    /**
     * Interprets a 2xx payload as an error frame and returns its [AIError], or
     * `null` when the payload is not an error frame.
     */
    fun interpretErrorFrame(payload: String): AIError?

    // Error code read from the response body, when present.
    fun wireCode(body: String?): String? = null

    // Upstream HTTP status read from the response body, when present.
    fun upstreamStatus(body: String?): Int? = null

    // Error message read from the response body, when present.
    fun wireMessage(body: String?): String? = null

    /**
     * False unless an interpreter overrides it. Like the body readers above, the default adds no
     * behavior, so only an override marks an interpreter as the Dordatro gateway.
     */
    val isDordatroGateway: Boolean
        get() = false
}
