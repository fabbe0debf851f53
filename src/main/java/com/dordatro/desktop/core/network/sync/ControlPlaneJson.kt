/*
 * Sets the two Json flags the control-plane client relies on when it decodes replies and encodes
 * requests.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.json.JsonBuilder

/**
 * The Json settings of the control-plane client: unknown fields in replies are skipped, and
 * request bodies carry every field, even ones left at their default value.
 */
internal fun configureJson(jsonBuilder: JsonBuilder) {
    jsonBuilder.ignoreUnknownKeys = true
    jsonBuilder.encodeDefaults = true
}
