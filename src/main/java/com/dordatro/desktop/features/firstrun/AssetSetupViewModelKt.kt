@file:JvmName("AssetSetupViewModelKt")

package com.dordatro.desktop.features.firstrun

import kotlin.ranges.coerceIn

/**
 * Derives the screen's item checklist from the inventory's pending set plus
 * install progress. The boundary is positional: the first [published] pending
 * assets are checked off, the rest wait, and — only while the engine is actually
 * downloading — the active asset is the boundary one whose purpose the progress
 * names. Everything else pending shows as waiting, never labelled with a live fraction.
 */
internal fun assetSetupItems(
    required: List<RequiredAsset>,
    phase: AssetSetupPhase,
    published: Int,
): List<AssetSetupItem> {
    val pending = required.filterNot { it.installed }
    // Binding the payload to a local val lets the downloading branch smart-cast it.
    val downloading = phase as? AssetSetupPhase.Downloading
    // Only the pending asset at the boundary can be active, and only while its purpose matches the
    // progress.
    val active = pending.getOrNull(published)?.takeIf { it.purpose == downloading?.purpose }
    // Bytes of the pending assets already published, subtracted so the active item
    // gets its own fraction.
    val donePending = pending.take(published).sumOf { it.bytes }
    // Example: pending sizes 100, 200, 300, published 1, bytesDone 150 gives the 200-byte item
    // (150 - 100) / 200 = 0.25.
    return required.map { asset ->
        val pendingIndex = pending.indexOfFirst { it === asset }
        val state = when {
            asset.installed || phase is AssetSetupPhase.Done -> AssetItemState.Installed
            pendingIndex < published -> AssetItemState.Installed
            asset === active -> AssetItemState.Downloading
            else -> AssetItemState.Waiting
        }
        AssetSetupItem(
            purpose = asset.purpose,
            bytes = asset.bytes,
            state = state,
            fraction = if (state == AssetItemState.Downloading && downloading != null && asset.bytes > 0) {
                ((downloading.bytesDone - donePending) / asset.bytes.toFloat()).coerceIn(0f, 1f)
            } else {
                // Zero-byte assets get no fraction, avoiding a division by zero.
                null
            },
        )
    }
}
