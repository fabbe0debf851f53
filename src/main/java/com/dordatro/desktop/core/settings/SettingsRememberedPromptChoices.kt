/*
 * Keeps one remembered run-prompt choice per kind as a code string in the settings map, keyed by
 * the kind's code, and reads a value back only if it matches the code pattern. Every write goes
 * through SettingsStore.update and copies the map with one entry added or removed. The companion
 * helpers let callers clear or set a choice without holding an instance.
 */
package com.dordatro.desktop.core.settings

import com.dordatro.desktop.core.agent.prompt.RememberedPromptChoices
import com.dordatro.desktop.core.agent.prompt.RunPromptChoice
import com.dordatro.desktop.core.agent.prompt.RunPromptKind

/**
 * Adapts the [SettingsStore] to [RememberedPromptChoices], plus helpers for the Settings UI.
 */
class SettingsRememberedPromptChoices(
    private val settings: SettingsStore,
) : RememberedPromptChoices {
    // Stored values that don't match the code pattern are ignored.
    override suspend fun get(kind: RunPromptKind): RunPromptChoice? =
        settings.get().runPromptChoices[kind.code]?.takeIf { RunPromptKind.CODE.matches(it) }?.let(::RunPromptChoice)

    override suspend fun set(kind: RunPromptKind, choice: RunPromptChoice) {
        // Adding the pair replaces any earlier choice stored under the same kind code.
        settings.update { it.copy(runPromptChoices = it.runPromptChoices + (kind.code to choice.code)) }
    }

    companion object {
        suspend fun clear(settings: SettingsStore, kind: RunPromptKind) {
            // Removing a kind that has no entry leaves the map unchanged.
            settings.update { it.copy(runPromptChoices = it.runPromptChoices - kind.code) }
        }

        suspend fun setRemembered(settings: SettingsStore, kind: RunPromptKind, choice: RunPromptChoice?) {
            // A null choice removes the entry instead of storing anything.
            if (choice == null) clear(settings, kind) else SettingsRememberedPromptChoices(settings).set(kind, choice)
        }
    }
}
