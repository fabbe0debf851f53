/*
 * Builds the Support settings screen and the `mailto:` links it and other contact points open.
 * Every link comes from one private builder that percent-encodes the subject and body, so spaces
 * become `%20`. The screen is a stateless composable: the caller passes a `SupportInfo` plus
 * callbacks, and a nullable callback hides its whole row or group. Only the developer reset keeps
 * local state: a confirm dialog and a failure flag that live inside its own composable.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ConsequenceNote
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.FormPage
import com.dordatro.desktop.ui.components.SettingRow
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.design.DordatroSpacing
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * A `mailto:` link to the support address, with the version line at the end of
 * the body.
 */
fun supportMailto(info: SupportInfo): String {
    // The two leading blank lines leave room for the user's message above the `--` separator, with
    // the version line under it.
    val body = "\n\n--\n${info.versionLine}"
    return mailto(info.email, "Dordatro question", body)
}

/**
 * A `mailto:` link for reporting an AI answer. The answer itself is not
 * attached; the body asks the user to paste it if they want to share it.
 */
fun reportAnswerMailto(email: String, versionLine: String): String {
    val body = "What was wrong with the answer?\n\n" +
        "The answer is not attached. Paste it here if you want us to see it.\n\n" +
        "--\n$versionLine"
    // Nothing from the answer goes into the link; only the prompt text and the version line are
    // sent.
    return mailto(email, "Report an AI answer", body)
}

/** The longest error code kept in a contact subject line. */
private const val MAX_CONTACT_CODE = 64

/**
 * The subject line for a contact `mailto:` link. The code is upper-cased,
 * reduced to letters, digits, `_` and `:`, and cut to [MAX_CONTACT_CODE].
 */
fun contactSubject(place: String, code: String?): String {
    // Uppercasing runs before the filter, so lowercase letters survive. For example, "net-err 42"
    // becomes "NET-ERR 42" and then "NETERR42". A null code, or one made only of other characters,
    // ends up empty.
    val cleaned = code.orEmpty().uppercase()
        .filter { it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == ':' }
        .take(MAX_CONTACT_CODE)
    // An empty cleaned code picks the wording without a code, so a subject never carries a blank
    // code slot.
    return if (cleaned.isEmpty()) {
        Strings.contactSubjectNoCode(place)
    } else {
        Strings.contactSubject(cleaned, place)
    }
}

/** A `mailto:` link for a contact form, sharing the Support body's inline version. */
fun contactMailto(email: String, versionLine: String, place: String, code: String?): String {
    // The body has the same shape as the one in `supportMailto`: two blank lines, the `--`
    // separator, then the version line.
    return mailto(email, contactSubject(place, code), "\n\n--\n$versionLine")
}

/** The mailto construction written once; every contact path funnels through it. */
private fun mailto(email: String, subject: String, body: String): String {
    // Only the subject and body are encoded; the address is inserted exactly as given.
    return "mailto:$email?subject=${subject.mailtoEncode()}&body=${body.mailtoEncode()}"
}

/**
 * [URLEncoder] produces form encoding, where spaces become `+`; in a `mailto`
 * link spaces are written as `%20` instead.
 */
private fun String.mailtoEncode(): String {
    // For example, "Report an AI answer" is encoded as "Report+an+AI+answer" and then becomes
    // "Report%20an%20AI%20answer". A literal `+` in the input is already `%2B` before the replace
    // runs, so only spaces are turned into `%20`. Newlines come out as `%0A`.
    return URLEncoder.encode(this, StandardCharsets.UTF_8).replace("+", "%20")
}

/**
 * The screen holds no state of its own. Every action goes back to the caller, except the two Copy
 * buttons, which write straight to the clipboard.
 */
