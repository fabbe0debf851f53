/*
 * Read-only access to the sync profiles of all workspaces.
 */
package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.domain.sync.SyncProfile

interface SyncProfileDirectory {
    fun listActiveProfiles(): List<SyncProfile>
    fun listAllProfiles(): List<SyncProfile>
}
