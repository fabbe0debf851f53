package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.AiCatalogModel
import com.dordatro.desktop.core.ai.team.TeamAiPolicy
import com.dordatro.desktop.core.settings.EligibilityAttestationRecord
import java.security.MessageDigest
import java.time.Instant

/**
 * Binds a catalog or a save-time attestation to a [ModelBinding], or to the
 * reason the route is not eligible.
 *
 * Own-key bindings use fixed default token limits and the conservative
 * tokenizer bound.
 */
object ModelEligibility {

    /** Default token limits for an own-key binding. */
    const val OWN_KEY_DEFAULT_MAX_INPUT_TOKENS = 128_000
    const val OWN_KEY_DEFAULT_MAX_OUTPUT_TOKENS = 16_384

    /**
     * The managed route is eligible when the catalog speaks agent protocol
     * version 1 and advertises a model with native tool-use.
     */
    fun managed(
        catalog: AiCatalog,
        relayUrl: String,
        policy: TeamAiPolicy? = null,
        upstreamLabel: String? = null,
    ): Eligibility {
        val model = catalog.model
        val reason = managedReason(catalog)
        // managedReason already returns a reason whenever the model is null, so the fallback
        // reason is never used; the null check only lets model be passed on as non-null.
        return if (reason != null || model == null) {
            Eligibility.Ineligible(reason ?: IneligibilityReason.NO_NATIVE_TOOL_USE)
        } else {
            Eligibility.Eligible(managedBinding(model, relayUrl, policy, upstreamLabel))
        }
    }

    fun managedReason(catalog: AiCatalog): IneligibilityReason? = when {
        // The protocol version is checked first, so a catalog that fails both checks reports
        // RELAY_PROTOCOL_UNSUPPORTED.
        catalog.agentProtocolVersion != 1 ->
            IneligibilityReason.RELAY_PROTOCOL_UNSUPPORTED
        // A missing model and a missing or false tool-use flag are all treated as no native
        // tool-use.
        catalog.model?.nativeToolUse != true ->
            IneligibilityReason.NO_NATIVE_TOOL_USE
        else -> null
    }

    /**
     * The planner tier, eligible under the same gate as the interactive
     * tier. `null` when the catalog advertises no planner model with native
     * tool-use.
     */
    fun managedPlanner(
        catalog: AiCatalog,
        relayUrl: String,
        policy: TeamAiPolicy? = null,
        upstreamLabel: String? = null,
    ): ModelBinding? {
        if (managedReason(catalog) != null) return null
        val planner = catalog.planner?.takeIf { it.nativeToolUse } ?: return null
        // The planner keeps its own catalog limits, pricing and tokenizer bound but gets a
        // separate model id, so its binding never equals the interactive one.
        return managedBinding(planner, relayUrl, policy, upstreamLabel).copy(modelId = "dordatro-planner")
    }

    private fun managedBinding(
        model: AiCatalogModel,
        relayUrl: String,
        policy: TeamAiPolicy?,
        upstreamLabel: String?,
    ): ModelBinding = ModelBinding(
        route = AiRoute.DORDATRO_AI,
        endpointIdentity = ModelBinding.normalizeEndpoint(relayUrl),
        modelId = "dordatro-default",
        catalogRevision = model.catalogRevision,
        adapterVersion = 1,
        protocolVersion = 1,
        capabilities = ModelCapabilities(
            nativeToolUse = true,
            parallelToolCalls = model.parallelToolCalls,
            strictFinishSchema = model.strictFinishSchema,
            richPresentation = model.richPresentation,
        ),
        maxInputTokens = model.maxInputTokens,
        maxOutputTokens = model.maxOutputTokens,
        tokenizer = tokenizerBound(model),
        pricing = pricing(model),
        policyHash = policyHash(policy),
        upstreamLabel = upstreamLabel ?: policy?.upstreamLabel,
    )

