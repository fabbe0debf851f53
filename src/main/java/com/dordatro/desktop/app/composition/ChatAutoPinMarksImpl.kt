/*
 * Records, at most once per brain, that its first chat was auto-pinned, by adding the brain id
 * value to the settings store's autoPinnedFirstChat collection.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.data.chat.ChatAutoPinMarks
import com.dordatro.desktop.core.domain.ids.BrainId

/** Marks a brain's "first created chat" as auto-pinned in the desktop settingsStore. */
internal class ChatAutoPinMarksImpl(private val appDependencies: AppDependencies) : ChatAutoPinMarks {
    /**
     * Returns true only when this call added the id; if the id is already present, the settings
     * are returned unchanged and the result stays false.
     */
    override suspend fun claim(brainId: BrainId): Boolean {
        var claimed = false
        appDependencies.settingsStore.update { current ->
            if (brainId.value in current.autoPinnedFirstChat) {
                current
            } else {
                claimed = true
                current.copy(autoPinnedFirstChat = current.autoPinnedFirstChat + brainId.value)
            }
        }
        return claimed
    }
}
