/*
 * Privacy switches written through JsonFileSettingsStore are checked for persistence to the JSON
 * file, and a new store over the same path reads them back. Each call to store() builds a fresh
 * instance, which models a restart. A file that does not parse is expected to yield default
 * settings.
 */
package com.dordatro.desktop.core.settings

import com.dordatro.desktop.core.agent.prompt.HelpDocsSearchPrompt
import com.dordatro.desktop.core.logging.ConsoleLogger
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The Privacy pane's switches as they are kept in the settings file. */
class PrivacySettingsTest {
    private val file = Files.createTempDirectory("privacy").resolve("settings.json")
    private fun store() = JsonFileSettingsStore(file, Dispatchers.IO, ConsoleLogger())

    @Test
    fun `the help-docs search choice and the reports switch survive a restart and can be taken back`() = runBlocking<Unit> {
        val store = store()
        // Reports are on by default, before anything is written.
        assertTrue(store.get().reportsOn)
        SettingsRememberedPromptChoices.setRemembered(store, HelpDocsSearchPrompt.KIND, HelpDocsSearchPrompt.ALLOW)
        // The reports switch and the install id are changed together in one update.
        store.update { it.copy(reportingEnabled = false, reportingInstallId = "install-1") }

        val reopened = store()
        assertEquals(HelpDocsSearchPrompt.ALLOW, SettingsRememberedPromptChoices(reopened).get(HelpDocsSearchPrompt.KIND))
        assertFalse(reopened.get().reportsOn)
        assertEquals("install-1", reopened.get().reportingInstallId)

        // Setting the remembered choice to null removes it, and a third store confirms that the
        // removal reached the file.
        SettingsRememberedPromptChoices.setRemembered(reopened, HelpDocsSearchPrompt.KIND, null)
        assertNull(SettingsRememberedPromptChoices(store()).get(HelpDocsSearchPrompt.KIND))
    }

    @Test
    fun `a broken settings file falls back to the defaults`() = runBlocking<Unit> {
        // This is not valid JSON. Loading is expected to fall back to defaults rather than fail.
        Files.writeString(file, "{ not json")
        val settings = store().get()
        assertTrue(settings.reportsOn)
        assertNull(settings.onboardingCompletedAt)
    }
}
