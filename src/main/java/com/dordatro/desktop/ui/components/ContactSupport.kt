package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * A path from anywhere in the app to "Contact Us". The host handles the
 * problem described by [ContactRequest]; null when no support path is installed.
 */
val LocalContactSupport = staticCompositionLocalOf<((ContactRequest) -> Unit)?> { null }

/** A quiet "Contact Us" action, or null when no support path is installed. */
@Composable
internal fun contactUsAction(place: String, code: String?): (() -> Unit)? {
    // Returns null before building any lambda, so callers can hide the action entirely. The
    // request function is captured at composition.
    val request = LocalContactSupport.current ?: return null
    return { request(ContactRequest(place = place, code = code)) }
}

/**
 * "Contact Us" for a surface that has no error to describe. Hidden when no
 * support path is installed.
 */
@Composable
internal fun ContactUsButton(place: String, code: String?) {
    // Returning early here emits nothing, so the button is absent rather than disabled.
    val onClick = contactUsAction(place, code) ?: return
    AppButton(text = "Contact Us", onClick = onClick, style = ButtonStyle.Quiet, accessibilityLabel = "Email Dordatro support about this problem")
}

/**
 * The support dialog: name the address, offer to copy it, and let the user
 * write an email. If no mail app opens, an error line is shown instead of closing.
 */
@Composable
fun ContactSupportDialog(
    email: String,
    onWriteEmail: () -> Boolean,
    onDismiss: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // The label switches to "Copied" after the first copy and stays that way for the life of this
    // dialog.
    var copied by remember { mutableStateOf(false) }
    // Once set, openFailed is never cleared while the dialog stays composed. A later successful
    // Write Email closes the dialog rather than hiding the line.
    var openFailed by remember { mutableStateOf(false) }
    // Write Email closes the dialog only when onWriteEmail returns true. On false it sets
    // openFailed and stays open, so the user can still copy the address.
    AppDialog(
        title = "Contact Us",
        onDismiss = onDismiss,
        dismiss = DialogAction(label = "Close", onClick = onDismiss),
        confirm = DialogAction(
            label = "Write Email",
            onClick = {
                if (onWriteEmail()) onDismiss() else openFailed = true
            },
        ),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
            AppText("Email us and tell us what you were doing. A real person reads every message.")
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                AppText(email)
                AppButton(
                    text = if (copied) "Copied" else "Copy",
                    onClick = {
                        clipboard.setText(AnnotatedString(email))
                        copied = true
                    },
                    style = ButtonStyle.Secondary,
                    accessibilityLabel = "Copy the support email address",
                )
            }
            AppText(
                text = "The email names the problem and your Dordatro version. Nothing from your documents or questions is added.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
            if (openFailed) {
                StatusLine(
                    kind = StatusKind.Error,
                    text = "No mail app opened. Copy the address and write to us from any email.",
                )
            }
        }
    }
}
