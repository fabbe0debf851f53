/*
 * Renders AiSettingsScreen inside DordatroTheme on an ImageComposeScene and records every action
 * the screen sends.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.ui.design.DordatroTheme
import kotlin.test.Test
import kotlin.test.assertTrue

/**
 * The AI pane composed and drawn off screen with the own-key route chosen, a saved key and a model
 * list long enough for its filter: the cards, the key section and the lazy model list inside the
 * scrolling page lay out together, and opening the pane asks the view model to load.
 */
class AiSettingsScreenRenderTest {
    @Test
    fun `the AI pane draws the own-key card with its model list`() {
        // Ten models, named m1 to m10, fill the list that the filter needs.
        val state = AiSettingsUiState(
            route = AiRoute.OWN_KEY,
            dordatroAvailable = true,
            localSupported = true,
            keyIsSet = true,
            providers = listOf(OwnKeyProviderUi("stand-in", "Stand-in", true, null, false)),
            selectedProviderId = "stand-in",
            models = (1..10).map { OwnKeyModelUi("m$it", "Model $it", false) },
        )
        // Collects every action the screen emits while it is composed.
        val actions = mutableListOf<AiSettingsAction>()
        // One render of a 1200 by 2400 scene composes the whole page, and use disposes the scene
        // afterwards.
        ImageComposeScene(1200, 2400) {
            DordatroTheme { AiSettingsScreen(state, { actions += it }) }
        }.use { scene -> scene.render() }
        // Only ScreenOpened is required; the test does not check any other recorded actions.
        assertTrue(AiSettingsAction.ScreenOpened in actions)
    }
}
