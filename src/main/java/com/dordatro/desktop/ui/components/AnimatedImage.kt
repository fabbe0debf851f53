package com.dordatro.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.dordatro.desktop.ui.design.LocalReduceMotion
import kotlinx.coroutines.delay

/**
 * Renders an image that may animate, playing its frames in a loop. When the bytes
 * cannot be opened as frames, [fallback] is shown instead.
 */
@Composable
fun AnimatedImage(
    bytes: ByteArray,
    contentDescription: String,
    modifier: Modifier = Modifier,
    onFrame: ((Int) -> Unit)? = null,
    fallback: (@Composable () -> Unit)? = null,
) {
    val reduceMotion = LocalReduceMotion.current
    // ByteArray keys compare by identity, so a new array with equal content reopens the decoder.
    val decoder = remember(bytes) { FrameDecoder.open(bytes) }

    if (decoder == null) {
        fallback?.invoke()
        return
    }

    // Closes the old decoder whenever bytes change or this leaves composition.
    DisposableEffect(decoder) { onDispose { decoder.close() } }

    // Frame zero is decoded up front so something renders before the first delay
    // elapses. Under Reduce Motion that is the final frame.
    val ready = remember(decoder) { decoder.decode(if (reduceMotion) decoder.frameCount - 1 else 0) }
    var index by remember(decoder) { mutableIntStateOf(0) }

    // Keyed on reduceMotion as well, so toggling it cancels the loop and restarts either at frame
    // 0 or on the still.
    LaunchedEffect(decoder, reduceMotion) {
        if (reduceMotion) {
            // One still frame, no loop driving recomposition.
            val still = decoder.frameCount - 1
            if (decoder.decode(still)) index = still
            onFrame?.invoke(decoder.positionOf(still))
            return@LaunchedEffect
        }
        var i = 0
        while (true) {
            // A failed decode leaves index on the last good frame, but onFrame still fires and the
            // frame's delay still runs.
            if (decoder.decode(i)) index = i
            onFrame?.invoke(decoder.positionOf(i))
            delay(decoder.durationOf(i).toLong())
            // The wrap needs frameCount above zero, since `%` by zero throws. With 3 frames, i
            // runs 0, 1, 2, 0.
            i = (i + 1) % decoder.frameCount
        }
    }

    if (!ready) return
    // Keyed on the shown frame index so the image is rebuilt around each newly
    // decoded frame.
    key(index) {
        Image(
            bitmap = decoder.image,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Draws a still image decoded from [bytes]; draws nothing if they cannot be decoded.
 */
@Composable
fun StillImage(bytes: ByteArray, contentDescription: String, modifier: Modifier = Modifier) {
    val bitmap = remember(bytes) {
        // Any decode failure becomes null, and then nothing is drawn.
        runCatching { org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap() }
            .getOrNull()
    } ?: return
    Image(bitmap, contentDescription, modifier = modifier, contentScale = ContentScale.Fit)
}
