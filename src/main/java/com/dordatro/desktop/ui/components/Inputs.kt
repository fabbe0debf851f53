package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The app's text input. Wraps [OutlinedTextField] but applies the design system: a surface
 * container with an ink focus border, a [FieldKind]-driven keyboard/visual transform so password
 * and URL fields behave, the body text role, an optional hint placeholder and a caption error line.
 *
 * State is hoisted. Enter calls [onSubmit] (Shift+Enter is left to a multi-line field), Escape
 * calls [onCancel]. Only the colour slots set below are overridden; the rest keep Material's defaults.
 * */
@Composable
public fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    hint: String? = null,
    error: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    kind: FieldKind = FieldKind.Text,
    onSubmit: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    autoFocus: Boolean = false,
) {
    val colors = DordatroTheme.colors
    val focus = remember { FocusRequester() }
    // LaunchedEffect runs after composition, so the requester is already attached by the modifier
    // below. Keyed on Unit, it runs once each time this branch enters composition, not on every
    // recomposition.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    // Keep the caret where the user left it. The value is tracked upstream as a plain String, so
    // rebuilding a TextFieldValue from it with a fresh `TextRange(value.length)` would snap the caret
    // to the end on every keystroke. Instead keep a local TextFieldValue whose selection is preserved,
    // reset only when the upstream value is set from outside (text changed that this field didn't produce).
    var edited by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // When the local copy still matches the upstream text, its caret and selection are kept.
    // Otherwise the value was replaced from outside, so the caret goes to the end. For example,
    // with a local "abc" and the caret at 1, an upstream "abc" keeps the caret at 1, while an
    // upstream "" shows "" with the caret at 0.
    val shown = if (edited.text == value) edited else TextFieldValue(value, TextRange(value.length))

    val type = DordatroTheme.type
    val shape = DordatroShapes.control
    val visual =
        when (kind) {
            // Secret fields are masked on screen. Text and Uri fields show their characters as
            // typed.
            FieldKind.Secret -> PasswordVisualTransformation()
            FieldKind.Text, FieldKind.Uri -> VisualTransformation.None
        }
    val keyboard =
        when (kind) {
            FieldKind.Text -> KeyboardType.Text
            FieldKind.Uri -> KeyboardType.Uri
            FieldKind.Secret -> KeyboardType.Password
        }
    // `Go` only when there's somewhere to go.
    val imeAction = if (onSubmit != null) ImeAction.Go else ImeAction.Default

    Column(modifier) {
        if (label != null) {
            AppText(label, role = TextRole.Caption, tone = ContentTone.Secondary)
            Spacer(Modifier.padding(DordatroSpacing.xxs))
        }
        OutlinedTextField(
            value = shown,
            onValueChange = { produced ->
                // Forward only genuine text changes; selection-only moves stay local so a click repositions
                // the caret without re-rendering the owner.
                edited = produced
                if (produced.text != shown.text) onValueChange(produced.text)
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // This runs in the preview pass, before the text field handles the key, so
                        // a consumed key never reaches the field.
                        when {
                            // In a single-line field Enter always submits. In a multi-line field
                            // only a plain Enter submits, and Shift+Enter falls through so the
                            // field inserts a newline. Returning true consumes the key so a
                            // submitted Enter never also edits the text.
                            event.key == Key.Enter && onSubmit != null && (singleLine || !event.isShiftPressed) -> {
                                onSubmit()
                                true
                            }

                            // Escape is consumed only when there is a cancel handler. Without one
                            // it returns false and continues to other key handlers.
                            event.key == Key.Escape && onCancel != null -> {
                                onCancel()
                                true
                            }

                            else -> {
                                // Every other key is left to the field so typing and navigation
                                // work as usual.
                                false
                            }
                        }
                    },
            enabled = enabled,
            textStyle = type.body,
            placeholder =
                hint?.let {
                    { Text(it, style = DordatroTheme.type.body, color = colors.contentSecondary) }
                },
            isError = error != null,
            singleLine = singleLine,
            visualTransformation = visual,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = imeAction),
            keyboardActions = KeyboardActions(onGo = { onSubmit?.invoke() }),
            shape = shape,
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    disabledContainerColor = colors.surfaceRaised,
                    cursorColor = colors.ink,
                    focusedBorderColor = colors.ink,
                    unfocusedBorderColor = colors.hairline,
                    errorBorderColor = colors.signalError,
                ),
        )
        // An assertive live region makes screen readers announce the error as soon as it appears.
        if (error != null) {
            AppText(
                text = error,
                role = TextRole.Caption,
                tone = ContentTone.Error,
                modifier = Modifier.padding(top = DordatroSpacing.xs).semantics { liveRegion = LiveRegionMode.Assertive },
            )
        }
    }
}

