package com.dordatro.desktop.features.team

import androidx.compose.runtime.Composable

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.Banner

/**
 * Banner shown when access to the team brain [name] was removed. With [deletedForTeam]
 * the wording says the team deleted it instead. [name] is rendered as a plain label only.
 */
@Composable
fun LostBrainBanner(name: String, onDismiss: () -> Unit, deletedForTeam: Boolean = false) {
    // deletedForTeam changes only the wording. The banner and its single OK button, which calls
    // onDismiss, are the same in both cases.
    val body = if (deletedForTeam) {
        Strings.teamBrainDeletedForTeam(name)
    } else {
        Strings.teamBrainAccessRemoved(name)
    }
    Banner(text = body) {
        AppButton("OK", onClick = onDismiss)
    }
}
