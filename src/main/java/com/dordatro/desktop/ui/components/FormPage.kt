package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics

import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Patrones de Preferencias / paneles de formulario.
 *
 * [FormPage] es la página estándar de un panel de Preferencias: área con scroll,
 * contenido acotado a un ancho cómodo de lectura y organizado en secciones de la
 * segunda rampa de espaciado. [SettingRow] y [AccentChoice] son bloques de
 * formulario compartidos.
 */

/** Página de formulario con scroll; las secciones se apilan con la segunda rampa. */
@Composable
fun FormPage(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxSize comes before verticalScroll so the scroll viewport has a bounded height; padding
    // comes after it, so the padding scrolls with the content instead of staying fixed.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(DordatroSpacing.xxxl),
    ) {
        // The width cap applies to this inner column only, so the scroll area still fills the
        // panel.
        Column(
            modifier = Modifier.widthIn(max = DordatroSizes.contentMaxReading),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxl),
            content = content,
        )
    }
}

/**
 * Fila etiquetada de un formulario: etiqueta (cuerpo) + descripción opcional a la
 * izquierda y un control [trailing] a la derecha.
 */
@Composable
fun SettingRow(
    label: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    trailing: @Composable () -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = DordatroSizes.rowHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.lg),
    ) {
        // weight(1f) gives the text column all the width left after the trailing control, so long
        // labels wrap rather than push the control off the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        ) {
            AppText(label, role = TextRole.Body)
            if (description != null) {
                AppText(
                    description,
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                )
            }
        }
        trailing()
    }
}

/**
 * Selector de acento mediante muestras de color: casilla en el tono del acento
 * según el modo del tema, borde en el color de contenido mientras está elegida y
 * etiqueta accesible dada por [label], con el estado de selección en la semántica.
 */
@Composable
fun AccentChoice(
    accents: List<DordatroAccent>,
    selected: DordatroAccent,
    onSelect: (DordatroAccent) -> Unit,
    label: (DordatroAccent) -> String,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        accents.forEach { accent ->
            val chosen = accent == selected
            // clip comes before background so the fill takes the control shape, and the border
            // below reuses that shape so the ring matches the clipped corners.
            Box(
                Modifier
                    .size(DordatroSizes.minHitTarget)
                    .clip(DordatroShapes.control)
                    .background(accent.ink(dark = colors.isDark))
                    .then(
                        if (chosen) {
                            // The ring shows only on the chosen swatch; other swatches add an
                            // empty Modifier, leaving the chain unchanged.
                            Modifier.border(DordatroSizes.focusRing, colors.content, DordatroShapes.control)
                        } else {
                            Modifier
                        },
                    )
                    .handCursor()
                    .clickable(role = Role.RadioButton) { onSelect(accent) }
                    .semantics {
                        // Together with Role.RadioButton, this lets assistive tools report the
                        // swatches as radio options and say which one is selected.
                        this.selected = chosen
                        contentDescription = label(accent)
                    },
            )
        }
    }
}
