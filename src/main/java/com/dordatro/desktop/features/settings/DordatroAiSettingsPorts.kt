package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import java.time.Clock

/**
 * Collaborators for the Dordatro-AI section of Settings, resolved by the owner.
 *
 * [isRegistered] reports whether the workspace holds an Dordatro-AI
 * registration. [catalog] supplies the catalogue a provider is chosen from.
 */
class DordatroAiSettingsPorts(
    val workspaceId: String,
    val resolver: WorkspaceAiConfigurationResolver,
    val usage: DordatroAiUsageService,
    val clock: Clock,
    val isRegistered: suspend () -> Boolean,
    /** Whether the sync server is configured. */
    val serverConfigured: suspend () -> Boolean,
    /** Activates the catalogue entry with the given preset id for this workspace. */
    val activate: suspend (presetId: String) -> Unit,
    /** The runtime catalogue a provider card is chosen from. */
    val catalog: suspend () -> AiCatalog,
    /** Whether this workspace is on the team tier; false unless supplied. */
    val isTeam: suspend () -> Boolean = { false },
)
