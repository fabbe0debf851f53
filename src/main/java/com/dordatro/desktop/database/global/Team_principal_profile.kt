/*
 * Holds one team principal profile record as immutable values; the nested Adapter supplies the
 * ColumnAdapter that converts updated_at between Instant and a stored Long.
 */
package com.dordatro.desktop.database.global

import app.cash.sqldelight.ColumnAdapter
import java.time.Instant

/**
 * Only sync_space_id, session_alias and provider_organization_ref may be null; data-class equality
 * compares all fourteen properties.
 */
data class Team_principal_profile(
    val workspace_id: String,
    val principal_id: String,
    val organization_id: String,
    val sync_space_id: String?,
    val provider: String,
    val provider_environment: String,
    val external_subject_ref: String,
    val session_alias: String?,
    val effective_state: String,
    val updated_at: Instant,
    val membership_version: Long,
    val device_authorization_version: Long,
    val workspace_state: String,
    val provider_organization_ref: String?,
) {
    class Adapter(
        val updated_atAdapter: ColumnAdapter<Instant, Long>,
    )
}
