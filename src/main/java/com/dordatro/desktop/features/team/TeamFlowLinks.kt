/*
 * Shows the browser sign-in step: a heading and a waiting line, then a note with a copyable link
 * when a sign-in URL is known. `SignInLink` puts `FlowGap.note` above its note by default, and
 * `InBrowser` passes `FlowGap.link` instead.
 */
package com.dordatro.desktop.features.team

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.dordatro.desktop.ui.components.FlowGap
import com.dordatro.desktop.ui.components.FlowLinkRow
import com.dordatro.desktop.ui.components.StepBody
import com.dordatro.desktop.ui.components.StepHeading
import com.dordatro.desktop.ui.components.WorkingLine

/** The browser sign-in step, with a fallback link when one is known. */
@Composable
fun InBrowser(signInUrl: String?) {
    StepHeading("Finish signing in in your browser")
    WorkingLine("Waiting for the browser…")
    // With a null URL, the step shows only the heading and the waiting line.
    if (signInUrl != null) SignInLink(signInUrl, top = FlowGap.link)
}

@Composable
fun SignInLink(url: String, top: Dp = FlowGap.note) {
    StepBody("Didn’t open? Copy this link into your browser.", gap = top)
    // The button label changes from "Copy link" to "Copied" once the link is copied.
    FlowLinkRow(url = url, copyLabel = "Copy link", copiedLabel = "Copied")
}
