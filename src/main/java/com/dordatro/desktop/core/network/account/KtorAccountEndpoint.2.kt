package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.CommercialCatalog
import com.dordatro.desktop.core.billing.StartedPurchase
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

class KtorAccountEndpoint(
    private val httpClient: HttpClient,
    private val json: Json,
) : AccountEndpoint {
    override suspend fun catalog(): CommercialCatalog {
        val body = send("commercial_catalog") { httpClient.get(url("/v1/commercial/catalog")) }
        val dto = decode<CatalogDto>("commercial_catalog", CatalogDto.serializer(), body)
        return CommercialCatalog(
            catalogVersion = dto.catalogVersion,
            currency = dto.currency,
            creditsPerUsd = dto.creditsPerUsd,
            plans = dto.plans.mapNotNull { row ->
                row.toDomain()
            },
        )
    }

    override suspend fun startPurchase(
        bearer: String,
        planCode: String,
    ): StartedPurchase {
        // send, decode and malformed all get the same "purchase_start" label.
        val body = send("purchase_start") {
            httpClient.post(url("/v1/account/personal/purchase-intents")) {
                bearer(bearer)
                // The body is serialized by hand with the injected json, so this header is what
                // marks it as JSON.
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        PurchaseRequestDto.serializer(),
                        PurchaseRequestDto(planCode = planCode),
                    ),
                )
            }
        }
        val dto = decode<PurchaseDto>("purchase_start", PurchaseDto.serializer(), body)
        // A response without handoffUrl is treated as malformed, so a purchase is never returned
        // with nothing to open.
        val handoff = dto.handoffUrl ?: throw malformed("purchase_start")
        // Only an http(s) URL is accepted as the handoff target.
        if (!handoff.startsWith("https://") && !handoff.startsWith("http://")) {
            throw malformed("purchase_start")
        }
        return StartedPurchase(
            intentId = dto.intentId,
            plan = dto.plan,
            state = purchaseState(dto.state),
            handoffUrl = handoff,
        )
    }

    private companion object
}
