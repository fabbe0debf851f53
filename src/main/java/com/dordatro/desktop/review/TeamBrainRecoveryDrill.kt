/*
 * Renders a stateless form for completing a pending Brain key task, with a Brain ID field, a
 * submit button and optional status and error messages. The caller owns the
 * TeamBrainRecoveryDrillUiState, and every user input leaves only through onAction as a
 * TeamBrainRecoveryDrillAction. While busy is true, both the field and the button are disabled,
 * which blocks edits and repeat submissions during a task.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun TeamBrainRecoveryDrillScreen(
    state: TeamBrainRecoveryDrillUiState,
    onAction: (TeamBrainRecoveryDrillAction) -> Unit,
) {
    Column(
        modifier = Modifier.padding(24.dp).widthIn(max = 640.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Complete a Normal Brain Key Task",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Enter the opaque Brain ID from the drill. This device will accept only a pending task addressed to its exact device identity. If it has no local Brain key, the installed Recovery Authority capability must reconstruct it from server-held recovery ciphertext."
        )
        Spacer(Modifier.height(16.dp))
        // Each keystroke sends BrainIdChanged, and the field shows state.brainId, so typed text
        // appears only once the caller supplies updated state.
        OutlinedTextField(
            value = state.brainId,
            onValueChange = { onAction(TeamBrainRecoveryDrillAction.BrainIdChanged(it)) },
            enabled = !state.busy,
            label = { Text("Brain ID") },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // Requires a non-blank ID, so an empty or whitespace-only entry keeps the button disabled.
        Button(
            onClick = { onAction(TeamBrainRecoveryDrillAction.CompletePendingTask) },
            enabled = state.brainId.isNotBlank() && !state.busy,
        ) { Text("Complete pending task") }
        // A polite live region lets screen readers announce status changes without interrupting.
        state.status?.let { Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        state.error?.let {
            // An assertive live region makes errors interrupt current speech.
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
            )
        }
    }
}
