/*
 * Checks that the OpenNLP language model is used only when its file is present and matches. The
 * test points the resources directory and user.home at temporary folders through system
 * properties, so AppDataDirectory and the model lookup see only those folders.
 */
package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.platform.AppDataDirectory
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertNull

/** The language model is pinned: without the file, or with other bytes, language detection stays off. */
class LanguageModelTest {
    private val resources = Files.createTempDirectory("resources")
    /**
     * setProperty returns the earlier value, which is kept so restore can put it back, or clear
     * the property when there was none.
     */
    private val previous = System.setProperty("compose.application.resources.dir", resources.toString())
    private val home = System.setProperty("user.home", Files.createTempDirectory("home").toString())

    @AfterTest
    fun restore() {
        if (previous == null) System.clearProperty("compose.application.resources.dir")
        else System.setProperty("compose.application.resources.dir", previous)
        System.setProperty("user.home", home)
    }

    @Test
    fun `a missing or altered language model is not used`() {
        val appData = AppDataDirectory("language-model-test")
        assertNull(OpenNlpLanguageRouter.verifiedModel(appData))

        // A file at the expected path whose bytes differ from the pinned model is still rejected.
        val file = resources.resolve("models/opennlp-langdetect/1.8.3/langdetect-183.bin")
        Files.createDirectories(file.parent)
        Files.writeString(file, "not the pinned model")
        assertNull(OpenNlpLanguageRouter.verifiedModel(appData))
    }
}
