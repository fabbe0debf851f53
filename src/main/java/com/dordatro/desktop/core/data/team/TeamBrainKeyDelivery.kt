/*
 * Delivers a team Brain's symmetric key to devices and installs server-held key wraps on this
 * device. A delivery takes a pending task from the endpoint and checks it against the session
 * binding, this device's identity and per-mode field rules. It then obtains the key by generating
 * it, taking it from a screened source or journal, reading it locally, or recovering it from a
 * recovery wrap. The key is wrapped for every target and for recovery, a signed transcript is
 * committed, and the key is installed locally only after the commit. The key store's pinned Brain
 * mode and the screened rekey journal persist between calls, and a journaled screened rekey is
 * reconciled before any new task is fetched.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryCommit
import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTarget
import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.BrainKeyWrap
import com.dordatro.desktop.core.auth.team.BrainRecoveryWrap
import com.dordatro.desktop.core.auth.team.CurrentBrainKeyWrap
import com.dordatro.desktop.core.auth.team.ScreenedBrainTaskAuthorityKind
import com.dordatro.desktop.core.auth.team.TeamBrainEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.crypto.ScreenRecoveryKeyStore
import com.dordatro.desktop.core.crypto.ScreenedBrainKeyDeliveryTranscript
import com.dordatro.desktop.core.crypto.TeamKeyDeliveryTranscript
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.KeyScope
import com.dordatro.desktop.core.domain.team.TeamBrainMode

/**
 * The four nullable collaborators are checked only on the paths that need them; a missing one
 * fails with a require error at that point rather than at construction.
 */
