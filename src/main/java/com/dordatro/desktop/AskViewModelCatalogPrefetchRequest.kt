/*
 * Wraps a CatalogPrefetch as a plain () -> Unit, so holders can trigger a prefetch through a
 * function value.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.ai.dordatro.CatalogPrefetch

/** Requests the Dordatro catalog prefetch. */
internal class AskViewModelCatalogPrefetchRequest(
    private val receiver: CatalogPrefetch,
) : () -> Unit {
    override operator fun invoke() {
        receiver.request()
    }
}
