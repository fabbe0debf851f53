/*
 * Turns on the DORDATRO_AI route from the activation form. It activates under a device name,
 * persists and shows the route, then reloads with a usage refresh. A failure before the persist
 * leaves the stored route unchanged and ends the form's progress with an error.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.billing.AccountException
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal class AiSettingsActivation(private val ports: DordatroAiSettingsPorts, private val activation: ActivationUi, private val viewModel: AiSettingsViewModel) {
  suspend operator fun invoke() {
    try {
        // A blank or whitespace-only device name falls back to the default display name.
        val name = activation.deviceName.trim().ifEmpty { defaultDeviceDisplayName() }
        // Every step after this runs only if activate returns normally.
        ports.activate(name)
        // A successful activation switches the persisted route to Dordatro AI.
        viewModel.settingsStore.update { it.copy(aiRoute = AiRoute.DORDATRO_AI.name) }
        // A fresh ActivationUi keeps only the device name, resetting every other activation field.
        viewModel.state.update {
            it.copy(
                activation = ActivationUi(it.activation.deviceName),
                route = AiRoute.DORDATRO_AI,
            )
        }
        // This call is still inside the try, so an exception from the reload reaches the catch
        // blocks below after the route has already switched.
        viewModel.loadDordatro(refreshUsage = true)
    } catch (ce: CancellationException) {
        // Rethrown so a cancelled coroutine ends instead of falling into the Exception branch
        // below as an activation failure.
        throw ce
    } catch (e: AccountException) {
        // Account errors map to their own message.
        viewModel.state.update { it.copy(activation = it.activation.copy(inProgress = false), error = viewModel.activationError(e)) }
    } catch (e: Exception) {
        // Any other failure reports only the exception's class name.
        val detail = e::class.simpleName ?: "UNKNOWN"
        // Example: an IllegalStateException reports ActivationFailed("IllegalStateException"); an
        // anonymous class has no simpleName and reports UNKNOWN.
        viewModel.state.update {
            it.copy(
                activation = it.activation.copy(inProgress = false),
                error = AiSettingsUiError.ActivationFailed(detail),
            )
        }
    }
  }

}