public class TeamBrainKeyDelivery internal constructor(
  private val sessions: TeamControlSession,
  private val endpoint: TeamBrainEndpoint,
  private val keyStore: TeamBrainKeyStore,
  private val crypto: TeamBrainCrypto,
  private val identityStore: DeviceIdentityStore,
  private val recoveryKeyStore: OrgRecoveryKeyStore? = null,
  private val screenRecoveryKeyStore: ScreenRecoveryKeyStore? = null,
  private val screenedFreshKeys: ScreenedFreshBrainKeySource? = null,
  private val screenedRekeys: ScreenedBrainRekeyJournal? = null,
) : TeamBrainCurrentKeyInstaller {
  public suspend fun deliverPending(binding: TeamSessionBinding, brainId: BrainId) {
    val token = sessions.controlToken(binding)
    // A screened rekey that the server already committed but this device never finished is
    // installed here, and that call then ends without fetching a new task.
    if (reconcileCommittedScreenedRekey(binding, brainId, token) != null) return
    val task = endpoint.pendingBrainKeyTask(token, brainId) ?: return
    require(task.brainId == brainId && task.organizationId == binding.organizationId.value)
    require(task.mode != TeamBrainMode.SCREENED || task.syncSpaceId == binding.syncSpaceId.value)
    // The mode is pinned before the recovery-domain and authority checks, so a first task for a
    // Brain records its mode even if a later require in this method fails.
    pinOrRequireMode(binding, brainId, task.mode)
    validateRecoveryDomain(task)
    val identity = requireNotNull(identityStore.current()) { "device identity unavailable" }
    require(task.authorityPrincipalId == binding.principalId.value) { "task is bound to another authority principal" }
    require(task.authorityDeviceId == identity.deviceId) { "task is bound to another authority device" }
    // A key already held at the task's epoch is reused for a non-fresh task, and its presence
    // later suppresses both local installation and journal completion.
    val localKey = keyStore.brainKey(brainId, task.epoch)
    // A fresh key never overwrites a local one. A screened epoch 1 key must come from the creation
    // source, a later screened epoch comes from the rekey journal, and a normal key is newly
    // generated. A non-fresh task uses the local key or falls back to recovery.
    val key = if (task.freshKeyRequired) {
      require(localKey == null) { "fresh rekey epoch already exists locally" }
      if (task.mode == TeamBrainMode.SCREENED) {
        if (task.epoch == 1L) {
          requireNotNull(screenedFreshKeys?.key(task.brainId, task.epoch)) {
            "initial screened key is not creation-journal-authorized"
          }
        } else {
          requireNotNull(screenedRekeys).prepare(task)
        }
      } else {
        crypto.generateBrainKey()
      }
    } else localKey ?: recoverBrainKey(binding, task)
    val deviceIds = task.targets.map(BrainKeyDeliveryTarget::deviceId)
    // Target device ids must be unique, so each device receives exactly one wrap.
    require(deviceIds.distinct().size == task.targets.size) { "delivery task contains duplicate targets" }
    if (task.freshKeyRequired && task.mode == TeamBrainMode.NORMAL) {
      // A normal rekey must include the authority device among its own targets.
      require(task.targets.any { it.deviceId == identity.deviceId }) { "the authority device is not a target of its own rekey" }
    }
    val wraps = task.targets.map { target ->
      BrainKeyWrap(
        target.deviceId,
        if (task.mode == TeamBrainMode.SCREENED) {
          crypto.wrapScreenedBrainKey(key, task.brainId, task.epoch, target.deviceId, target.x25519PublicKey)
        } else {
          crypto.wrapBrainKey(
            key,
            task.brainId,
            task.epoch,
            target.deviceId,
            target.x25519PublicKey,
          )
        },
      )
    }
    // The recovery wrap carries the task's recovery key version and id so a recoverer can select
    // the matching private key.
    val recoveryWrap = BrainRecoveryWrap(
      recoveryKeyVersion = task.recovery.keyVersion,
      recoveryKeyId = task.recovery.keyId,
      wrappedKey = if (task.mode == TeamBrainMode.SCREENED) {
        crypto.wrapScreenedBrainKeyForRecovery(key, binding.organizationId, task.brainId, task.epoch, task.recovery)
      } else {
        crypto.wrapBrainKeyForRecovery(key, binding.organizationId, task.brainId, task.epoch, task.recovery)
      },
    )
    val transcript = when (task.mode) {
      TeamBrainMode.NORMAL -> TeamKeyDeliveryTranscript.commit(task, wraps, recoveryWrap)
      TeamBrainMode.SCREENED -> ScreenedBrainKeyDeliveryTranscript.commit(task, wraps, recoveryWrap)
    }
    // The transcript buffer is zeroed even if signing throws.
    val signature = try {
      identityStore.sign(transcript)
    } finally {
      transcript.fill(0)
    }
    try {
      // Installation happens only after the commit returns. If the commit throws, neither the key
      // nor the journal is touched, leaving a screened rekey pending for the reconcile step on a
      // later call.
      endpoint.commitBrainKey(token, BrainKeyDeliveryCommit(task, wraps, recoveryWrap, signature))
      if (localKey == null) {
        keyStore.installBrainKey(brainId, task.epoch, key)
        // Only screened epochs above 1 went through the journal's prepare step, so only those are
        // completed here.
        if (task.mode == TeamBrainMode.SCREENED && task.epoch > 1L) {
          requireNotNull(screenedRekeys).complete(task)
        }
      }
    } finally {
      signature.fill(0)
    }
  }

  /**
   * Returns true only when the server's current epoch equals the caller's expectation and is ahead
   * of the local one. For example, with expected 5 and local 4, a server epoch of 5 installs,
   * while 6 or 4 returns false without installing.
   */
  public suspend fun installNewer(
    binding: TeamSessionBinding,
    brainId: BrainId,
    expectedEpoch: Long,
    localEpoch: Long,
  ): Boolean {
    val token = sessions.controlToken(binding)
    val wrap = endpoint.currentBrainKeyWrap(token, brainId)
    if (wrap.epoch == expectedEpoch && wrap.epoch > localEpoch) {
      installCurrentWrap(binding, brainId, wrap)
      return true
    }
    return false
  }

  /**
   * Installs whatever epoch the server currently reports, without comparing it to any local epoch.
   */
  override suspend fun installCurrent(binding: TeamSessionBinding, brainId: BrainId) {
    val token = sessions.controlToken(binding)
    val wrap = endpoint.currentBrainKeyWrap(token, brainId)
    installCurrentWrap(binding, brainId, wrap)
  }

  private fun installCurrentWrap(binding: TeamSessionBinding, brainId: BrainId, wrap: CurrentBrainKeyWrap) {
    val key = unwrapCurrentWrap(binding, brainId, wrap)
    keyStore.installBrainKey(brainId, wrap.epoch, key)
  }

  /**
   * Rejects a wrap for another Brain, a conflicting pinned mode, or a recovery domain that does
   * not pair with the mode. It unwraps with a context bound to this device's id and zeroes the raw
   * bytes once the key object is built.
   */
  private fun unwrapCurrentWrap(binding: TeamSessionBinding, brainId: BrainId, wrap: CurrentBrainKeyWrap): TeamBrainKey {
    require(wrap.brainId == brainId)
    pinOrRequireMode(binding, brainId, wrap.mode)
    require(
      (wrap.mode == TeamBrainMode.NORMAL && wrap.recoveryDomain == "ORG_RECOVERY") ||
        (wrap.mode == TeamBrainMode.SCREENED && wrap.recoveryDomain == "SCREEN_RECOVERY"),
    )
    val identity = requireNotNull(identityStore.current()) { "device identity unavailable" }
    val raw = identityStore.unwrapKey(
      wrap.wrappedKey,
      if (wrap.mode == TeamBrainMode.SCREENED) {
        crypto.screenedBrainWrapContext(brainId.value, wrap.epoch, identity.deviceId.value)
      } else {
        ProtocolV1Transcripts.keyWrapContext(KeyScope.BRAIN, brainId.value, KeyEpoch(wrap.epoch), identity.deviceId)
      },
    )
    return try {
      TeamBrainKey.fromBytes(raw)
    } finally {
      raw.fill(0)
    }
  }

  // Returns Unit when a journaled screened rekey was already committed and is now installed locally, null otherwise.
  private suspend fun reconcileCommittedScreenedRekey(
    binding: TeamSessionBinding,
    brainId: BrainId,
    token: TeamControlToken,
  ): Unit? {
    val journal = screenedRekeys ?: return null
    // Reconciliation applies only when the server's current wrap is screened and sits at exactly
    // the pending epoch; otherwise normal task delivery proceeds.
    val pending = journal.pending(binding.organizationId.value, binding.syncSpaceId.value, brainId) ?: return null
    val wrap = endpoint.currentBrainKeyWrap(token, brainId)
    if (wrap.mode != TeamBrainMode.SCREENED || wrap.epoch != pending.epoch) return null
    val key = unwrapCurrentWrap(binding, brainId, wrap)
    // The key is installed only if it matches the locally journaled rekey, so a differing
    // committed key fails here instead of being installed.
    require(journal.matches(binding.organizationId.value, binding.syncSpaceId.value, pending, key)) {
      "committed screened rekey differs from the exact local journal"
    }
    keyStore.installBrainKey(brainId, wrap.epoch, key)
    journal.complete(binding.organizationId.value, binding.syncSpaceId.value, pending)
    return Unit
  }

  /**
   * Screened recovery selects a private key by organization, Brain, recovery key version and id,
   * while normal recovery selects one by organization alone. Both paths bind the unwrap context to
   * the organization, Brain, epoch and recovery key identifiers, and only wrap algorithm version 1
   * is accepted.
   */
  private fun recoverBrainKey(binding: TeamSessionBinding, task: BrainKeyDeliveryTask): TeamBrainKey {
    val source = requireNotNull(task.recoverySource) { "required current Brain key is not held locally" }
    require(source.wrapAlgorithmVersion == 1) { "unsupported recovery wrap version" }
    val raw = if (task.mode == TeamBrainMode.SCREENED) {
      requireNotNull(screenRecoveryKeyStore) { "screen recovery capability is unavailable" }.usePrivateKey(
        binding.organizationId,
        task.brainId,
        source.recoveryKeyVersion,
        source.recoveryKeyId,
      ) { privateKey ->
        HpkeDeviceKeyWrap.unwrap(
          recipientPrivateKey = privateKey,
          wrapped = source.wrappedKey,
          contextInfo = crypto.screenedRecoveryWrapContext(
            binding.organizationId.value,
            task.brainId.value,
            task.epoch,
            source.recoveryKeyVersion,
            source.recoveryKeyId,
          ),
        )
      }
    } else {
      requireNotNull(recoveryKeyStore) { "recovery capability is unavailable" }
        .usePrivateKey(binding.organizationId) { privateKey ->
        HpkeDeviceKeyWrap.unwrap(
          recipientPrivateKey = privateKey,
          wrapped = source.wrappedKey,
          contextInfo = crypto.recoveryWrapContext(
            binding.organizationId.value,
            task.brainId.value,
            task.epoch,
            source.recoveryKeyVersion,
            source.recoveryKeyId,
          ),
        )
      }
    } ?: throw IllegalArgumentException("recovery capability is unavailable")
    try {
      return TeamBrainKey.fromBytes(raw)
    } finally {
      raw.fill(0)
    }
  }

  /**
   * A normal task must use ORG_RECOVERY and carry none of the screened authority fields. A
   * screened task must use SCREEN_RECOVERY, carry a recovery state version, and fill exactly the
   * field pair belonging to its authority kind.
   */
  private fun validateRecoveryDomain(task: BrainKeyDeliveryTask) {
    when (task.mode) {
      TeamBrainMode.NORMAL -> require(
        task.recoveryDomain == "ORG_RECOVERY" &&
          task.authorityAssignmentId == null &&
          task.expectedPolicyVersion == null &&
          task.expectedRecoveryStateVersion == null &&
          task.authorityKind == null &&
          task.authorityAccessId == null &&
          task.expectedAuthorityAccessVersion == null,
      ) { "normal Brain task contains screened authority fields" }
      TeamBrainMode.SCREENED -> {
        val kindBound = when (task.authorityKind) {
          null -> false
          ScreenedBrainTaskAuthorityKind.SCREEN_AUTHORITY ->
            task.authorityAssignmentId != null &&
              task.expectedPolicyVersion != null &&
              task.authorityAccessId == null &&
              task.expectedAuthorityAccessVersion == null
          ScreenedBrainTaskAuthorityKind.SCREENED_MANAGER ->
            task.authorityAssignmentId == null &&
              task.expectedPolicyVersion == null &&
              task.authorityAccessId != null &&
              task.expectedAuthorityAccessVersion != null
        }
        // A fresh screened key at epoch 1 is accepted only from SCREEN_AUTHORITY. For example, a
        // fresh epoch 1 task from SCREENED_MANAGER fails, while a fresh epoch 2 task from
        // SCREENED_MANAGER passes.
        require(
          task.recoveryDomain == "SCREEN_RECOVERY" &&
            task.expectedRecoveryStateVersion != null &&
            kindBound &&
            (!task.freshKeyRequired ||
              task.epoch > 1L ||
              task.authorityKind == ScreenedBrainTaskAuthorityKind.SCREEN_AUTHORITY),
        ) { "screened Brain task is missing screened authority fields" }
      }
    }
  }

  /**
   * The first mode seen for an organization and Brain is recorded, and every later task or wrap
   * must match it.
   */
  private fun pinOrRequireMode(binding: TeamSessionBinding, brainId: BrainId, mode: TeamBrainMode) {
    val existing = keyStore.brainModeOrNull(binding.organizationId, brainId)
    if (existing == null) keyStore.recordBrainMode(binding.organizationId, brainId, mode)
    else require(existing == mode) { "Brain mode mismatch" }
  }
}
