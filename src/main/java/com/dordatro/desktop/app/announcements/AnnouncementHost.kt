package com.dordatro.desktop.app.announcements

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.core.settings.AnnouncementsConfig
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import kotlinx.coroutines.delay

private val MAX_WIDTH = 380.dp

private const val MILLIS_PER_SECOND = 1_000L

/**
 * Muestra la primera notificación en cola como **pill** flotante.
 *
 * Decide **qué** hay y **cuándo** se va; **no** se posiciona ni lee la configuración por sí misma
 * (recibe [AnnouncementsConfig]). Si la notificación trae acción, ejecutarla también la descarta.
 *
 * - **Pausa al hover** si [AnnouncementsConfig.pauseOnHover].
 * - **× cerrar**: si [AnnouncementsConfig.closeButton], el pill lleva un `Dismiss` que la descarta de
 *   inmediato.
 */
@Composable
internal fun AnnouncementHost(
    center: AnnouncementCenter,
    config: AnnouncementsConfig,
    modifier: Modifier = Modifier,
) {
    val queue by center.queue.collectAsState()
    // An empty queue renders nothing and starts no timer. Only the head of the queue is shown, and
    // later items wait until it is dismissed.
    val current = queue.firstOrNull() ?: return

    // Re-lanza el temporizador por notificación.
    key(current.id) {
        // Because this sits inside the key, each notification starts with fresh hover state.
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        // With pauseOnHover off, this is always false, so hovering never restarts the timer.
        val paused = hovered && config.pauseOnHover
        // Mientras está en pausa no corre el temporizador; al reanudar arranca de nuevo.
        LaunchedEffect(paused) {
            if (!paused) {
                // Per-notification seconds override the config value and become milliseconds, so 5
                // seconds gives a delay of 5000 ms. Zero dismisses on the next resume.
                delay((current.visibleSeconds ?: config.visibleSeconds) * MILLIS_PER_SECOND)
                // If the notification was already dismissed, its id key changes first and this
                // effect is cancelled before it gets here.
                center.dismiss(current.id)
            }
        }

        val colors = DordatroTheme.colors
        // Pill flotante: card + sombra-card + hairline.
        // `hoverable` (no `clickable`): solo observa el hover para pausar el timer SIN robar los clicks a la
        // acción contextual, que es la superficie interactiva real.
        Box(
            modifier = modifier
                .widthIn(max = MAX_WIDTH)
                .shadow(DordatroSizes.shadowCard, DordatroShapes.pane)
                .clip(DordatroShapes.pane)
                .background(colors.surfaceCard)
                .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pane)
                .hoverable(interactionSource = interaction)
                .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.xs),
        ) {
            // El botón final del `StatusLine` lleva el cierre y su label.
            StatusLine(
                kind = current.kind,
                text = current.text,
                actionLabel = current.action?.label,
                onAction = current.action?.let { action ->
                    remember(action, center, current) {
                        {
                            // The action runs before the dismiss, so if it throws, the
                            // notification stays queued.
                            action.run()
                            center.dismiss(current.id)
                        }
                    }
                },
                dismissLabel = if (config.closeButton) "Dismiss" else null,
                onDismiss = remember(center, current) { { center.dismiss(current.id) } }.takeIf { config.closeButton },
            )
        }
    }
}
