package com.dordatro.desktop.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data

/**
 * An animated image's frames. Frames decode on demand into a single reused bitmap, so memory
 * stays constant however long the animation runs.
 */
class FrameDecoder private constructor(
    private val codec: Codec,
) : AutoCloseable {
    val frameCount: Int = codec.frameCount

    /** Per-frame duration in milliseconds, floored at one animation tick so a zero delay cannot spin. */
    private val durations: IntArray = codec.framesInfo
        .map { it.duration.coerceAtLeast(MIN_FRAME_MILLIS) }
        .toIntArray()

    /** Accumulated start time of every frame, so the loop can map elapsed time to a frame. */
    private val starts: IntArray =
        IntArray(frameCount).also { array ->
            var acc = 0
            // Durations 100, 0→16, 50 give starts 0, 100, 116, for a 166 ms loop.
            for (i in 0 until frameCount) {
                array[i] = acc
                acc += durations[i]
            }
        }

    fun durationOf(index: Int): Int = durations[index]

    fun positionOf(index: Int): Int = starts[index]

    /**
     * Sized once from the codec's imageInfo, so every frame decodes into the same pixels that
     * image already wraps.
     */
    private val bitmap: Bitmap = Bitmap().also { it.allocPixels(codec.imageInfo) }
    val image: ImageBitmap = bitmap.asComposeImageBitmap()

    val width: Int get() = codec.imageInfo.width

    val height: Int get() = codec.imageInfo.height

    /** Decodes [index] into the reused bitmap; false when the codec refuses the frame. */
    fun decode(index: Int): Boolean =
        runCatching {
            codec.readPixels(bitmap, index)
            // Marks the pixels changed so copies cached from the previous frame are refreshed.
            bitmap.notifyPixelsChanged()
        }.isSuccess

    override fun close() {
        bitmap.close()
        codec.close()
    }

    companion object {
        private const val MIN_FRAME_MILLIS = 16

        fun open(bytes: ByteArray): FrameDecoder? =
            runCatching {
                val codec = Codec.makeFromData(Data.makeFromBytes(bytes))
                // Zero frames gives null, as does any exception raised while parsing the bytes.
                if (codec.frameCount < 1) null else FrameDecoder(codec)
            }.getOrNull()
    }
}
