package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import java.net.InetAddress

/**
 * Default device names derived from the machine's local host name, falling back to a caller-supplied name. The host
 * name is looked up once and memoized: [deviceName] waits for it, [deviceNameIfKnown] doesn't, and [warm] starts the
 * lookup early.
 */
object LocalDeviceDefaults {

    /** Upper bound on the length of a derived device name. */
    private const val MAX_DEVICE_NAME = 64

    // Memoized local host name lookup.
    private val host = HostNameLookup {
        // This may block on name resolution, so it runs inside the memoized lookup and each
        // accessor chooses whether to wait.
        InetAddress.getLocalHost().hostName
    }

    /** Starts the host-name lookup early; both accessors stay valid without it. */
    fun warm() = host.warm()

    /** Hostname-derived default: the first DNS label of the machine's local hostname, else the account fallback. */
    fun deviceName(fallback: String): String =
        host.await()?.let { nameFromHost(it, fallback) } ?: fallback

    /** Polling-loop variant: never blocks — the fallback until the host-name lookup has resolved. */
    fun deviceNameIfKnown(fallback: String): String =
        host.ifDone()?.let { nameFromHost(it, fallback) } ?: fallback

    internal fun nameFromHost(host: String, fallback: String): String {
        val trimmed = host.trim()
        // An IP-literal host (IPv6 or dotted IPv4, checked syntactically) never makes a usable device name.
        if (':' in trimmed || trimmed.matches(Regex("[0-9.]+"))) return fallback
        // First DNS label, clamped in length; a blank result falls back.
        return trimmed.substringBefore('.').take(MAX_DEVICE_NAME).ifBlank { fallback }
    }

    /** The catalog platform for this JVM: Windows for `os.name` containing "win", macOS otherwise. */
    fun platform(osName: String = System.getProperty("os.name").orEmpty()): TeamDevicePlatform =
        if (osName.contains("win", ignoreCase = true)) TeamDevicePlatform.WINDOWS
        else TeamDevicePlatform.MACOS
}
