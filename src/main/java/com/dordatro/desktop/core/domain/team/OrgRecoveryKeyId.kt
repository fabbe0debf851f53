/*
 * Recovery key identifier checked on construction. Anything other than exactly 64 lowercase hex
 * characters throws IllegalArgumentException, so uppercase hex must be lowercased before wrapping.
 */
package com.dordatro.desktop.core.domain.team

@JvmInline
value class OrgRecoveryKeyId(val value: String) {
    init {
        require(value.length == HEX_LENGTH && value.all { it in '0'..'9' || it in 'a'..'f' }) {
            "OrgRecoveryKeyId must be $HEX_LENGTH lowercase hex characters"
        }
    }

    companion object {
        private const val HEX_LENGTH = 64
    }
}
