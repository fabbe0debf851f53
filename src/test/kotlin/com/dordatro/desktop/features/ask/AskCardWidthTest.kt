/*
 * Checks that the run-prompt card and the sign-in gate card each lay out at exactly the reading
 * maximum width inside a ChatLane of a wide scene. widthInLane hosts the given content in a custom
 * Layout, renders the scene once, and returns the widest child measured.
 */
package com.dordatro.desktop.features.ask

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.use
import com.dordatro.desktop.core.agent.prompt.HelpDocsSearchPrompt
import com.dordatro.desktop.ui.components.ChatLane
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme
import kotlin.test.Test
import kotlin.test.assertEquals

/** The Ask screen's cards in the chat lane of a wide window, drawn off screen at density 1. */
class AskCardWidthTest {
    private fun widthInLane(content: @Composable () -> Unit): Int {
        // Stays -1 if measurement never runs, so the assertion fails instead of matching a
        // default.
        var width = -1
        ImageComposeScene(1400, 900) {
            DordatroTheme {
                ChatLane {
                    Layout(content) { measurables, constraints ->
                        val placeables = measurables.map { it.measure(constraints) }
                        width = placeables.maxOf { it.width }
                        layout(width, placeables.sumOf { it.height }) { placeables.forEach { it.place(0, 0) } }
                    }
                }
            }
        }.use { scene -> scene.render() }
        return width
    }

    @Test
    fun `a run prompt card and a sign-in gate card keep to the reading width in a wider lane`() {
        // The Dp value is compared directly with pixel widths, which holds only at density 1.
        val reading = DordatroSizes.contentMaxReading.value.toInt()
        val prompt = HelpDocsSearchPrompt.PROMPT
        val runPrompt = RunPromptUi("run:p1", prompt, RunPromptTexts.PRODUCTION.of(prompt))

        assertEquals(reading, widthInLane { RunPromptCard(runPrompt, {}) })
        assertEquals(reading, widthInLane { SignInGateCard(SignInGateUi.Offered, {}) })
    }
}
