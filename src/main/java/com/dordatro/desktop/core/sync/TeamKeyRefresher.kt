/*
 * Reads every pending inbound envelope, keeps those parked as KEY_MISSING whose JSON decodes, and
 * sorts them by stream kind. If any are on the member-private stream, the current member-private
 * key is installed once, and each distinct Brain named by a Brain-stream envelope gets its current
 * key, all with the same session binding. A setup failure is rethrown as a SyncException through
 * toSyncCode. The result counts the installs done, or is 0 when no parked envelope needs a key.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.data.team.TeamBrainCurrentKeyInstaller
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.sync.StreamKind
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.network.sync.EnvelopeWireDto
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.serialization.json.Json

/**
 * Installs the current member-private and Brain keys when parked inbound
 * envelopes are waiting on missing key material.
 */
internal class TeamKeyRefresher(
    private val database: WorkspaceDatabase,
    private val binding: TeamSessionBinding,
    private val memberPrivate: MemberPrivateCurrentKeyInstaller,
    private val brains: TeamBrainCurrentKeyInstaller,
) : KeyRefreshPort {

    override suspend fun refreshIfNeeded(): Int {
        // Rows whose JSON fails to decode are dropped here, so one corrupt row cannot stop keys
        // being installed for the rest.
        val parked = database.workspaceSyncQueries
            .selectPendingEnvelopes()
            .executeAsList()
            .asSequence()
            .filter { it.reason == REASON_KEY }
            .mapNotNull { decode(it.envelope_json) }
        var needsMemberPrivate = false
        // A set, so three parked envelopes for one Brain cause one install, and Brains are
        // installed in the order first seen.
        val brainIds = LinkedHashSet<BrainId>()
        parked.forEach { envelope ->
            when (StreamKind.fromCode(envelope.streamKind)) {
                StreamKind.MEMBER_PRIVATE -> needsMemberPrivate = true
                StreamKind.BRAIN -> brainIds.add(BrainId(envelope.streamId))
                else -> Unit
            }
        }
        if (!needsMemberPrivate && brainIds.isEmpty()) return 0
        var installed = 0
        // Installs that finish before a failure stay in place, but the count is lost because the
        // exception propagates instead.
        try {
            if (needsMemberPrivate) {
                memberPrivate.installCurrent(binding)
                installed++
            }
            brainIds.forEach { brainId ->
                brains.installCurrent(binding, brainId)
                installed++
            }
        } catch (e: TeamSetupException) {
            throw SyncException(e.code.toSyncCode(), "Team content key unavailable", e)
        }
        return installed
    }

    /**
     * Any decode exception becomes null, and unknown fields are ignored through the shared Json
     * settings.
     */
    private fun decode(raw: String): EnvelopeWireDto? =
        try {
            json.decodeFromString(EnvelopeWireDto.serializer(), raw)
        } catch (_: Exception) {
            null
        }

    private companion object {
        const val REASON_KEY = "KEY_MISSING"
        val json = Json { ignoreUnknownKeys = true }
    }
}
