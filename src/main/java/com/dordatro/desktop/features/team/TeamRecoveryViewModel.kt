/*
 * Drives a team recovery screen whose UI sends every user action to onAction. Form edits update
 * the state flow at once, and every other action starts its own coroutine in the given scope,
 * wrapped in runBusy. Package work (choosing, verifying, importing and exporting) goes through the
 * recovery manager and the package file dialogs. The chosen package bytes stay in a private field,
 * never in the observable state. Recovery Authority work goes through the optional operations
 * object, and if that object is absent the action fails with a shown error. Every operation
 * reports back only through the status and error fields.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.RecoveryAuthorityMutationOutcome
import com.dordatro.desktop.core.crypto.OrgRecoveryRestoreOutcome
import com.dordatro.desktop.core.data.team.RecoveryCapabilityImportOutcome
import com.dordatro.desktop.core.data.team.RecoveryExportOutcome
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityManager
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityOperations
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.platform.TeamRecoveryPackageFiles
import com.dordatro.desktop.ui.Strings
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Verification is kept separate from installation, so selecting or verifying a package
 * installs nothing.
 */
internal class TeamRecoveryViewModel(
    private val scope: CoroutineScope,
    private val organizationId: OrganizationId,
    private val syncSpaceId: SyncSpaceId,
    private val controller: TeamRecoveryAuthorityManager,
    private val files: TeamRecoveryPackageFiles,
    private val administration: TeamRecoveryAuthorityOperations? = null,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // authorityOperationsAvailable is fixed when the view model is built, so the UI can hide
    // authority controls when no operations object was supplied.
    private val mutableState = MutableStateFlow(
        TeamRecoveryUiState(authorityOperationsAvailable = administration != null),
    )
    // This is a read-only view of mutableState, so only this class can change the screen state.
    val state: StateFlow<TeamRecoveryUiState> = mutableState
    // The package is held here rather than in the UI state so the bytes can be zeroed in place.
    // Choosing a new package zeroes the old one, and a successful install zeroes and drops it.
    // Verifying or a refused import keeps it, so the user can retry with a corrected code.
    private var packageBytes: ByteArray? = null

    // The current identity is loaded at creation only when authority operations exist, since
    // refreshIdentity would otherwise just report the missing-operations error.
    init {
        if (administration != null) scope.launch { refreshIdentity() }
    }

    fun onAction(action: TeamRecoveryAction) {
        when (action) {
            is TeamRecoveryAction.RecoveryCodeChanged -> {
                // Editing the code clears the previous status and error, so a stale refusal is not
                // shown against the new input.
                mutableState.update {
                    it.copy(
                        recoveryCode = action.value,
                        status = null,
                        error = null,
                    )
                }
            }
            is TeamRecoveryAction.DisclosureChanged -> {
                // Only the error is cleared here; a success status stays visible while the
                // checkbox is toggled.
                mutableState.update { it.copy(disclosureAccepted = action.accepted, error = null) }
            }
            is TeamRecoveryAction.TargetPrincipalChanged -> {
                // The known assignment belongs to the previous target, so it is reset to null
                // (unknown) until CheckAssignment or a grant or revoke runs for the new ID.
                mutableState.update {
                    it.copy(
                        targetPrincipalId = action.value,
                        targetAssigned = null,
                        status = null,
                        error = null,
                    )
                }
            }
            TeamRecoveryAction.DismissExportCode -> {
                mutableState.update { it.copy(exportedRecoveryCode = null) }
            }
            // Every branch from here on returns at once. Its work runs in runBusy on its own
            // coroutine, and the launched jobs are not tracked.
            TeamRecoveryAction.SelectPackage -> scope.launch { selectPackage() }
            TeamRecoveryAction.Verify -> scope.launch { verify() }
            TeamRecoveryAction.Import -> scope.launch { import() }
            TeamRecoveryAction.Export -> scope.launch { export() }
            TeamRecoveryAction.RefreshIdentity -> scope.launch { refreshIdentity() }
            TeamRecoveryAction.CheckAssignment -> scope.launch { checkAssignment() }
            TeamRecoveryAction.GrantAssignment -> scope.launch { mutateAssignment(grant = true) }
            TeamRecoveryAction.RevokeAssignment -> scope.launch { mutateAssignment(grant = false) }
            TeamRecoveryAction.DistributeDeviceWraps -> scope.launch { distributeDeviceWraps() }
            TeamRecoveryAction.InstallDeviceWrap -> scope.launch { installDeviceWrap() }
        }
    }

    // requireAdministration throws when no operations object was given, and runBusy turns that
    // into the error message.
    private suspend fun refreshIdentity() = runBusy {
        val operations = requireAdministration()
        val principalId = operations.currentPrincipalId().value
        mutableState.update {
            it.copy(currentPrincipalId = principalId, status = "Current Team identity loaded.")
        }
    }

    private suspend fun checkAssignment() = runBusy {
        // The target ID is parsed before the remote call, so an invalid ID fails without
        // contacting the operations object.
        val assigned = requireAdministration().assignment(targetPrincipal()).assigned
        mutableState.update {
            it.copy(
                targetAssigned = assigned,
                status = if (assigned) "Recovery Authority is assigned." else "Recovery Authority is not assigned.",
            )
        }
    }

    private suspend fun mutateAssignment(grant: Boolean) = runBusy {
        val administration = requireAdministration()
        // targetPrincipal() is evaluated inside the chosen branch, so a malformed ID throws before
        // grant or revoke is called.
        when (val outcome = if (grant) administration.grant(targetPrincipal()) else administration.revoke(targetPrincipal())) {
            is RecoveryAuthorityMutationOutcome.Applied -> {
                // targetAssigned is set to the requested state even when nothing changed, because
                // an unchanged Applied outcome means the target was already in that state.
                mutableState.update {
                    it.copy(
                        targetAssigned = grant,
                        status = when {
                            // The unchanged check comes first. For example, a grant returning
                            // changed = false shows the "already in that state" message, not the
                            // grant message.
                            !outcome.changed -> "The Recovery Authority assignment was already in that state."
                            grant -> "Recovery Authority granted. Distribute device wraps next."
                            else -> "Recovery Authority revoked; future device wraps were removed."
                        },
                    )
                }
            }
            is RecoveryAuthorityMutationOutcome.Refused -> {
                // Only the refusal reason's enum name is passed to the shared string builder, and
                // targetAssigned keeps its earlier value.
                mutableState.update { it.copy(error = Strings.teamRecoveryAuthorityRefused(outcome.reason.name)) }
            }
        }
    }

    private suspend fun distributeDeviceWraps() = runBusy {
        // The boolean reports whether any distribution was pending, and it selects which of the
        // two status messages is shown.
        val changed = requireAdministration().distribute()
        mutableState.update {
            it.copy(
                status = if (changed) {
                    "Recovery capability distributed to the exact approved device set."
                } else {
                    "No distribution was pending; approved device wraps are current."
                },
            )
        }
    }

    private suspend fun installDeviceWrap() = runBusy {
        requireAdministration().installCurrentDeviceWrap()
        mutableState.update { it.copy(status = "This device's recovery capability is installed in secure storage.") }
    }

    private fun requireAdministration(): TeamRecoveryAuthorityOperations =
        requireNotNull(administration) { "Recovery Authority operations are unavailable in this host." }

    // The ID is trimmed and round-tripped through UUID so equal IDs typed differently reach the
    // operations in one form. For example, " 123E4567-E89B-12D3-A456-426614174000 " becomes
    // "123e4567-e89b-12d3-a456-426614174000".
    private fun targetPrincipal(): PrincipalId {
        val normalised = try {
            UUID.fromString(mutableState.value.targetPrincipalId.trim()).toString()
        } catch (e: IllegalArgumentException) {
            // error() throws IllegalStateException, which runBusy catches and shows as this
            // message.
            error("Enter a valid target Team Principal ID.")
        }
        return PrincipalId(normalised)
    }

    private suspend fun selectPackage() = runBusy {
        // A null result, such as a closed dialog, returns early and keeps any earlier selection.
        // Because runBusy already cleared the status, nothing is shown.
        val selected = files.chooseImportPackage() ?: return@runBusy
        packageBytes?.fill(0)
        packageBytes = selected
        mutableState.update { it.copy(packageSelected = true, status = "Encrypted package selected") }
    }

    private suspend fun verify() = runBusy {
        // requireNotNull throws IllegalArgumentException with this text, which runBusy shows as
        // the error.
        val bytes = requireNotNull(packageBytes) { "Select an encrypted recovery package first." }
        when (
            val outcome = controller.verifyOfflinePackage(
                bytes,
                mutableState.value.recoveryCode,
                organizationId,
                syncSpaceId,
            )
        ) {
            is OrgRecoveryRestoreOutcome.Restored -> {
                // Only the Restored outcome counts as verified; a failure shows the error's enum
                // name.
                mutableState.update { it.copy(status = "Recovery package verified. Nothing was installed.") }
            }
            is OrgRecoveryRestoreOutcome.Failed -> {
                mutableState.update { it.copy(error = "Recovery package refused: ${outcome.error.name}") }
            }
        }
    }

    private suspend fun import() = runBusy {
        val bytes = requireNotNull(packageBytes) { "Select an encrypted recovery package first." }
        when (
            val outcome = controller.importOfflinePackage(
                bytes,
                mutableState.value.recoveryCode,
                organizationId,
                syncSpaceId,
                mutableState.value.disclosureAccepted,
            )
        ) {
            // The code, disclosure and package fields are not passed to the new state, so they
            // take TeamRecoveryUiState's defaults. Only the identity and assignment fields carry
            // over, and the installed package cannot be reused.
            RecoveryCapabilityImportOutcome.Installed -> {
                bytes.fill(0)
                packageBytes = null
                mutableState.value = TeamRecoveryUiState(
                    status = "Recovery capability installed in secure device storage.",
                    authorityOperationsAvailable = mutableState.value.authorityOperationsAvailable,
                    currentPrincipalId = mutableState.value.currentPrincipalId,
                    targetPrincipalId = mutableState.value.targetPrincipalId,
                    targetAssigned = mutableState.value.targetAssigned,
                )
            }
            // Neither this refusal nor the next one clears packageBytes, so the same package can
            // be imported again after the user acts.
            RecoveryCapabilityImportOutcome.DisclosureRequired -> {
                mutableState.update { it.copy(error = "Acknowledge the recovery disclosure before importing.") }
            }
            is RecoveryCapabilityImportOutcome.Refused -> {
                mutableState.update { it.copy(error = "Recovery package refused: ${outcome.error.name}") }
            }
        }
    }

    private suspend fun export() = runBusy {
        // The current clock reading is passed to the export. It comes from the injected function,
        // so tests can fix the time.
        when (val outcome = controller.exportOfflinePackage(organizationId, syncSpaceId, clockMillis())) {
            // This throws inside runBusy, so the long explanation reaches the user as the error
            // text.
            RecoveryExportOutcome.NoMaterialOnThisDevice -> error(
                "This device holds no recovery key for this Team, so it cannot export a package. " +
                    "Use a device that is a Recovery Authority, or import a package here first.",
            )
            is RecoveryExportOutcome.Exported -> {
                val generated = outcome.generated
                try {
                    if (!files.saveExportPackage(generated.packageBytes)) {
                        // A false result means the user cancelled the save. The throw skips
                        // showing the code, the finally block still zeroes the bytes, and runBusy
                        // shows the cancellation as the error.
                        error("Recovery package export was cancelled.")
                    }
                    // The new code is shown once; the package bytes are wiped whether or not saving succeeded.
                    mutableState.update {
                        it.copy(
                            exportedRecoveryCode = generated.recoveryCode,
                            status = "Encrypted recovery package exported. Record the new code separately. " +
                                "Any earlier package and its code remain valid; this export does not replace them.",
                        )
                    }
                } finally {
                    generated.packageBytes.fill(0)
                }
            }
        }
    }

    // Failures are surfaced as an error message instead of being rethrown.
    private suspend fun runBusy(block: suspend () -> Unit) {
        // Each run starts by clearing the previous status and error, so the messages shown always
        // belong to the latest operation.
        mutableState.update { it.copy(busy = true, status = null, error = null) }
        try {
            block()
        } catch (failure: Exception) {
            // If the exception has no message, a generic retry text is shown instead.
            mutableState.update { it.copy(error = failure.message ?: "Sync request failed. Try again.") }
        } finally {
            // The busy flag is cleared in finally, so it drops even when the block throws or an
            // import replaced the whole state.
            mutableState.update { it.copy(busy = false) }
        }
    }
}