@Composable
fun SupportSettingsScreen(
    info: SupportInfo,
    onWriteEmail: () -> Unit,
    onOpenHelp: () -> Unit,
    onShowLog: () -> Unit,
    /** When present, the Developer group with the reset action is shown. */
    onResetComputer: (() -> Boolean)? = null,
    /**
     * When present, the Classic import row is shown; [canImportFromClassic]
     * enables its button.
     */
    onImportFromClassic: (() -> Unit)? = null,
    canImportFromClassic: Boolean = true,
) {
    // The clipboard is read once per composition and shared by both Copy buttons.
    val clipboard = LocalClipboardManager.current
    FormPage {
        FormGroup(title = "Get help") {
            SettingRow(
                label = "Email support",
                description = info.email,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm), verticalAlignment = Alignment.Top) {
                    AppButton("Copy", onClick = { clipboard.setText(AnnotatedString(info.email)) }, style = ButtonStyle.Secondary, accessibilityLabel = "Copy the support email address")
                    AppButton("Write Email", onClick = onWriteEmail, style = ButtonStyle.Secondary)
                }
            }
            SettingRow(
                label = "Help center",
                description = "Guides and answers at help.example/docs",
            ) {
                AppButton("Open", onClick = onOpenHelp, style = ButtonStyle.Secondary, accessibilityLabel = "Open the help center")
            }
            // The row appears only when the caller supplies the import callback. When importing is
            // not allowed, the button is disabled and the description says what to do instead.
            if (onImportFromClassic != null) {
                SettingRow(
                    label = "Import from Dordatro Classic",
                    description = if (canImportFromClassic) {
                        "Bring your Brains and their files over from Dordatro Classic."
                    } else {
                        "Switch to your personal workspace to import from Classic."
                    },
                ) {
                    AppButton(
                        "Import\u2026",
                        onClick = onImportFromClassic,
                        style = ButtonStyle.Secondary,
                        enabled = canImportFromClassic,
                        accessibilityLabel = "Import from Dordatro Classic",
                    )
                }
            }
        }
        FormGroup(title = "When you report a problem") {
            SettingRow(
                label = "Log file",
                description = if (info.logAvailable) {
                    "A record of what the app did, with no document text in it. Attach it to your email."
                } else {
                    "There is no log file yet. It starts the first time Dordatro runs."
                },
            ) {
                // The button label follows the platform's file manager. The button stays disabled
                // until a log file exists, which matches the description above.
                AppButton(
                    if (info.onWindows) "Show in Explorer" else "Show in Finder",
                    onClick = onShowLog,
                    style = ButtonStyle.Secondary,
                    enabled = info.logAvailable,
                )
            }
            SettingRow(
                label = "Version",
                description = info.versionLine,
            ) {
                AppButton(
                    "Copy",
                    onClick = { clipboard.setText(AnnotatedString(info.versionLine)) },
                    style = ButtonStyle.Secondary,
                    accessibilityLabel = "Copy the version",
                )
            }
        }
        // The Developer group is shown only when a reset callback is passed in.
        if (onResetComputer != null) {
            DeveloperGroup(onWindows = info.onWindows, onResetComputer = onResetComputer)
        }
    }
}

@Composable
private fun DeveloperGroup(onWindows: Boolean, onResetComputer: () -> Boolean) {
    // `confirming` controls whether the dialog is shown. `failed` records that the last confirm
    // returned false. Both values survive recomposition but reset if the group leaves the
    // composition.
    var confirming by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    FormGroup(title = "Developer") {
        SettingRow(
            label = Strings.supportResetLabel(onWindows),
            description = "Removes everything Dordatro saved on this computer and signs you out. " +
                "Only shown when running from source.",
        ) {
            // Clearing `failed` before reopening means an error from an earlier attempt never
            // shows in a fresh dialog.
            AppButton(
                "Reset",
                onClick = {
                    failed = false
                    confirming = true
                },
                style = ButtonStyle.Destructive,
                accessibilityLabel = Strings.supportResetLabel(onWindows),
            )
        }
    }

    if (confirming) {
        // Confirming does not clear `confirming`. If the callback returns false, the dialog stays
        // open and shows the error line, and the user can retry or cancel. Cancel only closes the
        // dialog; the next Reset click clears `failed`.
        ResetComputerDialog(
            onWindows = onWindows,
            failed = failed,
            onCancel = { confirming = false },
            // The reset callback returns false when it could not be started.
            onConfirm = { failed = !onResetComputer() },
        )
    }
}

@Composable
private fun ResetComputerDialog(
    onWindows: Boolean,
    failed: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // `onCancel` is passed both as the dialog's own cancel handler and as the Cancel action, so
    // dismissing the dialog has the same effect as pressing Cancel.
    AppDialog(
        Strings.supportResetTitle(onWindows),
        onCancel,
        DialogAction("Reset and Quit", onConfirm),
        DialogAction("Cancel", onCancel),
        true,
        true,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
            AppText("Every Brain, chat and setting on this computer is deleted, you are signed out, and saved API keys are removed. An installed Dordatro on this computer loses them too. Changes that have not synced are lost.")
            AppText("Downloaded AI models are kept.")
            AppText("Dordatro quits now. Start it again from source within 30 minutes and it opens as a new user. To test the free trial again, sign in with an email you have not used before.")
            ConsequenceNote("This cannot be undone.")
            // This line appears only after a confirm whose callback returned false.
            if (failed) {
                StatusLine(
                    kind = StatusKind.Error,
                    text = "The reset could not be started. Nothing was removed.",
                )
            }
        }
    }
}