// ── Choice rows: checkbox / radio / switch ─────────────────────────────────
//
// Each renders an indicator with a label (+ optional caption) beside it; the whole row is the
// click target.

/** A checkbox row: a leading checkbox with the label beside it. */
@Composable
public fun CheckboxRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true,
) {
    // The row owns the toggle and the checkbox gets a null callback. That gives one click target
    // and one semantics node, so a click toggles exactly once.
    ChoiceRow(
        modifier =
            modifier
                .handCursor(enabled)
                .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        label = label,
        description = description,
        enabled = enabled,
        control = { Checkbox(checked = checked, onCheckedChange = null, enabled = enabled) },
    )
}

/**
 * A radio row: a leading indicator, an optional [accessory] (e.g. a shortcut keycap), then [label]
 * with an optional caption coloured by [descriptionTone].
 * */
@Composable
public fun RadioRow(
    label: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true,
    accessory: (@Composable () -> Unit)? = null,
    descriptionTone: ContentTone? = ContentTone.Secondary,
) {
    // As with the checkbox, selection lives on the row and the indicator takes no clicks of its
    // own.
    ChoiceRow(
        modifier =
            modifier
                .handCursor(enabled)
                .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onSelect),
        label = label,
        description = description,
        enabled = enabled,
        accessory = accessory,
        descriptionTone = descriptionTone,
        control = { RadioButton(selected = selected, onClick = null, enabled = enabled) },
    )
}

/** A switch row: a trailing on/off [Switch] (label leads, control trails). */
@Composable
public fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true,
) {
    // The switch takes no clicks itself, so the whole row, label included, flips it once.
    ChoiceRow(
        modifier =
            modifier
                .handCursor(enabled)
                .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        label = label,
        description = description,
        enabled = enabled,
        trailing = true,
        control = { Switch(checked = checked, onCheckedChange = null, enabled = enabled) },
    )
}

/** Shared row chrome for the three choice controls: control → gap → label/description. */
@Composable
private fun ChoiceRow(
    modifier: Modifier,
    label: String,
    description: String?,
    enabled: Boolean,
    /** When true the control trails the text (switch); when false it leads (checkbox, radio). */
    trailing: Boolean = false,
    /** Optional content placed just before the text (e.g. a radio's shortcut keycap). */
    accessory: (@Composable () -> Unit)? = null,
    /** Colour of the description line. */
    descriptionTone: ContentTone? = ContentTone.Secondary,
    /** Colour of the label line while enabled. */
    labelTone: ContentTone? = ContentTone.Primary,
    control: @Composable () -> Unit,
) {
    // The minimum height keeps a label-only row as tall as a row with a description.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = DordatroSizes.rowHeight)
                .padding(vertical = DordatroSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A leading control is followed by the gap. A trailing control gets the gap before it, so
        // the spacing between control and text is the same either way.
        if (!trailing) {
            control()
            Spacer(Modifier.width(DordatroSpacing.sm))
        }
        // The accessory sits after a leading control and before the text, with its own gap.
        if (accessory != null) {
            accessory()
            Spacer(Modifier.width(DordatroSpacing.sm))
        }
        // The text column takes all remaining width, which pushes a trailing control to the row's
        // end edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
            // A disabled label is always Secondary, whatever labelTone is.
            AppText(
                label,
                tone = if (enabled) labelTone else ContentTone.Secondary,
            )
            if (description != null) {
                AppText(description, role = TextRole.Caption, tone = descriptionTone)
            }
        }
        if (trailing) {
            Spacer(Modifier.width(DordatroSpacing.sm))
            control()
        }
    }
}
