/*
 * Tests how DordatroEndpoints picks the server URL. A Staging build takes a non-blank setting,
 * trimmed, and otherwise falls back to the environment's own URL, while Production ignores the
 * setting. The no-argument serverUrl reads the SERVER_URL_PROPERTY system property, which the test
 * sets and then restores.
 */
package com.dordatro.desktop.app

import com.dordatro.desktop.core.product.BackendEnvironment
import kotlin.test.Test
import kotlin.test.assertEquals

class DordatroEndpointsTest {
    @Test
    fun `only a Staging build follows the server setting`() {
        // Spaces around the setting are trimmed.
        assertEquals("http://127.0.0.1:8080", DordatroEndpoints.serverUrl(" http://127.0.0.1:8080 ", BackendEnvironment.Staging))
        // A blank setting falls back to the Staging default.
        assertEquals(BackendEnvironment.Staging.serverUrl, DordatroEndpoints.serverUrl("  ", BackendEnvironment.Staging))
        // Production ignores even a valid setting.
        assertEquals(BackendEnvironment.Production.serverUrl, DordatroEndpoints.serverUrl("http://127.0.0.1:8080", BackendEnvironment.Production))
    }

    @Test
    fun `the shipped build is Staging and reads the system property`() {
        assertEquals(BackendEnvironment.Staging, BackendEnvironment.current)
        // Saved so the finally block can restore or clear it, since ProgramHome sets the same
        // property in other tests.
        val previous = System.getProperty(DordatroEndpoints.SERVER_URL_PROPERTY)
        try {
            System.setProperty(DordatroEndpoints.SERVER_URL_PROPERTY, "http://127.0.0.1:9")
            // The property's value comes through unchanged.
            assertEquals("http://127.0.0.1:9", DordatroEndpoints.serverUrl)
        } finally {
            if (previous == null) System.clearProperty(DordatroEndpoints.SERVER_URL_PROPERTY)
            else System.setProperty(DordatroEndpoints.SERVER_URL_PROPERTY, previous)
        }
    }
}
