package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AdminRow
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.PageColumn
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
fun TeamDevicesScreen(
    state: TeamDevicesUiState,
    onAction: (TeamDevicesAction) -> Unit,
) {
    // First observation (Unknown), transient failure, or genuinely-empty: never classify as zero.
    val ready = state.content == ContentState.Loaded
    ScreenScaffold(
        title = "Team Devices",
        subtitle =
            if (state.content == ContentState.Unknown) {
                // While nothing has loaded yet, no summary is shown, so counts never read as zero.
                null
            } else {
                Strings.teamDevicesLine(
                    devices = state.devices.size,
                    awaitingApproval = state.awaitingApproval.size,
                    blocked = state.blockedCount,
                )
            },
        titleRole = TextRole.Display,
    ) {
        PageColumn(spacing = DordatroSpacing.xxl) {
            when {
                // Never loaded: an honest, calm read-unavailable line, not a silent hang/empty
                // list and not a fake "approve"/"block" action. A failure AFTER a successful
                // load instead keeps the last list and surfaces a small error below (never a
                // fabricated empty).
                state.content == ContentState.Unknown && state.error != null ->
                    StatusLine(
                        kind = StatusKind.Error,
                        text = state.error,
                    )

                state.content == ContentState.Unknown ->
                    LoadingState(text = "Loading Team devices…")

                // A Loaded-but-empty list must still read honestly, never greyed-out: nobody has
                // enrolled in this Team yet, and you cannot approve/block a device you cannot see.
                state.content == ContentState.Empty ->
                    EmptyState(
                        title = "No devices in this Team yet",
                        body = "A device appears here once somebody signs in to this Team on it, " +
                            "and waits for your approval.",
                    )

                else -> {
                    // This covers every state that is neither Unknown nor Empty, which includes
                    // Loaded.
                    DeviceGroups(state = state, onAction = onAction)
                    // The scope notice only appears beside a non-empty list.
                    TeamDeviceScopeNotice()
                }
            }

            // Indeterminacy is expressed only when actually loading / after a refresh issue.
            if (state.content != ContentState.Unknown) {
                // Before the first load, the when above already shows loading or error. This block
                // only covers later refreshes, so neither message appears twice.
                if (state.loading) {
                    LiveText(text = "Loading Team devices…")
                }
                state.error?.let { message ->
                    LiveText(
                        text = message,
                        tone = ContentTone.Error,
                        role = TextRole.Caption,
                    )
                }
            }
        }
    }
}

@Composable
private fun DeviceGroups(
    state: TeamDevicesUiState,
    onAction: (TeamDevicesAction) -> Unit,
) {
    // Two sections: what needs an admin (Needs you on top), the rest quieter underneath.
    if (state.awaitingApproval.isEmpty()) {
        DeviceList(title = "Devices", devices = state.devices, onAction = onAction)
        // With nothing awaiting approval, every device goes in one plain list and there is no
        // "Settled" split.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxl)) {
        DeviceList(title = "Needs you", devices = state.awaitingApproval, onAction = onAction)
        // "Settled" is left out when every device is awaiting approval.
        if (state.settled.isNotEmpty()) {
            DeviceList(title = "Settled", devices = state.settled, onAction = onAction)
        }
    }
}

@Composable
private fun DeviceList(
    title: String,
    devices: List<TeamDeviceRowUi>,
    onAction: (TeamDevicesAction) -> Unit,
) {
    FormGroup(title = title, contentSpacing = DordatroSpacing.xxs) {
        // Even indexes are tinted, so the first, third and fifth rows are shaded.
        devices.forEachIndexed { index, device ->
            // Alternating tint restarts within each list.
            TeamDeviceRow(device = device, tinted = index % 2 == 0, onAction = onAction)
        }
    }
}

@Composable
private fun TeamDeviceScopeNotice() {
    FormGroup(title = "This Team only") { NativeProjection(Strings.TEAM_DEVICES_SCOPE_NOTICE) }
}

@Composable
private fun TeamDeviceRow(
    device: TeamDeviceRowUi,
    tinted: Boolean,
    onAction: (TeamDevicesAction) -> Unit,
) {
    val action = deviceAction(device, onAction)
    // The deviceId stands in as the title when there is no displayName. The technical line only
    // appears under a real name, so the id is never shown twice.
    AdminRow(
        title = device.displayName ?: device.deviceId,
        detail = if (device.isSelf) "This device" else null,
        // Only a distinct, real name earns a technical line underneath it.
        support = device.displayName?.let { device.deviceId },
        tinted = tinted,
        status = {
            StatusBadge(
                text = teamDeviceStateLabel(device.authorizationState),
                tone = teamDeviceStateTone(device.authorizationState),
            )
        },
        action = action,
    )
}

/** At most one action button per row, chosen by the device's authorization state. */
private fun deviceAction(
    device: TeamDeviceRowUi,
    onAction: (TeamDevicesAction) -> Unit,
): (@Composable () -> Unit)? {
    // The when is exhaustive over the enum, so a new authorization state will not compile until it
    // is given a button here or returns null.
    val (label, intent, style) =
        when (device.authorizationState) {
            TeamDeviceAuthorizationState.PENDING ->
                Triple(
                    "Approve for This Team",
                    TeamDevicesAction.Approve(device.deviceId),
                    ButtonStyle.Primary,
                )

            TeamDeviceAuthorizationState.ALLOWED ->
                Triple(
                    "Block from This Team",
                    TeamDevicesAction.Block(device.deviceId),
                    ButtonStyle.Secondary,
                )

            TeamDeviceAuthorizationState.BLOCKED ->
                Triple(
                    "Allow in This Team",
                    TeamDevicesAction.Unblock(device.deviceId),
                    ButtonStyle.Secondary,
                )

            // Not a state this screen acts on.
            TeamDeviceAuthorizationState.LEFT -> return null
        }
    // Offered only when the device can be administered, and never for this device itself.
    if (!device.canAdminister || device.isSelf) return null
    // Returning null instead of an empty lambda leaves the row with no action slot at all.
    return {
        // Keyed on onAction and intent, so the click lambda is reused across recompositions and
        // rebuilt only when the callback or the target device changes.
        val onClick = remember(onAction, intent) { { onAction(intent) } }
        // Appending the deviceId tells identical button labels apart from row to row.
        AppButton(
            text = label,
            onClick = onClick,
            style = style,
            accessibilityLabel = "$label ${device.deviceId}",
        )
    }
}
