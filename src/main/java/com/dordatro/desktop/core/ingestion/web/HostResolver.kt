package com.dordatro.desktop.core.ingestion.web

import java.net.InetAddress

/**
 * Resolves a hostname to IP addresses.
 */
fun interface HostResolver {
    /** @throws java.net.UnknownHostException when the host cannot be resolved. */
    fun resolve(host: String): List<InetAddress>
}
