/*
 * Wraps a DetectorPreload as a plain () -> Unit, and each call forwards one request to it.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.pii.DetectorPreload

/** Requests the PII detector preload. */
internal class AskViewModelPreloadRequest(
    private val receiver: DetectorPreload,
) : () -> Unit {
    override operator fun invoke() {
        receiver.request()
    }
}
