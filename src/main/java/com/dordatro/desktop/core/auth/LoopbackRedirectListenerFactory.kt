/*
 * Creates a loopback listener bound to the given callback path.
 */
package com.dordatro.desktop.core.auth

interface LoopbackRedirectListenerFactory {
    fun bind(callbackPath: String): LoopbackRedirectListener
}
