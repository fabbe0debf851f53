package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.ai.local.SystemMemory
import java.lang.management.ManagementFactory

/**
 * [SystemMemoryProbe] backed by the JDK `OperatingSystemMXBean`. The extended view (the [com.sun.management] interface)
 * reports total/free physical memory. When that view is unavailable, total memory reads as 0 and free memory as
 * unknown. On macOS free RAM is always reported as unknown.
 */
class JdkSystemMemoryProbe(
    private val isMacOs: Boolean =
        System.getProperty("os.name").lowercase().contains("mac"),
) : SystemMemoryProbe {

    override fun read(): SystemMemory {
        val os = ManagementFactory.getOperatingSystemMXBean()
        val sun = os as? com.sun.management.OperatingSystemMXBean
        // Without the extended bean, total reads as 0 rather than null, while free stays null,
        // meaning unknown rather than zero.
        val totalBytes = sun?.totalMemorySize ?: 0L
        val freeBytes = sun?.freeMemorySize
        // Integer division rounds down, so 1,572,864 bytes (1.5 MB) reports as 1.
        return SystemMemory(
            totalMb = totalBytes / BYTES_PER_MB,
            availableMb = if (isMacOs) null else freeBytes?.div(BYTES_PER_MB),
        )
    }

    private companion object {
        const val BYTES_PER_MB = 1024L * 1024L
    }
}
