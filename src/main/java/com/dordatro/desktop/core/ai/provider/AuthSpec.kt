package com.dordatro.desktop.core.ai.provider

import kotlinx.serialization.Serializable

/** How the API key is sent. `header`/`prefix` describe the header the key is put into: the request
 *  carries `header: prefix + key` — by default `Authorization: Bearer <key>`.
 *
 *  The prefix is used VERBATIM, never trimmed. */
@Serializable
data class AuthSpec(
    val header: String = "Authorization",
    val prefix: String = "Bearer ",
) {
    /**
     * A `header` must be a header NAME: not blank and without whitespace.
     */
    fun validate(): List<String> = buildList {
        // isBlank also catches the empty string. The prefix is not checked, so header "X-Api-Key"
        // with prefix "" sends "X-Api-Key: <key>".
        if (header.isBlank() || header.any { it.isWhitespace() }) add("auth.header must be a header name")
    }

    /** `prefix + key` — the value placed in the [header]. */
    fun headerValue(key: String): String = prefix + key
}
