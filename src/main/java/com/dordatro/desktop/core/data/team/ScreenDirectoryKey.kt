package com.dordatro.desktop.core.data.team

class ScreenDirectoryKey private constructor(private val secret: ByteArray) {
    companion object {
        fun fromBytes(bytes: ByteArray): ScreenDirectoryKey {
            // Only 32-byte secrets are accepted.
            require(bytes.size == 32)
            // Copied so later changes to the caller's array cannot reach this key.
            return ScreenDirectoryKey(bytes.copyOf())
        }
    }

    // The block only sees a copy of the secret, which is wiped once it returns.
    internal fun <T> use(block: (ByteArray) -> T): T {
        val exposure = secret.copyOf()
        return try {
            block(exposure)
        } finally {
            exposure.fill(0)
        }
    }

    override fun toString(): String = "ScreenDirectoryKey(REDACTED)"
}
