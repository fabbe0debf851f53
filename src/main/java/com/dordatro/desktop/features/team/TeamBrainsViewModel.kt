package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.data.team.TeamBrainsOperations
import com.dordatro.desktop.core.data.team.TeamMembersRepository
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainKeyState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.domain.team.displayName
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.ContentState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Team Brain administration and access grants.
class TeamBrainsViewModel(
    private val scope: CoroutineScope,
    private val binding: TeamSessionBinding,
    private val organizationRole: TeamRole,
    private val operations: TeamBrainsOperations,
    // Source of the grant-target picker and the member labels.
    private val membersRepository: TeamMembersRepository,
    // Whether removing access is offered at all.
    private val revocationEnabled: Boolean = false,
) {
    private val mutableState = MutableStateFlow(
        TeamBrainsUiState(canCreate = organizationRole == TeamRole.OWNER || organizationRole == TeamRole.ADMIN),
    )
    val state: StateFlow<TeamBrainsUiState> = mutableState

    // The viewing principal's org member id (self-demotion rules), resolved in grantTargets().
    private var ownMemberId: String? = null

    // org member id -> verified email for the access list's named rows, from the
    // same member fetch as the grant-target picker.
    private var memberLabels: Map<String, String> = emptyMap()

    // brainId -> memberId -> current access_version of REVOKED people, harvested from
    // the access listing. Lets a fresh grant to such a person pass the version guard.
    // Empty until that Brain's access panel has been loaded once.
    private val revokedVersions = mutableMapOf<BrainId, Map<String, Long>>()

    fun onAction(action: TeamBrainsAction) {
        when (action) {
            is TeamBrainsAction.CreateNameChanged -> mutableState.update { it.copy(createName = action.value) }
            is TeamBrainsAction.GrantTargetChanged -> mutableState.update {
                it.copy(grantTargetByBrain = it.grantTargetByBrain + (action.brainId to action.value))
            }
            // Refresh goes straight to load() without setting mutating, and it does not clear a shown
            // notice.
            TeamBrainsAction.Refresh -> scope.launch { load() }
            TeamBrainsAction.Create -> mutate {
                // The name is read when the coroutine runs and cleared only after success, so a
                // failed create keeps the typed text.
                operations.create(mutableState.value.createName)
                mutableState.update { it.copy(createName = "") }
            }
            is TeamBrainsAction.Archive -> withBrain(action.brainId) { operations.archive(it.source) }
            is TeamBrainsAction.Restore -> withBrain(action.brainId) { operations.restore(it.source) }
            is TeamBrainsAction.Delete -> withBrain(action.brainId) { operations.delete(it.source) }
            TeamBrainsAction.RetryStuckProvisioning -> mutate {
                val result = operations.retryStuckProvisioning()
                mutableState.update { it.copy(notice = Strings.teamRetryProvisioningResult(result.total)) }
            }
            is TeamBrainsAction.Grant -> withBrain(action.brainId) { row ->
                // Expected version: the visible row's current access version, or the
                // harvested REVOKED version for that exact member and Brain.
                val target = mutableState.value.grantTargetByBrain[action.brainId].orEmpty()
                // require throws IllegalArgumentException. mutate catches it, so no grant is sent
                // and the user sees "Choose a member".
                require(target.isNotBlank()) { "Choose a member" }
                // This is null when the member has no visible row and no harvested REVOKED
                // version, for example before this Brain's access panel was loaded. The grant is
                // then sent with no expected version.
                val expectedVersion = accessRows(action.brainId).find { it.memberId == target }
                    ?.accessVersion ?: revokedVersions[action.brainId]?.get(target)
                operations.grant(row.source, target, action.role, expectedVersion)
                mutableState.update {
                    it.copy(
                        grantTargetByBrain = it.grantTargetByBrain - action.brainId,
                        notice = Strings.teamBrainSharedNotice(row.name, action.role.name),
                    )
                }
                // Reloading access refreshes both the rows and revokedVersions, so the next grant
                // uses the new version. mutate then reloads the Brain list as well.
                loadAccess(action.brainId)
            }
            is TeamBrainsAction.LoadAccess -> scope.launch { loadAccess(action.brainId) }
            is TeamBrainsAction.ChangeAccessRole -> withBrain(action.brainId) { row ->
                val person = accessRows(action.brainId).find { it.memberId == action.memberId && it.canChange }
                    ?: return@withBrain
                // The guard is the version from the last access load. A concurrent change since
                // then is refused, not overwritten.
                operations.grant(row.source, action.memberId, action.role, person.accessVersion)
                mutableState.update {
                    it.copy(notice = Strings.teamBrainRoleChangedNotice(person.label, row.name))
                }
                loadAccess(action.brainId)
            }
            is TeamBrainsAction.RequestRemoveAccess -> {
                val row = mutableState.value.brains.find { it.brainId == action.brainId } ?: return
                // The version is captured when the dialog opens. If access changes before
                // confirmation, the server sees an old version and the refusal shows as
                // AUTHZ_VERSION_STALE.
                val person = accessRows(action.brainId).find { it.memberId == action.memberId && it.canRemove } ?: return
                mutableState.update {
                    it.copy(pendingAccessRemoval = PendingAccessRemoval(row.brainId, row.name, person.memberId, person.label, person.accessVersion))
                }
            }
            TeamBrainsAction.CancelRemoveAccess -> mutableState.update { it.copy(pendingAccessRemoval = null) }
            TeamBrainsAction.ConfirmRemoveAccess -> {
                val pending = mutableState.value.pendingAccessRemoval ?: return
                // The pending removal is cleared before the launch, so a second confirm returns at
                // the null check instead of sending the removal twice.
                mutableState.update { it.copy(pendingAccessRemoval = null) }
                withBrain(pending.brainId) { row ->
                    // Removal is a grant without a role, guarded by the access version.
                    operations.grant(row.source, pending.memberId, null, pending.accessVersion)
                    mutableState.update { it.copy(notice = Strings.teamBrainAccessRemovedNotice(pending.label, row.name)) }
                    loadAccess(pending.brainId)
                }
            }
        }
    }

    /**
     * This is empty while the panel is unloaded, loading or failed, so actions that look up a
     * person then do nothing.
     */
    private fun accessRows(brainId: BrainId): List<BrainAccessRowUi> =
        (mutableState.value.access[brainId] as? BrainAccessUi.Loaded)?.rows.orEmpty()

    private suspend fun loadAccess(brainId: BrainId) {
        // A Brain that has left the list is not loaded.
        val row = mutableState.value.brains.firstOrNull { it.brainId == brainId } ?: return
        mutableState.update { it.copy(access = it.access + (brainId to BrainAccessUi.Loading)) }
        val accessUi = try {
            val entries = operations.accessList(row.source)
            // REVOKED people are not shown as access rows; their access_versions are
            // kept so a fresh grant afterwards can clear the revocation.
            revokedVersions[brainId] = entries
                .filter { it.accessState == TeamBrainAccessState.REVOKED }
                .associate { it.memberId to it.accessVersion.toLong() }
            val rows = entries.filter { it.accessState != TeamBrainAccessState.REVOKED }.map { entry ->
                val isOwnGrant = entry.memberId == ownMemberId
                // Only an Owner may change their own grant. Until grantTargets() has succeeded
                // once, ownMemberId is null and no row counts as one's own.
                val mayChange = !isOwnGrant || organizationRole == TeamRole.OWNER
                BrainAccessRowUi(
                    memberId = entry.memberId,
                    label = memberLabels[entry.memberId] ?: "A former member",
                    role = entry.effectiveRole ?: entry.desiredRole,
                    accessState = entry.accessState,
                    accessVersion = entry.accessVersion.toLong(),
                    canChange = mayChange && entry.accessState == TeamBrainAccessState.ACTIVE,
                    // Same who-may-change policy, and only when removal is enabled.
                    canRemove = mayChange && revocationEnabled && entry.accessState != TeamBrainAccessState.REVOKING,
                )
            }
            BrainAccessUi.Loaded(rows)
        } catch (error: CancellationException) {
            // Cancellation must keep propagating. Without this rethrow, the Exception branch below
            // would show a cancelled load as an access failure.
            throw error
        } catch (error: Exception) {
            BrainAccessUi.Failed(accessErrorText(error))
        }
        // This always replaces the Loading marker, with either Loaded rows or Failed text.
        mutableState.update { it.copy(access = it.access + (brainId to accessUi)) }
    }

    private fun withBrain(brainId: BrainId, block: suspend (TeamBrainRowUi) -> Unit) {
        // An action for a Brain that is no longer listed does nothing, and mutating is not set.
        val row = mutableState.value.brains.find { it.brainId == brainId } ?: return
        mutate { block(row) }
    }

    private fun mutate(block: suspend () -> Unit): Job = scope.launch {
        // notice is cleared here, not in load(). A notice set by the block therefore survives the
        // reload, and mutating is reset either by load() or by the catch below.
        mutableState.update { it.copy(mutating = true, notice = null, error = null) }
        try {
            // If the block throws, load() is skipped and the list keeps its previous contents.
            block()
            load()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.update {
                it.copy(mutating = false, error = accessErrorText(error))
            }
        }
    }

    // Every failure the server can produce gets named words instead of the generic
    // line, above all the last Manager refusal, which tells the user what to do first.
    private fun accessErrorText(error: Exception): String = when {
        // This matches the require message in the Grant action word for word. If either text
        // changes alone, an empty picker shows the generic line instead.
        error is IllegalArgumentException && error.message == "Choose a member" -> "Choose a member"
        error !is TeamSetupException -> "Dordatro could not change access. Nothing was changed."
        else -> when (error.code) {
            TeamSetupErrorCode.LAST_BRAIN_MANAGER ->
                "This person is the only Manager of this Brain. Make someone else a Manager there first."
            TeamSetupErrorCode.AUTHZ_VERSION_STALE ->
                "Access to this Brain changed. Review it and try again."
            TeamSetupErrorCode.ROLE_FORBIDDEN ->
                "Only the Team Owner, an Admin or a Manager of this Brain can change who has access."
            TeamSetupErrorCode.BRAIN_NOT_FOUND -> "This Brain no longer exists."
            TeamSetupErrorCode.REVOCATION_DISABLED -> "Removing access is not switched on yet."
            TeamSetupErrorCode.PROVIDER_UNAVAILABLE ->
                "The Team service could not be reached. Nothing was sent; try again."
            else -> "Dordatro could not change access. Nothing was changed."
        }
    }

    private suspend fun load() {
        mutableState.update { it.copy(loading = true, error = null) }
        try {
            // Best-effort: a failure here must not block listing the Brains.
            quietly { operations.reconcile() }
            // Only a listing failure fails the whole load. reconcile and the member fetch are
            // wrapped in quietly.
            val rows = operations.list().map { row(it) }
            // Best-effort too: if the member list fails, keep the previous picker.
            val fresh = quietly { grantTargets() }
            // quietly returns null only on failure. An empty member list is a real result and
            // replaces the picker.
            val targets = fresh ?: mutableState.value.grantTargets
            // If the previous picker is empty too, every per-Brain selection is dropped below.
            val activeIds = targets.map { it.memberId }.toSet()
            mutableState.update {
                it.copy(
                    loading = false,
                    mutating = false,
                    brains = rows,
                    grantTargets = targets,
                    // Drop selections left pointing at a member that is no longer a target.
                    grantTargetByBrain = it.grantTargetByBrain.filterValues { id -> id in activeIds },
                    content = if (rows.isEmpty()) ContentState.Empty else ContentState.Loaded,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.update {
                it.copy(loading = false, mutating = false, error = "Team Brains could not be loaded. Try again.")
            }
        }
    }

    private suspend fun grantTargets(): List<TeamBrainGrantTargetUi> {
        val members = membersRepository.observeMembers(binding.organizationId).first().members
        // Labels cover members in every state, not just ACTIVE ones, so access rows keep a name.
        // Members with no memberId get no label and show as "A former member".
        memberLabels = members.mapNotNull { member -> member.memberId?.let { it to member.verifiedEmail } }.toMap()
        // This resets to null when the principal is not among the members.
        ownMemberId = members.find { it.principalId == binding.principalId }?.memberId
        // The viewing principal themselves is not a grantable target.
        return members
            .filter { it.effectiveState == MembershipEffectiveState.ACTIVE }
            .filter { it.principalId != binding.principalId }
            .mapNotNull { member ->
                member.memberId?.let { memberId ->
                    TeamBrainGrantTargetUi(memberId, "${member.verifiedEmail} · ${member.role.roleLabel()}")
                }
            }
    }

    /**
     * This when has no else branch, so every TeamRole must have a label here.
     */
    private fun TeamRole.roleLabel(): String = when (this) {
        TeamRole.OWNER -> "Owner"
        TeamRole.ADMIN -> "Admin"
        TeamRole.MEMBER -> "Member"
    }

    private suspend fun <T> quietly(block: suspend () -> T): T? = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        null
    }

    /**
     * Order matters: restricted hides everything, pending states come before key states, and key
     * change comes before delivery, because both of those require ACTIVE access.
     */
    private fun statusHint(row: TeamBrainSummary): String? = when {
        // Restricted Brains show no sync/key narration.
        row.restricted -> null
        // The identity provider has not confirmed the Brain yet.
        row.accessState == TeamBrainAccessState.PROVIDER_PENDING ->
            "Waiting for the identity provider to confirm this Brain. This usually takes seconds; it is retried in the background until it succeeds."
        // Grant created, key not installed yet.
        row.accessState == TeamBrainAccessState.PENDING_KEY_DELIVERY -> "Installing the Brain key on this device…"
        // Key changing.
        row.keyChanging() -> if (row.effectiveRole == TeamBrainRole.MANAGER) {
            "This Brain needs a new key. Keep Dordatro open for a minute."
        } else {
            "Waiting for a Manager of this Brain to open Dordatro."
        }
        // This device holds the key, but other members/devices still need it.
        row.deliversForOthers() ->
            "Ready. Delivering the key to another device or member in the background…"
        // The plain ready hint applies only when nothing above matched.
        row.accessState == TeamBrainAccessState.ACTIVE && row.lifecycle == TeamBrainLifecycle.ACTIVE -> "Ready. Open it from Brains to add files."
        else -> null
    }

    private fun TeamBrainSummary.keyChanging(): Boolean =
        accessState == TeamBrainAccessState.ACTIVE &&
            (keyState == TeamBrainKeyState.ROTATION_REQUIRED || keyState == TeamBrainKeyState.REKEYING)

    private fun TeamBrainSummary.deliversForOthers(): Boolean =
        accessState == TeamBrainAccessState.ACTIVE &&
            keyDeliveryPending &&
            effectiveRole == TeamBrainRole.MANAGER

    private fun row(row: TeamBrainSummary): TeamBrainRowUi {
        val isManager = row.effectiveRole == TeamBrainRole.MANAGER
        // Granting is Owner-only. Opening and viewing access also allow an Admin or a Manager of
        // this Brain.
        val canManage = organizationRole == TeamRole.OWNER || organizationRole == TeamRole.ADMIN
        return TeamBrainRowUi(
            brainId = row.brainId,
            name = row.displayName() ?: "Encrypted Brain",
            lifecycle = row.lifecycle,
            role = row.effectiveRole ?: row.desiredRole,
            pendingKeyDelivery = row.accessState == TeamBrainAccessState.PENDING_KEY_DELIVERY ||
                row.accessState == TeamBrainAccessState.PROVIDER_PENDING,
            statusHint = statusHint(row),
            canArchive = !row.restricted && (canManage || isManager),
            canGrant = !row.restricted && organizationRole == TeamRole.OWNER,
            canDelete = !row.restricted && (canManage || isManager),
            source = row,
        )
    }
}
