/*
 * Renders the privacy settings page as a stateless form: the caller owns both switch values and
 * the install ID, and each switch only reports the new value through its callback, so the screen
 * changes only once the caller passes the updated state back. Three groups are stacked in this
 * order: usage reports with the install ID and its copy action, the help-docs search switch, and
 * an Auto Sync notice with no control.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.FormPage
import com.dordatro.desktop.ui.components.SettingRow
import com.dordatro.desktop.ui.components.SwitchRow
import com.dordatro.desktop.ui.components.TextRole

@Composable
fun PrivacySettingsScreen(
    enabled: Boolean,
    installId: String?,                        // shown with a Copy button; null until created
    onEnabledChange: (Boolean) -> Unit,
    // With a bring-your-own key: whether Dordatro may search the online help docs without asking first
    // (otherwise it asks for each question).
    helpDocsSearchAllowed: Boolean = false,
    onHelpDocsSearchAllowedChange: (Boolean) -> Unit = {},
) {
    // The clipboard is fetched here, during composition, because a composition local can't be read
    // inside the click lambda, which is not composable.
    val clipboard = LocalClipboardManager.current
    FormPage {
        FormGroup(title = "Usage and error reports") {
            SwitchRow("Send anonymous usage and error reports", enabled, onEnabledChange,
                description = "Never your documents, questions, answers or file names.")
            AppText(
                "To find and fix problems, Dordatro sends anonymous reports: which screens are opened, when an " +
                    "import or an answer fails, and technical details of the failure: the app version, your " +
                    "operating system, and the part of Dordatro's code where it happened. Reports never include " +
                    "your documents, questions, answers, file names or account details, and are tied only to a " +
                    "random ID made on this computer. A note you write under a thumbs down is sent as you " +
                    "wrote it. Reports are processed by PostHog in the EU. You can turn them off at any time " +
                    "in Settings › Privacy; anything not yet sent is then deleted.",
                role = TextRole.Caption, tone = ContentTone.Secondary)
            // A null installId shows "Not created yet" in place of an ID.
            SettingRow("Install ID", description = installId ?: "Not created yet") {
                // While installId is null the button is disabled, and the click handler checks for
                // null again, so the clipboard is never set without an ID. A non-null ID is copied
                // as plain text.
                AppButton(
                    text = "Copy",
                    onClick = { if (installId != null) clipboard.setText(AnnotatedString(installId)) },
                    style = ButtonStyle.Secondary, enabled = installId != null,
                    accessibilityLabel = "Copy install ID")
            }
            AppText("A random ID made on this computer. Share it with support so they can find your reports.",
                role = TextRole.Caption, tone = ContentTone.Secondary)
        }
        FormGroup(title = "Help docs") {
            // With the default false value and the no-op callback, a caller that passes neither
            // shows the switch off and drops every tap.
            SwitchRow("With your own key, search Dordatro help docs without asking", helpDocsSearchAllowed, onHelpDocsSearchAllowedChange)
            AppText(
                "With your own key, Dordatro asks before it searches the online help docs for a question about " +
                    "Dordatro. Turn this on to stop being asked. Dordatro AI always searches the help docs. Local " +
                    "AI never does.",
                role = TextRole.Caption, tone = ContentTone.Secondary)
        }
        // This group holds only a caption, so it keeps no state and reports nothing back to the
        // caller.
        FormGroup(title = "Auto Sync",
            content = {
                AppText(
                    "Auto Sync is coming soon.",
                    role = TextRole.Caption, tone = ContentTone.Secondary,
                )
            },
        )
    }
}
