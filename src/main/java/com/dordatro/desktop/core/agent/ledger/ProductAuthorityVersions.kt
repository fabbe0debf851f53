package com.dordatro.desktop.core.agent.ledger

/**
 * Source-set identifiers by which registration-time product authority is
 * judged current.
 */
data class ProductAuthorityVersions(
    val metadataVersion: Int,
    val helpCorpusVersion: Int?,
)
