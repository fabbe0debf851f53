package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainKeyState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException

/**
 * Reconciles the eligible team Brain list against local state in one pass:
 *
 * 1. a `PENDING_KEY_DELIVERY` Brain whose key is installed is delivered, and an `ACTIVE` Brain whose
 *    manager key delivery is still pending (or whose key needs rotation) is delivered too;
 * 2. a Brain the server says is `ACTIVE` but whose key is missing or older on this device gets its key
 *    installed;
 * 3. an active Brain with an installed key that does not exist locally is landed as a local Brain;
 * 4. access versions are recorded and revoked Brains are retired.
 */
class TeamBrainMaterializer(
    private val steps: TeamBrainMaterializationSteps,
    private val logger: Logger,
) {

    suspend fun reconcile(): TeamBrainMaterializationSummary {
        var delivered = 0
        var installed = 0
        var materialized = 0
        var waiting = 0
        var providerPending = 0
        var deletedInSync = 0

        val listing = steps.listing()
        val brains = eligible(listing.brains)
        // A non-empty set triggers a fresh listing before landing.
        val deliveredInThisPass = mutableSetOf<BrainId>()

        for (brain in brains) {
            when (brain.accessState) {
                TeamBrainAccessState.PROVIDER_PENDING -> providerPending++
                TeamBrainAccessState.PENDING_KEY_DELIVERY -> {
                    // Delivery needs the local key; without it the Brain keeps waiting.
                    if (!steps.brainKeyInstalled(brain.brainId)) {
                        waiting++
                        continue
                    }
                    val ok = attempt("team_brain_key_delivery_unavailable", brain.brainId) {
                        steps.deliverPendingBrainKey(brain.brainId)
                    }
                    if (ok) {
                        delivered++
                        deliveredInThisPass += brain.brainId
                    } else {
                        waiting++
                    }
                }
                TeamBrainAccessState.ACTIVE -> {
                    // The server reports the Brain as active but this device has no key for it yet.
                    if (!steps.brainKeyInstalled(brain.brainId)) {
                        val installedKey = attempt("team_brain_key_install_unavailable", brain.brainId) {
                            steps.installCurrentBrainKey(brain.brainId)
                        }
                        // A failed install counts as waiting; continue skips the epoch and
                        // delivery checks until the key is present.
                        if (installedKey) installed++ else waiting++
                        continue
                    }
                    if (newerKeyAvailable(brain)) {
                        when (installNewer(brain)) {
                            true -> installed++
                            false -> waiting++
                            null -> Unit
                        }
                        // The manager delivery check is skipped, so that delivery waits for a
                        // later pass after the newer key is handled.
                        continue
                    }
                    // An already-active Brain whose key delivery is still pending, or whose key must be
                    // rotated, goes through the same delivery step as a PENDING_KEY_DELIVERY Brain.
                    if (
                        brain.effectiveRole == TeamBrainRole.MANAGER &&
                        (brain.keyDeliveryPending || brain.keyState == TeamBrainKeyState.ROTATION_REQUIRED)
                    ) {
                        val ok = attempt("team_brain_key_delivery_unavailable", brain.brainId) {
                            steps.deliverPendingBrainKey(brain.brainId)
                        }
                        if (ok) {
                            delivered++
                            deliveredInThisPass += brain.brainId
                        } else {
                            // A failed delivery counts as waiting, yet the key is installed and
                            // the Brain can still land below, so one Brain may show up in both
                            // counts.
                            waiting++
                        }
                    }
                }
                else -> Unit
            }
        }

        // After a delivery the server state has changed, so landing works from a fresh list.
        val landing = if (deliveredInThisPass.isNotEmpty()) eligible(steps.listBrains()) else brains
        for (brain in landing) {
            // Without deliveries the landing list is the first listing, so a PENDING_KEY_DELIVERY
            // Brain lands only in the pass that delivered it.
            val shouldLand = brain.accessState == TeamBrainAccessState.ACTIVE ||
                (
                    brain.accessState == TeamBrainAccessState.PENDING_KEY_DELIVERY &&
                        brain.brainId in deliveredInThisPass
                    )
            if (brain.lifecycle != TeamBrainLifecycle.ACTIVE || !shouldLand) continue
            if (!steps.brainKeyInstalled(brain.brainId)) continue
            if (steps.localBrainExists(brain.brainId)) continue
            // A Brain deleted locally and synced is not recreated.
            if (steps.brainDeletedInSync(brain.brainId)) {
                deletedInSync++
                logger.info("team_brain_land_skipped_deleted", "brainId" to brain.brainId.value)
                continue
            }
            val ok = attempt("team_brain_materialize_failed", brain.brainId) {
                steps.materializeLocalBrain(brain.brainId, brain.decryptedName)
            }
            if (ok) {
                materialized++
                logger.info("team_brain_materialized", "brainId" to brain.brainId.value)
            }
        }

        // Versions come from the landing list, so after a delivery they reflect the refreshed
        // server state; one failure is logged and the rest still run.
        for (brain in landing) {
            if (brain.accessState != TeamBrainAccessState.ACTIVE) continue
            try {
                steps.recordAccessVersion(brain.brainId, brain.accessAuthorizationVersion)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logger.warn("team_brain_access_version_unrecorded", "code" to error::class.simpleName)
            }
        }

        // Retire local Brains the listing marks as revoked; a failure here yields no retirements.
        val retired = try {
            // Retirement works from the first listing, not the refreshed one.
            steps.retireRevoked(listing)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.warn("team_brain_retirement_failed", "code" to error::class.simpleName)
            emptyList()
        }
        val summary = TeamBrainMaterializationSummary(
            delivered = delivered,
            installed = installed,
            materialized = materialized,
            waiting = waiting,
            providerPending = providerPending,
            deletedInSync = deletedInSync,
            retired = retired,
        )
        // Logs only when some count or the retired list differs from a default summary, so passes
        // that change nothing stay quiet.
        if (summary != TeamBrainMaterializationSummary()) {
            logger.info(
                "team_brain_reconcile",
                "delivered" to delivered,
                "installed" to installed,
                "materialized" to materialized,
                "waiting" to waiting,
                "providerPending" to providerPending,
                "deletedInSync" to deletedInSync,
                "retired" to summary.retired.size,
            )
        }
        return summary
    }

    private fun newerKeyAvailable(brain: TeamBrainSummary): Boolean {
        val serverEpoch = brain.keyEpoch ?: return false
        val localEpoch = steps.localBrainKeyEpoch(brain.brainId) ?: return false
        // Only a strictly higher server epoch on an ACTIVE key counts, and an unknown epoch on
        // either side never triggers a newer install.
        return brain.keyState == TeamBrainKeyState.ACTIVE && localEpoch < serverEpoch
    }

    /** Returns whether the newer key was installed, or null when either epoch is unknown. */
    private suspend fun installNewer(brain: TeamBrainSummary): Boolean? {
        // Epochs are read again here; if either is now null the Brain counts as neither installed
        // nor waiting.
        val serverEpoch = brain.keyEpoch ?: return null
        val localEpoch = steps.localBrainKeyEpoch(brain.brainId) ?: return null
        var installed = false
        // The result of attempt is ignored: a handled failure leaves installed false, so the
        // caller counts it as waiting, while other exceptions propagate out of reconcile.
        attempt("team_brain_key_install_unavailable", brain.brainId) {
            installed = steps.installNewerBrainKey(brain.brainId, serverEpoch, localEpoch)
        }
        return installed
    }

    /**
     * Restricted Brains and those not in NORMAL mode are skipped entirely and appear in no count,
     * PROVIDER_PENDING included.
     */
    private fun eligible(brains: List<TeamBrainSummary>): List<TeamBrainSummary> =
        brains.filterNot { it.restricted }.filter { it.mode == TeamBrainMode.NORMAL }

    /**
     * Run one step, converting setup, argument and state failures into a skipped step that is logged
     * under [event]. Anything else propagates.
     */
    private suspend fun attempt(event: String, brainId: BrainId, block: suspend () -> Unit): Boolean =
        try {
            block()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: TeamSetupException) {
            logger.info(event, "brainId" to brainId.value, "code" to e.code.name)
            false
        } catch (e: IllegalArgumentException) {
            logger.info(event, "brainId" to brainId.value, "code" to e::class.simpleName)
            false
        } catch (e: IllegalStateException) {
            logger.info(event, "brainId" to brainId.value, "code" to e::class.simpleName)
            false
        }

}
