/*
 * Implements TeamBrainsOperations for one session by forwarding each brain call to
 * TeamBrainAdministration with the stored binding, so callers never supply the binding.
 * Reconciliation and retrying stuck provisioning do not go through the administration object; they
 * run the suspend lambdas given at construction, and each call invokes them anew.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainAccessEntry
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary

internal class TeamBrainAdministrationOperations(
	private val binding: TeamSessionBinding,
	private val administration: TeamBrainAdministration,
	private val reconcileBrains: suspend () -> Unit,
	private val redrive: suspend () -> TeamProviderRedrive,
) : TeamBrainsOperations {
	override suspend fun list(): List<TeamBrainSummary> = administration.list(binding)

	override suspend fun create(name: String): BrainId = administration.create(binding, name)

	override suspend fun archive(brain: TeamBrainSummary) = administration.archive(binding, brain)

	override suspend fun restore(brain: TeamBrainSummary) = administration.restore(binding, brain)

	override suspend fun delete(brain: TeamBrainSummary) = administration.delete(binding, brain)

	/**
	 * role and expectedAccessVersion are passed on unchanged, nulls included; the administration
	 * decides what a null means.
	 */
	override suspend fun grant(
		brain: TeamBrainSummary,
		memberId: String,
		role: TeamBrainRole?,
		expectedAccessVersion: Long?,
	) = administration.grant(binding, brain, memberId, role, expectedAccessVersion)

	/**
	 * Only the summary's brainId is passed here, whereas the other per-brain calls hand over the
	 * whole summary.
	 */
	override suspend fun accessList(brain: TeamBrainSummary): List<TeamBrainAccessEntry> =
		administration.accessList(binding, brain.brainId)

	override suspend fun reconcile() {
		reconcileBrains()
	}

	override suspend fun retryStuckProvisioning(): TeamProviderRedrive = redrive()
}
