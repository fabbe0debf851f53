/*
 * Tests AiSettingsViewModel against the ports the app builds for a personal workspace, backed by
 * StandInRig's control plane and LlmStandIn's model endpoint. Settings live in a JSON file that
 * the test also edits directly. API keys go to a memory secret store, and the provider catalog is
 * loaded from a written override. Each test first waits for the route to resolve, then sends
 * actions and polls uiState with settled until the expected state appears.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.app.composition.PersonalDordatroAiCredentials
import com.dordatro.desktop.app.composition.buildPersonalDeviceAccess
import com.dordatro.desktop.app.composition.registrationReader
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.ai.provider.AiProviderCatalogLoader
import com.dordatro.desktop.core.ai.provider.ModelListOutcome
import com.dordatro.desktop.core.ai.provider.ProviderModelLister
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.network.auth.KtorDordatroAiEndpoint
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.stubs.StandInRig
import com.dordatro.stubs.eventually
import com.dordatro.stubs.llm.LlmStandIn
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * The AI pane's view model over the ports AppDependencies builds for it: an own-key provider
 * (the language-model stand-in on 127.0.0.1) chosen and its key checked before it is kept, and
 * Dordatro AI activated against the control-plane stand-in, which does not entitle an unpaid account.
 */
class AiSettingsViewModelTest {
    private val rig = StandInRig()
    /**
     * This model endpoint accepts only the key sk-good, which is what separates the rejected key
     * from the kept one below.
     */
    private val llm = LlmStandIn(apiKey = "sk-good")
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the view model's work;
     * close cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = JsonFileSettingsStore(rig.dir.resolve("settings.json"), Dispatchers.IO, QuietLogger)
    /**
     * Writes a catalog with a single provider whose base URL and models URL point at LlmStandIn,
     * then loads it as the only provider list.
     */
    private val providers = run {
        val override = rig.dir.resolve("providers.json")
        Files.writeString(
            override,
            """{"catalogVersion":1,"providers":[{"id":"stand-in","displayName":"Stand-in","baseUrl":"${llm.baseUrl}",""" +
                """"models":{"url":"${llm.baseUrl}/models"}}]}""",
        )
        AiProviderCatalogLoader(override, QuietLogger).load()
    }
    /**
     * Keys go to a memory secret store, so hasKey and apiKeyFor read back exactly what
     * SaveKeyClicked stored.
     */
    private val providerSettings = AIProviderSettings(store, MemorySecretStore(), Dispatchers.IO, QuietLogger, providers)
    private val identity = rig.identity("ada@example.test")
    private val folder = rig.DataFolder("desk", identity)
    private val workspace = WorkspaceId(StandInRig.WORKSPACE)
    /**
     * Device access for the personal workspace, using the identity's access token. The same access
     * serves registration, credentials and the registered check, and checkNotNull fails the call
     * if no token is present.
     */
    private val access = buildPersonalDeviceAccess(
        folder.global, workspace, rig.http, rig.url, folder.secrets, rig.clock, Dispatchers.IO, QuietLogger,
        rig.accountEndpoint(), { checkNotNull(identity.accessToken()) },
    )
    /**
     * One gateway serves both the usage meter and the catalog. The view model built below sees the
     * workspace as personal and reads registration from access. It lists own-key models with a
     * just-typed key or, for the saved key, with the stored one, reporting KeyRejected when none
     * is stored.
     */
    private val gateway = KtorDordatroAiEndpoint(rig.http, rig.url, QuietLogger)

