/*
 * Holds a PKCE verifier and its challenge, always reporting the S256 method.
 */
package com.dordatro.desktop.core.auth

internal data class PkceChallenge(
    val verifier: String,
    val challenge: String,
) {
    /** Always `S256` — see [Pkce.generate]. */
    val method: String
        get() = "S256"
}
