package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/** Sync schema: citation anchors reference claim and source-revision data. */
@Serializable
data class CitationAnchorV2(
    val occurrence: Int,
    val claimId: String,
    val sourceRevisionId: String,
    val unitId: String,
    val charStart: Int,
    val charEnd: Int,
    val handleVersion: Int,
    val integrityHash: String,
)
