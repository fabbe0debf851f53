/*
 * Exposes the injected Clock's current epoch milliseconds as a plain () -> Long function.
 */
package com.dordatro.desktop

import java.time.Clock

internal class ClockMillis(private val clock: Clock) : () -> Long {
    override fun invoke(): Long = clock.millis()
}
