package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable

import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.Banner
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * A reminder banner for a device with a restricted standing, with an action
 * to open Plan & Billing and a way to dismiss it. It is a banner, never a modal.
 */
@Composable
fun DeviceStandingBanner(
    standing: DeviceStanding,
    onOpenPlanBilling: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The reminder text depends on the standing.
    Banner(
        text = Strings.deviceStandingReminder(standing),
    ) {
        // With only the dismiss button, spacedBy adds no gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            // Only offer the billing action when the device has not been removed.
            if (standing != DeviceStanding.REMOVED) {
                AppButton(text = "Open Plan & Billing", onClick = onOpenPlanBilling, style = ButtonStyle.Primary)
            }
            // Dismiss is offered for every standing, including a removed device, so the banner can
            // always be closed.
            AppButton(text = "Not Now", onClick = onDismiss, style = ButtonStyle.Quiet)
        }
    }
}
