package com.dordatro.desktop.core.embedding

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Encodes embedding vectors to/from a compact binary BLOB. Vectors are stored
 * as densely packed little-endian float32 components, 4 bytes per component,
 * so a component's offset in a BLOB is simply `componentIndex * 4`.
 */
public object VectorCodec {

    /** Bytes occupied by one float component in the BLOB. */
    public const val BYTES_PER_COMPONENT: Int = 4

    /** Packs [vector] into a little-endian float32 BLOB of `4 * size` bytes. */
    public fun encode(vector: FloatArray): ByteArray {
        val buffer = ByteBuffer
            .allocate(vector.size * BYTES_PER_COMPONENT)
            .order(ByteOrder.LITTLE_ENDIAN)
        // The float view keeps the byte order set before it is created, so writes land
        // little-endian in the backing array.
        buffer.asFloatBuffer().put(vector)
        return buffer.array()
    }

    /**
     * Unpacks [bytes] (a little-endian float32 BLOB) back into a FloatArray of
     * [dimensions] components. Throws if [dimensions] is not positive or the
     * BLOB size doesn't match `dimensions * 4`.
     */
    public fun decode(bytes: ByteArray, dimensions: Int): FloatArray {
        require(dimensions > 0) { "dimensions must be positive" }
        // For example, 3 dimensions require exactly 12 bytes; shorter or longer BLOBs are
        // rejected, not truncated.
        require(bytes.size == dimensions * BYTES_PER_COMPONENT) {
            "vector BLOB is ${bytes.size} bytes; expected ${dimensions * BYTES_PER_COMPONENT}"
        }
        val out = FloatArray(dimensions)
        // Order precedes asFloatBuffer; otherwise the view reads big-endian.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(out)
        return out
    }
}
