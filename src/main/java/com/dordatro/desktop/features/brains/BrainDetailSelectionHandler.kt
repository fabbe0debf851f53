/*
 * Handler that takes a thread id and pinned flag, and does nothing on any call.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.ChatThreadId

internal object BrainDetailSelectionHandler : (ChatThreadId, Boolean) -> Unit {
    override fun invoke(unused: ChatThreadId, pinned: Boolean) = Unit
}
