package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.network.sync.DeviceListEntryDto
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * These strings must match the literals in deviceStateUi, or a device will fall through to
 * Unrecognised instead of showing its state.
 */
private const val ACTIVE_PARTICIPATION = "ACTIVE"
private const val PENDING_VERIFICATION = "PENDING_VERIFICATION"
private const val PENDING_APPROVAL = "PENDING_APPROVAL"

/**
 * A null or unknown wire value maps to Unrecognised rather than failing, so new server states
 * still render.
 */
fun deviceStateUi(wire: String?): SyncDeviceStateUi = when (wire) {
    "ACTIVE" -> SyncDeviceStateUi.Syncing
    "PENDING_VERIFICATION" -> SyncDeviceStateUi.AwaitingVerification
    "PENDING_APPROVAL" -> SyncDeviceStateUi.AwaitingApproval
    "KEY_DELIVERY" -> SyncDeviceStateUi.ReceivingKeys
    "REVOKING" -> SyncDeviceStateUi.Revoking
    "REVOKED" -> SyncDeviceStateUi.Revoked
    "EXPIRED" -> SyncDeviceStateUi.Expired
    else -> SyncDeviceStateUi.Unrecognised
}

/**
 * The state a row in THIS device's list renders. `state` is the
 * capability/lifecycle axis and `enrollmentState` the recovery axis:
 *
 * - a content peer, or a device whose capability state isn't ACTIVE, shows
 *   its capability state;
 * - an ACTIVE device in a pending recovery step shows that step;
 * - any other ACTIVE device is AiOnly (it can't decrypt the vault).
 */
fun deviceRowState(device: DeviceListEntryDto): SyncDeviceStateUi = when {
    // Checked first so a content peer's enrollmentState is never consulted, even when a recovery
    // step is pending.
    device.isContentPeer -> deviceStateUi(device.state)
    // The match is exact, so a null state also lands here and renders as Unrecognised.
    device.state != ACTIVE_PARTICIPATION -> deviceStateUi(device.state)
    // An ACTIVE device with a pending recovery step shows that step...
    device.enrollmentState == PENDING_VERIFICATION ||
        device.enrollmentState == PENDING_APPROVAL -> deviceStateUi(device.enrollmentState)
    // ...and any other ACTIVE device is AI-only (can't decrypt vault).
    else -> SyncDeviceStateUi.AiOnly
}

/**
 * The devices this build renders, de-duplicated by id.
 */
internal fun devicesShown(all: List<DeviceRow>): List<DeviceRow> =
    all.distinctBy { it.deviceId }
        // Other devices that are revoked or expired are hidden; this device
        // always stays visible.
        .filterNot { !it.isSelf && (it.state == SyncDeviceStateUi.Revoked || it.state == SyncDeviceStateUi.Expired) }

/**
 * Title for an OS notification about a security event, or null when the
 * event type doesn't warrant one.
 */
internal fun securityNotificationTitle(eventType: String): String? = when (eventType) {
    "DEVICE_ENROLLMENT_REQUESTED" -> "New device wants access"
    "DEVICE_REVOKED" -> "Device revoked"
    "KEY_EPOCH_ADVANCED" -> "Encryption keys rotated"
    "ENTITLEMENT_DISABLED" -> "Plan disabled"
    "DEVICE_APPROVED" -> "Device approved"
    else -> null
}

/**
 * Unknown event types show the raw wire string instead of dropping the event, unlike
 * securityNotificationTitle, which returns null.
 */
internal fun securityEventLabel(eventType: String): String = when (eventType) {
    "DEVICE_ACTIVATED" -> "Device activated"
    "DEVICE_APPROVED" -> "Device approved"
    "DEVICE_ENROLLMENT_REQUESTED" -> "New device requested access"
    "DEVICE_REJECTED" -> "Device rejected"
    "DEVICE_REVOKED" -> "Device revoked"
    "DEVICE_VERIFICATION_CONFIRMED" -> "Device verification confirmed"
    "ENTITLEMENT_DISABLED" -> "Plan disabled"
    "KEY_DELIVERY_REQUIRED" -> "Encryption key delivery started"
    "KEY_EPOCH_ADVANCED" -> "Encryption keys rotated"
    else -> eventType
}

/**
 * Unmapped pairs join type and field with a space, e.g. "BRAIN description".
 */
internal fun conflictFieldLabel(entityType: String, field: String): String = when {
    entityType == "BRAIN" && field == "name" -> "Brain name"
    entityType == "CHAT_THREAD" && field == "title" -> "Chat title"
    entityType == "CHAT_THREAD" && field == "scope" -> "Chat scope"
    else -> "$entityType $field"
}

/**
 * Output depends on the machine's default zone and locale, so the same instant can read
 * differently on two devices.
 */
internal fun formatEventTime(instant: Instant): String = DateTimeFormatter
    .ofLocalizedDateTime(FormatStyle.SHORT)
    .withZone(ZoneId.systemDefault())
    .format(instant)
