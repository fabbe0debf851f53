/*
 * Serializable wrapper whose scopes field holds a list of KeyScopeDto entries.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class KeyScopesResponseDto(
    val scopes: List<KeyScopeDto>,
)
