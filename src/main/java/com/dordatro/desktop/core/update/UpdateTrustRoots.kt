package com.dordatro.desktop.core.update

/**
 * Pinned trust anchors for update verification: the Base64-encoded signing public key
 * and the Apple Team ID expected on the signed bundle.
 */
data class UpdateTrustRoots(
    val publicKeyBase64: String,
    val appleTeamId: String,
) {
    companion object {
        const val PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEAJn1rpUD/5KZkK61G/wXr+ksj04ReaU+221852ybD7Mk="
        const val APPLE_TEAM_ID = "APPLE_TEAM_ID_PLACEHOLDER"

        /**
         * This single instance is built from the pinned constants above, so editing those
         * constants changes production verification.
         */
        val production: UpdateTrustRoots = UpdateTrustRoots(
            publicKeyBase64 = PUBLIC_KEY_BASE64,
            appleTeamId = APPLE_TEAM_ID,
        )
    }
}
