/*
 * Supplies fixed UI state for each settings pane (AI, plan and billing, sync, sync devices,
 * updates, downloads), plus a shell state that puts navigation on the Appearance pane. Every value
 * is an immutable property, built once when the object is first accessed, so the previews never
 * share or mutate state and need no call order. Several values use run blocks to name an
 * intermediate list or identity before building the state from it. Together the samples cover
 * contrasting row states, such as connected and disconnected accounts, installed and missing
 * downloads, and syncing and AI-only devices.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.WorkspaceNavItem
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.assets.AssetPurpose
import com.dordatro.desktop.core.billing.PlanInterval
import com.dordatro.desktop.core.billing.PlanTier
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.features.settings.AccountUi
import com.dordatro.desktop.features.settings.AiSettingsUiState
import com.dordatro.desktop.features.settings.CurrentPlanUi
import com.dordatro.desktop.features.settings.DeviceRow
import com.dordatro.desktop.features.settings.DownloadsSettingsUiState
import com.dordatro.desktop.features.settings.OwnKeyAccountUi
import com.dordatro.desktop.features.settings.PlanBillingUiState
import com.dordatro.desktop.features.settings.PlanOfferUi
import com.dordatro.desktop.features.settings.RequiredDownload
import com.dordatro.desktop.features.settings.SyncDeviceStateUi
import com.dordatro.desktop.features.settings.SyncDevicesUiState
import com.dordatro.desktop.features.settings.SyncSettingsUiState
import com.dordatro.desktop.features.settings.TeamIdentityUi
import com.dordatro.desktop.features.update.UpdateUiState
import com.dordatro.desktop.ui.components.ContentState
import java.time.Instant

/**
 * Preview fixtures for the settings screens.
 */
internal object SettingsPreview {

    /**
     * Declared const, so these sizes can be passed as annotation arguments as well as read at
     * runtime.
     */
    const val WIDTH = 1280
    const val HEIGHT = 800

    /**
     * The single workspace is marked active, and its name matches activeWorkspaceName, so the
     * navigation list and the header show the same workspace.
     */
    val shell: AppShellUiState = AppShellUiState(
        destination = AppDestination.Settings(SettingsPane.Appearance),
        workspaces = listOf(
            WorkspaceNavItem(
                id = WorkspaceId("ws-personal"),
                name = "Personal",
                active = true,
            ),
        ),
        activeWorkspaceName = "Personal",
    )

    /**
     * selectedProviderId and modelName match the connected "openai" account. The second account is
     * disconnected, with no model and models not loaded, so both row states render.
     */
    val ai: AiSettingsUiState = run {
        val accounts = listOf(
            OwnKeyAccountUi(
                id = "openai",
                displayName = "OpenAI",
                mark = "OA",
                keySaved = true,
                modelName = "GPT-4o mini",
                inUse = true,
            ),
            OwnKeyAccountUi(
                id = "anthropic",
                displayName = "Claude",
                mark = "CL",
                keySaved = false,
                modelName = null,
                inUse = false,
            ),
        )
        // The requested and effective routes are both OWN_KEY, with routeResolved and keyIsSet
        // true, so the screen renders a settled own-key setup and not a pending one.
        AiSettingsUiState(
            route = AiRoute.OWN_KEY,
            effectiveRoute = AiRoute.OWN_KEY,
            routeResolved = true,
            keyIsSet = true,
            doubleCheckAnswers = true,
            showInlineCitations = true,
            selectedProviderId = "openai",
            modelName = "GPT-4o mini",
            accounts = accounts,
        )
    }

