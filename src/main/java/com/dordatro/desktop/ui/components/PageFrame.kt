package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Screen-level page scaffold — scroll body + header band (title + meta + actions)
 * + optional sticky band below.
 */

/**
 * The page gutter: a fixed fraction of the window width, clamped to a floor and a ceiling.
 * [GUTTER_SHARE] is the whole rule — widen the window and the gutter widens with it until it hits
 * [GUTTER_MAX], so the measure holds and the margins grow instead. The floor keeps a compact window
 * from running the text into the scrollbar.
 */
private val GUTTER_SHARE = 0.10f
/**
 * With a 0.10 share the floor rules below 200dp of width, and the ceiling rules from 1280dp up. At
 * 600dp the gutter is 60dp.
 */
private val GUTTER_MIN: Dp = 20.dp
private val GUTTER_MAX: Dp = 128.dp

/**
 * The page gutter for a band width — the share, clamped: below the clamp it is strictly increasing,
 * above it it holds at [GUTTER_MAX].
 */
fun pageGutter(width: Dp): Dp =
    (width * GUTTER_SHARE).coerceIn(GUTTER_MIN, GUTTER_MAX)

/** The page gutter — [DesignPage] publishes it. */
val LocalPageGutter: ProvidableCompositionLocal<Dp> = compositionLocalOf { 20.dp }

/** What a design column may be — the rail and the body meet the gutter at the same left edge. */
private val ColumnMax: Dp = 1080.dp

/**
 * No inset card inside the frame; the page + its scroll body are one surface, so header / body /
 * sticky band share the same background.
 */
@Composable
fun DesignPage(
    title: String,
    meta: String?,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    /** Sticky band pinned below the header band. */
    underBand: (@Composable () -> Unit)? = null,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = DordatroTheme.colors
    // maxWidth is the full page width, so every band derives its gutter from the window and not
    // from its own content.
    BoxWithConstraints(modifier.fillMaxSize().background(c.surface)) {
        // One gutter for the whole page, so the header, every sticky band and the scrolled body sit on
        // the same wrap and a wide window widens the page's margins instead of the reading measure.
        val gutter = pageGutter(maxWidth)
        // PageMeasure reads its default gutter from here. Outside a DesignPage the local falls
        // back to 20dp, the same as GUTTER_MIN.
        CompositionLocalProvider(LocalPageGutter provides gutter) {
            Column(Modifier.fillMaxSize()) {
                // Header band — own padding, NOT a scroll child, so it stays put.
                PageMeasure(gutter, fill = false) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                top = 30.dp,
                                // bottom-0 when a sticky band follows.
                                bottom = if (underBand == null) 22.dp else 0.dp,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        leading?.invoke()
                        // The weighted title column takes whatever space is left, so the actions
                        // stay at the right edge and a long title ellipsizes instead of pushing
                        // them out.
                        Column(Modifier.weight(1f)) {
                            Text(
                                title, style = DordatroTheme.type.pageTitle, color = c.content,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                modifier = Modifier.semantics { heading() },
                            )
                            meta?.let {
                                Text(
                                    it, style = DordatroTheme.type.meta, color = c.contentSecondary,
                                    maxLines = 2,
                                    // Same stack either way; only the gap under the title tightens.
                                    modifier = Modifier.padding(top = if (leading != null) 7.dp else 8.dp),
                                )
                            }
                        }
                        // With a leading slot the actions drop 4dp to line up with the title.
                        Row(
                            Modifier.padding(top = if (leading != null) 4.dp else 0.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) { actions() }
                    }
                }
                // Sticky band pinned below the header, above the scroller.
                underBand?.invoke()
                // weight(1f) comes before the scroll modifier so the viewport is bounded by the
                // height left under the header and any sticky band.
                val body = Modifier.weight(1f).fillMaxWidth()
                // verticalScroll hands its child an unbounded height, so a scrolling body cannot
                // fill the viewport. PageMeasure therefore fills only when scrolling is off.
                val scrolled = if (scrollable) body.verticalScroll(rememberScrollState()) else body
                Box(scrolled) {
                    PageMeasure(gutter, fill = !scrollable) {
                        Column(
                            if (scrollable) Modifier.fillMaxWidth() else Modifier.fillMaxSize(),
                        ) {
                            content()
                            // Scrolled pages get trailing room below the last item. Fixed pages
                            // fill the viewport and need none.
                            if (scrollable) Spacer(Modifier.height(40.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Centres a screen to the page gutter and the shared column max-width — the header, the sticky bands
 * and every body must meet at the same left edge, so the reading column cannot grow past the rest of
 * the page as the window widens.
 */
@Composable
fun PageMeasure(gutter: Dp = LocalPageGutter.current, fill: Boolean = false, content: @Composable () -> Unit) {
    // No horizontal scroll — size to the measure.
    Box(
        (if (fill) Modifier.fillMaxSize() else Modifier.fillMaxWidth()).padding(horizontal = gutter),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The outer box takes the gutter, and this box caps the column at ColumnMax and centres
        // it. At 1600dp the gutter is 128dp, leaving 1344dp; the 1080dp column then sits with
        // 132dp of slack on each side.
        Box(
            (if (fill) Modifier.fillMaxSize() else Modifier.fillMaxWidth()).widthIn(max = ColumnMax),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}
