package com.dordatro.desktop.features.ask

// Delete the thread named by a confirmed delete action.
internal suspend fun AskViewModel.deleteThreadConfirmed(action: AskAction.DeleteThreadConfirmed) {
    // Failures from deleteThread are not caught here and reach the caller.
    chatRepository.deleteThread(action.id)
}
