package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Settings for the one-tap job prompts surface.
 *
 * A single [JobPlacement] decides where the prompts show. The derived
 * [onHome] / [onEmptyChat] flags let call sites read it as booleans.
 * The default shows them on Home and on the empty chat.
 */
@Serializable
data class JobPromptsConfig(
    /** Where the job-prompts surface shows (see [onHome] / [onEmptyChat]). */
    val placement: JobPlacement = JobPlacement.HOME_AND_CHAT,
) {
    /** Render on the Home workspace. */
    val onHome: Boolean get() = placement == JobPlacement.HOME_AND_CHAT

    /** Render on the empty chat. */
    val onEmptyChat: Boolean get() = placement != JobPlacement.OFF
}