    /**
     * Prices are in minor units, so 19_900 USD is 199.00. monthlyEquivalentMinor for the year offer
     * is 19_900 / 12 = 1_658.33, truncated. Both offers include 10_000 credits a month.
     */
    val plan: PlanBillingUiState = PlanBillingUiState(
        account = AccountUi.SignedIn,
        plan = CurrentPlanUi.Active(
            tier = PlanTier.PROFESSIONAL,
            interval = PlanInterval.YEAR,
            paidThrough = Instant.parse("2027-04-02T00:00:00Z"),
        ),
        planAsOf = Instant.parse("2026-09-24T08:55:00Z"),
        offers = listOf(
            PlanOfferUi(
                code = "pro-year",
                tier = PlanTier.PROFESSIONAL,
                interval = PlanInterval.YEAR,
                amountMinor = 19_900L,
                monthlyEquivalentMinor = 1_658L,
                currency = "USD",
                includedCreditsPerMonth = 10_000L,
            ),
            PlanOfferUi(
                code = "pro-month",
                tier = PlanTier.PROFESSIONAL,
                interval = PlanInterval.MONTH,
                amountMinor = 1_900L,
                monthlyEquivalentMinor = 1_900L,
                currency = "USD",
                includedCreditsPerMonth = 10_000L,
            ),
        ),
        selectedPlanCode = "pro-year",
        signedInAs = "Sam",
    )

    /**
     * Enabled sync on a registered device.
     */
    val sync: SyncSettingsUiState = run {
        // The team identity is both configured and signed in, so the sync screen has no sign-in
        // prompt to show.
        val teamIdentity = TeamIdentityUi(
            configured = true,
            signedIn = true,
        )
        // Combines ENABLED mode with registered = true, unlike syncStart, so the two previews
        // differ in both mode and registration.
        SyncSettingsUiState(
            mode = SyncMode.ENABLED,
            registered = true,
            deviceName = "Sam's MacBook Pro",
            teamIdentity = teamIdentity,
        )
    }

    /**
     * Same identity as sync but LOCAL_ONLY, with the registered flag left at its default.
     */
    val syncStart: SyncSettingsUiState = run {
        // Built as a separate instance with the same values as the identity in sync.
        val teamIdentity = TeamIdentityUi(
            configured = true,
            signedIn = true,
        )
        SyncSettingsUiState(
            mode = SyncMode.LOCAL_ONLY,
            deviceName = "Sam's MacBook Pro",
            teamIdentity = teamIdentity,
        )
    }

    val syncDevices: SyncDevicesUiState = run {
        // The rows are passed positionally. Only d1 has true as its fifth argument, and all three
        // pass null last. Two rows are Syncing and one is AiOnly, so both device states appear.
        val list = listOf(
            DeviceRow("d1", "Sam's MacBook Pro", "macOS", SyncDeviceStateUi.Syncing, true, null),
            DeviceRow("d2", "Studio iMac", "macOS", SyncDeviceStateUi.Syncing, false, null),
            DeviceRow("d3", "Windows laptop", "Windows", SyncDeviceStateUi.AiOnly, false, null),
        )
        SyncDevicesUiState(devices = list)
    }

    /**
     * Only currentVersion is given, so every other update field takes its constructor default.
     */
    val updates: UpdateUiState = UpdateUiState(
        currentVersion = "1.0.0",
    )

    val downloads: DownloadsSettingsUiState = run {
        // ContentState.Loaded makes the screen render the item list. Sizes are MiB multiples, for
        // example 40 * 1024 * 1024L = 41_943_040 bytes. The trailing L makes the product a Long.
        // Two items are installed and two are not, so 15 + 63 = 78 MiB of the 150 MiB total is
        // still missing.
        DownloadsSettingsUiState(
            content = ContentState.Loaded,
            items = listOf(
                RequiredDownload(
                    id = "pii",
                    purpose = AssetPurpose.PII_PROTECTION,
                    bytes = 40 * 1024 * 1024L,
                    installed = true,
                ),
                RequiredDownload(
                    id = "search",
                    purpose = AssetPurpose.SEARCH,
                    bytes = 32 * 1024 * 1024L,
                    installed = true,
                ),
                RequiredDownload(
                    id = "ocr",
                    purpose = AssetPurpose.OCR,
                    bytes = 15 * 1024 * 1024L,
                    installed = false,
                ),
                RequiredDownload(
                    id = "runtime",
                    purpose = AssetPurpose.AI_RUNTIME,
                    bytes = 63 * 1024 * 1024L,
                    installed = false,
                ),
            ),
        )
    }
}
