/*
 * Click handler that does nothing for any thread id passed in.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.ChatThreadId

internal object BrainDetailClickHandler : (ChatThreadId) -> Unit {
    override fun invoke(it: ChatThreadId) = Unit
}
