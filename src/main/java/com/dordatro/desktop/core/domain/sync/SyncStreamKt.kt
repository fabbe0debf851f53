@file:JvmName("SyncStreamKt")

package com.dordatro.desktop.core.domain.sync

/** Wire stream_id for an AccountPrivate stream — the all-zero nil UUID. */
const val NIL_UUID: String = "00000000-0000-0000-0000-000000000000"

/** Kind reported for this stream. */
val SyncStream.kind: StreamKind
    get() = when (this) {
        // No else branch, so a new SyncStream subtype fails to compile until given a kind.
        SyncStream.AccountPrivate -> StreamKind.ACCOUNT_PRIVATE
        is SyncStream.MemberPrivate -> StreamKind.MEMBER_PRIVATE
        is SyncStream.Brain -> StreamKind.BRAIN
    }

/** The stream_id string written on wire operation pushes. */
val SyncStream.wireStreamId: String
    get() = when (this) {
        // Has no id field, so the nil UUID is sent instead.
        SyncStream.AccountPrivate -> NIL_UUID
        is SyncStream.MemberPrivate -> principalId.value
        is SyncStream.Brain -> brainId.value
    }