    /** As AppDependencies.aiSettingsPorts and ownKeySettingsPorts build them for a personal workspace. */
    private val viewModel = AiSettingsViewModel(
        scope = scope,
        settingsStore = store,
        providerSettings = providerSettings,
        dordatro = DordatroAiSettingsPorts(
            workspaceId = workspace.value,
            resolver = WorkspaceAiConfigurationResolver(
                store, providerSettings, { WorkspaceType.PERSONAL }, registrationReader { access }, { true },
            ),
            usage = DordatroAiUsageService(gateway, { PersonalDordatroAiCredentials(access) }, rig.clock, scope, QuietLogger),
            clock = rig.clock,
            isRegistered = { access.registrar.isRegistered() },
            activate = { deviceName -> access.registrar.registerForAccount(deviceName) },
            catalog = { gateway.catalog(PersonalDordatroAiCredentials(access).bearer()) },
            serverConfigured = { true },
        ),
        logger = QuietLogger,
        ownKey = ProviderModelLister(rig.http, QuietLogger).let { lister ->
            OwnKeySettingsPorts(
                { provider, key -> lister.list(provider, key) },
                { provider -> providerSettings.apiKeyFor(provider)?.let { lister.list(provider, it) } ?: ModelListOutcome.KeyRejected },
                {},
            )
        },
    )

    @AfterTest
    fun close() {
        // Cancels the view model's scope before closing the model endpoint and the rig.
        scope.cancel()
        llm.close()
        rig.close()
    }

    /**
     * Polls the view model's current state until the condition holds and returns that state.
     */
    private suspend fun settled(condition: (AiSettingsUiState) -> Boolean) = eventually({ viewModel.uiState.value }, condition)

    @Test
    fun `a provider is chosen and only a key the provider accepts is kept`(): Unit = runBlocking {
        settled { it.routeResolved } // the pane's first load has finished, as when a person reaches it
        viewModel.onAction(AiSettingsAction.ProviderChosen("stand-in"))
        settled { it.selectedProviderId == "stand-in" && it.route == AiRoute.OWN_KEY && !it.keyIsSet }

        viewModel.onAction(AiSettingsAction.ApiKeyInputChanged("sk-wrong"))
        viewModel.onAction(AiSettingsAction.SaveKeyClicked)
        // sk-wrong is checked by listing models with it, and the refusal shows in keyValidation.
        settled { it.keyValidation == KeyValidationUi.Rejected }
        assertFalse(providerSettings.hasKey("stand-in"), "a rejected key is not stored")

        viewModel.onAction(AiSettingsAction.ApiKeyInputChanged("sk-good"))
        viewModel.onAction(AiSettingsAction.SaveKeyClicked)
        // Waits until validation, storage and the model list have all finished.
        val saved = settled { it.keyValidation == KeyValidationUi.Ok && it.keyIsSet && !it.modelsLoading }
        // A kept key clears the input field.
        assertEquals("", saved.apiKeyInput)
        assertEquals(listOf(LlmStandIn.DEFAULT_MODEL), saved.models.map { it.id })
        assertEquals("sk-good", providerSettings.apiKeyFor(providers.byId("stand-in")!!))

        // A route stored by another screen shows in the open pane.
        store.update { it.copy(aiRoute = AiRoute.DORDATRO_AI.name) }
        settled { it.route == AiRoute.DORDATRO_AI }
    }

    @Test
    fun `Dordatro AI is activated on this device but an unpaid account is not entitled to it`(): Unit = runBlocking {
        // Signs in first, because activation and the catalog both use the identity's access token.
        identity.signIn(null)
        settled { it.routeResolved }
        viewModel.onAction(AiSettingsAction.ActivationDeviceNameChanged("Ada's desk"))
        viewModel.onAction(AiSettingsAction.ActivateDordatroAi)
        // Waits until activation has stopped, the device is registered and the agent-tools setting
        // is known.
        val activated = settled { !it.activation.inProgress && it.registered && it.dordatroAgentTools != null }
        assertNull(activated.error)
        assertEquals(AiRoute.DORDATRO_AI, activated.route)
        assertTrue(access.registrar.isRegistered())
        // The gateway serves its catalog, but refuses the usage meter as not entitled.
        assertEquals(DordatroAgentToolsUi.ON, activated.dordatroAgentTools)
        // Usage is left null rather than shown as an error.
        assertNull(activated.usage)
    }
}
