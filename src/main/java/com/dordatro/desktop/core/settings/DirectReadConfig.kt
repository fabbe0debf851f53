package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Settings for Direct Read mode: [maxCharacters] limits how much text is read.
 */
@Serializable
data class DirectReadConfig(val maxCharacters: Int = 20000) {
    /**
     * The default of 20000 characters is well above this minimum of 1000.
     */
    companion object {
        /** Smallest allowed value for [maxCharacters]. */
        const val MIN_MAX_CHARACTERS = 1000
    }
}
