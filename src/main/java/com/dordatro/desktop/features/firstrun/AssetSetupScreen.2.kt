package com.dordatro.desktop.features.firstrun

import androidx.compose.runtime.Composable

import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.TextRole

/**
 * Static body-role note; its wording must match how setup actually resumes.
 */
@Composable
private fun SetupResumesNote() {
    AppText(
        "Setup resumes where it left off next time you open Dordatro.",
        role = TextRole.Body,
    )
}
