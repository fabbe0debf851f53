/*
 * Runs one settings operation and folds its outcome into the view model's state, choosing the
 * error by exception type.
 */
package com.dordatro.desktop.features.settings

import kotlinx.coroutines.flow.update

/**
 * Every outcome clears inProgress; only a failure sets an error.
 */
internal class AiSettingsOperationRun(private val block: suspend () -> Unit, private val viewModel: AiSettingsViewModel) {
  suspend operator fun invoke() {
    try {
        block()
        // Success copies only inProgress, so an error already in state stays shown.
        viewModel.state.update {
            it.copy(
                inProgress = false,
            )
        }
    } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException from block is reported as a blank key.
        viewModel.state.update {
            it.copy(
                inProgress = false,
                error = AiSettingsUiError.KeyBlank,
            )
        }
    } catch (e: Exception) {
        // This broader branch must stay after the IllegalArgumentException one, or every failure
        // would read as SaveFailed.
        viewModel.state.update {
            it.copy(
                inProgress = false,
                error = AiSettingsUiError.SaveFailed,
            )
        }
    }
  }
}
