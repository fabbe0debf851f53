/*
 * Immutable ledger entry pairing a kind and JSON payload with a string view, creator and
 * dependencies; equality compares every field.
 */
package com.dordatro.desktop.core.agent.ledger

import kotlinx.serialization.json.JsonObject

data class RunAuthorityItem(
    val id: String,
    val kind: RunAuthorityKind,
    val payload: JsonObject,
    val modelView: String,
    val createdBy: String,
    val dependencies: AuthorityDependencies,
)