    /**
     * A save-time attestation for a user-chosen key / endpoint. Valid only
     * for the exact endpoint identity, model id, adapter and protocol
     * version, and team policy it was created under; any mismatch or expiry
     * makes the route ineligible.
     */
    fun ownKey(
        baseUrl: String,
        modelId: String,
        attestation: EligibilityAttestationRecord?,
        now: Instant,
        policyHash: String? = null,
    ): Eligibility {
        val endpoint = ModelBinding.normalizeEndpoint(baseUrl)
        // Checks run in a fixed order: identity mismatch, then stale versions or policy, then
        // expiry. A record that fails several reports only the first.
        if (attestation == null ||
            attestation.endpointIdentity != endpoint ||
            attestation.modelId != modelId
        ) {
            return Eligibility.Ineligible(IneligibilityReason.NOT_ATTESTED)
        }
        if (attestation.adapterVersion != 1 ||
            attestation.protocolVersion != 1 ||
            attestation.policyHash != policyHash
        ) {
            return Eligibility.Ineligible(IneligibilityReason.ATTESTATION_STALE)
        }
        // Expiry is inclusive: an attestation expiring at exactly now is already ineligible.
        if (attestation.expiresAtEpochMillis <= now.toEpochMilli()) {
            return Eligibility.Ineligible(IneligibilityReason.ATTESTATION_EXPIRED)
        }
        return Eligibility.Eligible(ownKeyBinding(endpoint, modelId, attestation.parallelToolCalls, policyHash))
    }

    /** The binding for a passed attestation. */
    fun ownKeyBinding(
        endpoint: String,
        modelId: String,
        parallelToolCalls: Boolean,
        policyHash: String? = null,
    ): ModelBinding = ModelBinding(
        route = AiRoute.OWN_KEY,
        endpointIdentity = ModelBinding.normalizeEndpoint(endpoint),
        modelId = modelId,
        catalogRevision = null,
        adapterVersion = 1,
        protocolVersion = 1,
        capabilities = ModelCapabilities(
            nativeToolUse = true,
            parallelToolCalls = parallelToolCalls,
            strictFinishSchema = false,
        ),
        maxInputTokens = OWN_KEY_DEFAULT_MAX_INPUT_TOKENS,
        maxOutputTokens = OWN_KEY_DEFAULT_MAX_OUTPUT_TOKENS,
        tokenizer = TokenizerBound.CONSERVATIVE_DEFAULT,
        pricing = null,
        policyHash = policyHash,
        upstreamLabel = null,
    )

    private fun tokenizerBound(model: com.dordatro.desktop.core.ai.dordatro.AiCatalogModel): TokenizerBound {
        // Both ratios must be present and positive; for example ascii 4.0 with other missing or
        // 0.0 falls back to the conservative default.
        val ascii = model.tokenizerAsciiBytesPerToken?.takeIf { it > 0.0 }
        val other = model.tokenizerOtherBytesPerToken?.takeIf { it > 0.0 }
        return if (ascii != null && other != null) {
            TokenizerBound(asciiBytesPerToken = ascii, otherBytesPerToken = other)
        } else {
            TokenizerBound.CONSERVATIVE_DEFAULT
        }
    }

    private fun pricing(model: com.dordatro.desktop.core.ai.dordatro.AiCatalogModel): ModelPricing? {
        // Pricing is reported only when both prices are present; one missing price gives null.
        val input = model.inputPriceMicros ?: return null
        val output = model.outputPriceMicros ?: return null
        return ModelPricing(inputPriceMicros = input, outputPriceMicros = output)
    }

    /** Hex SHA-256 of the policy version and mode; `null` without a policy. */
    fun policyHash(policy: TeamAiPolicy?): String? {
        if (policy == null) return null
        // Policy version 3 in mode X hashes "3|X". Changing the separator or field order changes
        // every hash and makes every stored attestation stale.
        val material = "${policy.policyVersion}|${policy.mode.name}"
        val digest = MessageDigest.getInstance("SHA-256").digest(material.encodeToByteArray())
        // 32 digest bytes give 64 lowercase hex characters; %02x formats negative bytes as two
        // unsigned digits.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
