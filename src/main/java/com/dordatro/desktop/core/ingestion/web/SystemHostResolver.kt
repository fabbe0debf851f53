package com.dordatro.desktop.core.ingestion.web

import java.net.InetAddress

/** [HostResolver] backed by the operating system's resolver. */
object SystemHostResolver : HostResolver {
    /**
     * The OS may return several addresses, both IPv4 and IPv6.
     */
    override fun resolve(host: String): List<InetAddress> = InetAddress.getAllByName(host).toList()
}
