/*
 * Wraps the document components' catch-up after revive as a suspend callable object.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.DocumentComponents

internal class CatchUpAfterReviveAction(
    private val documentComponents: DocumentComponents,
) {
    suspend operator fun invoke() {
        documentComponents.catchUpAfterRevive()
    }
}
