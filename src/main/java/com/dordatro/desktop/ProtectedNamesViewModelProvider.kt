package com.dordatro.desktop

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.DocumentComponents
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.brains.ProtectedNamesViewModel

/**
 * One protected-names view model per brain, created on first use and kept in the given map.
 */
internal class ProtectedNamesViewModelProvider(
    private val protectedNamesViewModels: MutableMap<BrainId, ProtectedNamesViewModel>,
    private val runtime: AppRuntime,
    private val documentComponents: DocumentComponents,
) : (BrainId) -> ProtectedNamesViewModel {
    /**
     * Later calls for the same brain return the stored instance; nothing here removes entries, so
     * the map owns their lifetime.
     */
    override operator fun invoke(brainId: BrainId): ProtectedNamesViewModel =
        protectedNamesViewModels.getOrPut(brainId) {
            // Built on the runtime's scope, not a composition scope.
            ProtectedNamesViewModel(runtime.scope, brainId, documentComponents.pii.protectedNames)
        }
}
