/*
 * Walks the own-key setup in order: select a provider from a catalog loaded from an override file,
 * see a wrong key refused, store the right key, list models, choose one, and probe it. Each step
 * depends on the previous one. configurationState becomes Configured only after chooseModel, and
 * the probe reads provider, key and model from the same AIProviderSettings. A passed probe has to
 * leave an attestation in EligibilityAttestationStore, found by base URL and model id.
 */
package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.agent.EligibilityAttestationStore
import com.dordatro.desktop.core.ai.agent.OwnKeyAgentModelProvider
import com.dordatro.desktop.core.ai.agent.OwnKeyCapabilityProbe
import com.dordatro.desktop.core.ai.agent.ProbeOutcome
import com.dordatro.desktop.core.ai.provider.AiProviderCatalogLoader
import com.dordatro.desktop.core.ai.provider.ModelListOutcome
import com.dordatro.desktop.core.ai.provider.ProviderModelLister
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.stubs.llm.LlmStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.nio.file.Files
import java.time.Clock
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Choosing an own-key provider in settings: the catalog (with an override entry for the
 * language-model stand-in on 127.0.0.1), the key, the model list the provider serves, the chosen
 * model, and the probe that checks the model can call tools before the agent may use it.
 */
class ProviderSetupTest {
    private val dir = Files.createTempDirectory("provider-setup")
    /**
     * The server accepts only sk-good and serves two model ids, one of which contains "embed".
     */
    private val standIn = LlmStandIn(apiKey = "sk-good", models = listOf(LlmStandIn.DEFAULT_MODEL, "stand-in-embed"))
    private val http = HttpClient(Java)
    private val store = JsonFileSettingsStore(dir.resolve("settings.json"), Dispatchers.IO, QuietLogger)

    /**
     * The override file points the provider's base URL and model-list URL at the server. Its
     * excludeIdRegex "embed" is why the listing below returns only DEFAULT_MODEL.
     */
    private val providers = run {
        val override = dir.resolve("providers.json")
        Files.writeString(
            override,
            """{"catalogVersion":1,"providers":[{"id":"stand-in","displayName":"Stand-in","baseUrl":"${standIn.baseUrl}",""" +
                """"models":{"url":"${standIn.baseUrl}/models","excludeIdRegex":"embed"}}]}""",
        )
        AiProviderCatalogLoader(override, QuietLogger).load()
    }
    /**
     * The key goes to an in-memory MemorySecretStore, while other settings go to the temporary
     * settings.json.
     */
    private val settings = AIProviderSettings(store, MemorySecretStore(), Dispatchers.IO, QuietLogger, providers)

    @AfterTest
    fun close() {
        http.close()
        standIn.close()
    }

    @Test
    fun `a provider is chosen, its models listed with the key, a model picked and the route probed`(): Unit = runBlocking {
        val provider = assertNotNull(providers.byId("stand-in"))
        settings.selectProvider(provider)
        assertEquals(provider.id, settings.activeProvider()?.id)
        // A provider that is selected but has no key and no model is still NotConfigured.
        assertIs<ProviderConfigurationState.NotConfigured>(settings.configurationState())

        val lister = ProviderModelLister(http, QuietLogger)
        // The lister uses the key it is given, so the wrong key is refused before any key is
        // stored in settings.
        assertEquals(ModelListOutcome.KeyRejected, lister.list(provider, "sk-wrong"))
        settings.setApiKey(provider, "sk-good")
        val listed = assertIs<ModelListOutcome.Models>(lister.list(provider, assertNotNull(settings.apiKeyFor(provider))))
        assertEquals(listOf(LlmStandIn.DEFAULT_MODEL), listed.models.map { it.id })

        settings.chooseModel(listed.models.single().id, listed.models.single().name)
        assertIs<ProviderConfigurationState.Configured>(settings.configurationState())

        // The attestations share the settings store and expire after ttlDays, 30 days here.
        val attestations = EligibilityAttestationStore(store, Clock.systemUTC(), ttlDays = 30)
        val probe = OwnKeyCapabilityProbe(OwnKeyAgentModelProvider(http, settings, QuietLogger), settings, attestations, QuietLogger)
        assertIs<ProbeOutcome.Eligible>(probe.probe())
        assertNotNull(attestations.find(standIn.baseUrl, LlmStandIn.DEFAULT_MODEL), "the passed probe is recorded for the agent")
    }
}
