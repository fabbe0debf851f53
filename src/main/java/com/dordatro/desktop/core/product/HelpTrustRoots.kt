package com.dordatro.desktop.core.product

/**
 * The key id and base64-encoded public key that help content is verified against.
 * Only usable once both values are non-blank.
 */
data class HelpTrustRoots(
    val keyId: String,
    val publicKeyBase64: String,
) {
    /**
     * Whitespace-only values count as unset, so both fields need real content.
     */
    val isConfigured: Boolean
        get() = keyId.isNotBlank() && publicKeyBase64.isNotBlank()
}
