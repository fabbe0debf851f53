/*
 * Hands a model's download-progress launch entirely to mirrorInstallerState and returns its
 * result.
 */
package com.dordatro.desktop.core.ai.local

private suspend fun LocalModelManager.launchDownloadProgress(model: LocalModelEntry) = mirrorInstallerState(model)
