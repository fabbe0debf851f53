package com.dordatro.desktop.core.data.sync

import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.sync.SyncStream

/** Envelope-key custody seam. */
interface KeyManager {
    /** Returns the current epoch for [stream], or `null` before a key is provisioned. */
    fun currentEpoch(stream: SyncStream): KeyEpoch?

    /** Returns the key for [stream] at [epoch]. */
    fun keyFor(stream: SyncStream, epoch: KeyEpoch): ByteArray

    /** Installs [key] verbatim for [stream] at [epoch]. */
    fun installKey(stream: SyncStream, epoch: KeyEpoch, key: ByteArray, current: Boolean)

    /** Drops all in-memory key material. */
    fun clearMemory() {}

    /** Removes persisted key material for [stream]. */
    fun removeKeys(stream: SyncStream) {}
}
