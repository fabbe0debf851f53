package com.dordatro.desktop.core.domain.sync

// Live sync activity of a workspace.
enum class SyncActivity {
    OFF,
    IDLE,
    SYNCING,
    WAITING_RETRY,
    NEEDS_ATTENTION,
}
