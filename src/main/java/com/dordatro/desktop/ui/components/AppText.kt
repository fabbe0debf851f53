package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/*
 * Text primitives. A call site names a [TextRole] and a [ContentTone] rather than a color or font;
 * the mapping from those to theme tokens lives in this file.
 */

/** The theme color a [ContentTone] resolves to. Reads [DordatroTheme.colors]. */
@Composable
fun ContentTone?.color(): Color {
    val c = DordatroTheme.colors
    // The when has no else, so adding a ContentTone entry fails to compile until it is mapped
    // here.
    return when (this) {
        ContentTone.Primary -> c.content
        ContentTone.Secondary -> c.contentSecondary
        ContentTone.Ink -> c.ink
        ContentTone.OnInk -> c.onInk
        ContentTone.Error -> c.signalError
        ContentTone.Warn -> c.signalWarn
        ContentTone.Ok -> c.signalOk
        // No tone reads as the primary content colour.
        null -> c.content
    }
}

/** The style a [TextRole] resolves to. */
@Composable
fun TextRole?.style(): TextStyle {
    val t = DordatroTheme.type
    // The when has no else, so every new TextRole must be given a theme style here.
    return when (this) {
        TextRole.Display -> t.display
        TextRole.Title -> t.title
        TextRole.Body -> t.body
        TextRole.Reading -> t.reading
        TextRole.Excerpt -> t.excerpt
        TextRole.Caption -> t.caption
        TextRole.Locator -> t.locator
        // No role reads as body text.
        null -> t.body
    }
}

/**
 * Composes [text] in a [role] and [tone]. A limited [maxLines] ends in an ellipsis. [selectable]
 * wraps the text in a [SelectionContainer] so it can be highlighted and copied.
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    role: TextRole? = TextRole.Body,
    tone: ContentTone? = ContentTone.Primary,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign = TextAlign.Start,
    selectable: Boolean = false,
) {
    val drawn: @Composable () -> Unit = {
        Text(
            text = text,
            modifier = modifier,
            color = tone.color(),
            style = role.style(),
            textAlign = align,
            overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
    // modifier is applied to the Text inside the lambda, not to the SelectionContainer, so
    // callers' semantics and layout land on the text itself.
    if (selectable) SelectionContainer { drawn() } else drawn()
}

/**
 * Text whose first run equal to [mark] is drawn in the content color on the theme's ink-wash
 * background. When [mark] does not occur, the text is shown plain.
 */
@Composable
fun MarkedText(
    text: String,
    mark: String,
    modifier: Modifier = Modifier,
    role: TextRole = TextRole.Reading,
    tone: ContentTone = ContentTone.Secondary,
) {
    val c = DordatroTheme.colors
    // indexOf finds only the first occurrence, so later repeats of mark stay plain. An empty mark
    // matches at index 0 and styles an empty run, so the text looks plain.
    val start = text.indexOf(mark)
    val annotated = buildAnnotatedString {
        if (start < 0) {
            append(text)
        } else {
            append(text.substring(0, start))
            // The span's color overrides the tone color for the marked run only.
            withStyle(SpanStyle(color = c.content, background = c.inkWash)) { append(mark) }
            append(text.substring(start + mark.length))
        }
    }
    Text(
        text = annotated,
        modifier = modifier,
        color = tone.color(),
        style = role.style(),
    )
}

/**
 * A full-width section label in [TextRole.Title], with an optional [trailing] slot placed at the
 * end of the row.
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(top = DordatroSpacing.sm, bottom = DordatroSpacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            title,
            role = TextRole.Title,
            // Announced as a heading, so a screen reader can jump from one section to the next.
            modifier = Modifier.semantics { heading() },
        )
        if (trailing != null) {
            // Padding on all sides gives the spacer a size of 2 × xs in both axes. That keeps at
            // least that gap between a long title and the trailing slot when SpaceBetween has no
            // slack.
            Spacer(Modifier.padding(DordatroSpacing.xs))
            trailing()
        }
    }
}

/** A secondary-tone "Label:" followed on the same row by its value. */
@Composable
fun LabeledValue(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        // The colon is added here, so callers pass the label without one.
        AppText("$label:", tone = ContentTone.Secondary)
        AppText(value)
    }
}

/** A single-line reference set in the [TextRole.Locator] face; [tone] defaults to [ContentTone.Ink]. */
@Composable
fun LocatorLabel(
    text: String,
    modifier: Modifier = Modifier,
    tone: ContentTone = ContentTone.Ink,
) {
    // Because maxLines is 1 rather than Int.MAX_VALUE, AppText ends an overlong reference in an
    // ellipsis.
    AppText(text, modifier, role = TextRole.Locator, tone = tone, maxLines = 1)
}

/**
 * A literal line set in the [TextRole.Locator] face and always selectable. The optional [spokenAs]
 * becomes the content description read by a screen reader instead of the drawn text.
 */
@Composable
fun CodeLine(
    text: String,
    modifier: Modifier = Modifier,
    tone: ContentTone = ContentTone.Primary,
    spokenAs: String? = null,
) {
    val withSpoken = if (spokenAs != null) {
        // This semantics modifier is passed through to the Text, so the description sits on the
        // text node inside the selection container.
        modifier.semantics { contentDescription = spokenAs }
    } else {
        modifier
    }
    AppText(text, modifier = withSpoken, role = TextRole.Locator, tone = tone, selectable = true)
}

/**
 * A [Text] with an explicit [TextStyle] and [Color], reading no role — for call sites that must
 * supply the style and color themselves.
 */
@Composable
fun StyledText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = style,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
    )
}
