package com.dordatro.desktop.core.data.team

class OrganizationDirectoryKey private constructor(private val secret: ByteArray) {
    // The block gets a copy of the secret that is zeroed once it returns.
    internal fun <T> use(block: (ByteArray) -> T): T {
        val copy = secret.copyOf()
        return try { block(copy) } finally { copy.fill(0) }
    }

    override fun toString(): String = "OrganizationDirectoryKey(REDACTED)"

    companion object {
        fun fromBytes(bytes: ByteArray): OrganizationDirectoryKey {
            // Only 32-byte keys are accepted, and the bytes are copied so later caller changes
            // cannot alter the key.
            require(bytes.size == 32)
            return OrganizationDirectoryKey(bytes.copyOf())
        }
    }
}
