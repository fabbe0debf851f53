/*
 * Declares one suspending operation that removes a Brain identified by its id.
 */
package com.dordatro.desktop.core.data.brain

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * Deletes a Brain.
 */
interface BrainDeleter {
    suspend fun delete(brainId: BrainId)
}
