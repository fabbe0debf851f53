package com.dordatro.desktop.core.data.team

/**
 * Holds a 32-byte brain key. [use] hands out a copy that is zeroed afterwards,
 * and [toString] never reveals the key.
 */
class TeamBrainKey private constructor(private val secret: ByteArray) {
    /**
     * The block must not keep the array past its return; the copy is zeroed even when the block
     * throws.
     */
    internal fun <T> use(block: (ByteArray) -> T): T {
        val copy = secret.copyOf()
        try {
            return block(copy)
        } finally {
            copy.fill(0)
        }
    }

    override fun toString(): String = "TeamBrainKey(REDACTED)"

    companion object {
        fun fromBytes(bytes: ByteArray): TeamBrainKey {
            require(bytes.size == 32)
            // Copying keeps later changes to the caller's array from altering the stored key.
            return TeamBrainKey(bytes.copyOf())
        }
    }
}
