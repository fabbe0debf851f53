package com.dordatro.desktop.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry in a content parts array (`content: [{type, text, ...}]`).
 * Only the text shape is used.
 *
 * `cache_control` marks a prompt-cache breakpoint; [text] sets it to
 * `ephemeral` when `cacheBreakpoint` is true and leaves it null otherwise.
 */
@Serializable
internal data class WireContentPartDto(
    val type: String,
    val text: String,
    @SerialName("cache_control")
    val cacheControl: WireCacheControlDto? = null,
) {
    companion object {
        /**
         * Type tag for the text shape, the only shape the factory builds.
         */
        const val TEXT_PART = "text"
        /**
         * Text is stored exactly as given; empty or blank strings are neither trimmed nor
         * rejected.
         */
        fun text(text: String, cacheBreakpoint: Boolean): WireContentPartDto =
            WireContentPartDto(
                type = TEXT_PART,
                text = text,
                cacheControl = if (cacheBreakpoint) WireCacheControlDto(WireCacheControlDto.EPHEMERAL) else null,
            )
    }
}
