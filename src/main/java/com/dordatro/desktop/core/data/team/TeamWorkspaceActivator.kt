/*
 * Activates the team workspace by reading the member's role, installing the member private key
 * and, for owners and admins, the organization directory key, then passing the outcome to the
 * activation gate in TeamActivationSteps. Every key check is repeated after its install attempt,
 * so results come from installed state rather than from the attempt itself. Coroutine cancellation
 * is always rethrown; coordinators are reconciled only after an Activated result.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException

class TeamWorkspaceActivator(
    private val steps: TeamActivationSteps,
    private val logger: Logger,
) {
    /**
     * Prepares the current installation's member private key and, for owners and admins,
     * the organization directory key, then invokes the activation gate.
     * Returns WAITING when role, private keys, or gate state are unavailable.
     * WAITING performs no coordinator reconciliation.
     */
    suspend fun activate(): TeamActivationResult {
        val role = readRole()
            ?: return TeamActivationResult.Waiting(TeamActivationResult.Reason.SERVER_AUTHORITY_UNAVAILABLE)

        val directoryKeyRequired = role == TeamRole.OWNER || role == TeamRole.ADMIN
        val memberKeyInstalled = ensureMemberPrivateKeyInstalled()
        // Members never attempt the directory key, so a member with an installed key calls the
        // gate with false; the key is also skipped when the member key is missing.
        val directoryKeyInstalled = memberKeyInstalled &&
            directoryKeyRequired && ensureDirectoryKeyInstalled()
        val result = if (!memberKeyInstalled) {
            TeamActivationResult.Waiting(TeamActivationResult.Reason.MEMBER_PRIVATE_KEY_MISSING)
        } else {
            steps.activate(directoryKeyInstalled)
        }
        if (result != TeamActivationResult.Activated) {
            logger.info("team_activation_waiting", "reason" to (result as TeamActivationResult.Waiting).reason.name)
            return result
        }
        steps.reconcileCoordinators()
        logger.info("team_activation_handed_over", "directoryKeyRequired" to directoryKeyInstalled)
        return result
    }

    private suspend fun readRole(): TeamRole? = try {
        steps.role()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.info("team_activation_role_unavailable", "code" to e::class.simpleName)
        null
    }

    private suspend fun ensureMemberPrivateKeyInstalled(): Boolean {
        if (!steps.memberPrivateKeyInstalled()) ensureMemberPrivateKey()
        // Re-read because the install attempts report only whether they threw, not whether a key
        // ended up installed.
        return steps.memberPrivateKeyInstalled()
    }

    private suspend fun ensureDirectoryKeyInstalled(): Boolean {
        if (!steps.organizationDirectoryKeyInstalled()) {
            attempt("team_activation_directory_key_unavailable") {
                steps.ensureOrganizationDirectoryKey()
            }
        }
        return steps.organizationDirectoryKeyInstalled().also { installed ->
            if (!installed) logger.info("team_activation_directory_key_deferred")
        }
    }

    private suspend fun ensureMemberPrivateKey() {
        val wrapInstalled = attempt("team_activation_member_private_wrap_unavailable") {
            steps.installCurrentMemberPrivateKey()
        }
        // Provisioning is the fallback, tried only when installing the wrapped key failed.
        if (wrapInstalled) return
        attempt("team_activation_member_private_task_unavailable") {
            steps.provisionMemberPrivateKey()
        }
    }

    /**
     * Returns true when the block finishes and false for the three handled exception types; any
     * other exception propagates to the caller.
     */
    private suspend fun attempt(event: String, block: suspend () -> Unit): Boolean = try {
        block()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: TeamSetupException) {
        logger.info(event, "code" to e.code.name)
        false
    } catch (e: IllegalArgumentException) {
        logger.warn(event, "code" to e::class.simpleName)
        false
    } catch (e: IllegalStateException) {
        logger.warn(event, "code" to e::class.simpleName)
        false
    }
}
