/*
 * Applies a confirmed rename by passing the action's id and title to the chat repository.
 */
package com.dordatro.desktop.features.ask

internal suspend fun AskViewModel.renameThreadConfirmed(action: AskAction.RenameThreadConfirmed) {
    chatRepository.renameThread(action.id, action.title)
}
