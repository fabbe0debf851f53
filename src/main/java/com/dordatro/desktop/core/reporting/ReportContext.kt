package com.dordatro.desktop.core.reporting

import kotlinx.serialization.json.JsonPrimitive
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/**
 * Environment stamped onto every report: app version / commit / channel, OS family / version,
 * architecture, core count, locale, JVM heap, free disk in **coarse buckets** (not an exact byte
 * count), uptime, and the labels set as the app runs.
 *
 * The [SystemFacts] are passed explicitly, or derived from the JVM/OS system properties via
 * [systemFacts].
 */
class ReportContext(
    private val build: BuildFacts,
    private val system: SystemFacts,
    private val clock: Clock,
    /** Supplies the free disk space in bytes. */
    private val freeDiskBytes: () -> Long,
    private val runtime: Runtime = Runtime.getRuntime(),
) {
    /** Version, commit, packaging and channel facts of this build. */
    data class BuildFacts(val version: String, val commit: String, val packaged: Boolean, val live: Boolean = false)

    /** The OS/arch/cores/locale facts of the running machine. */
    data class SystemFacts(
        val os: String,
        val osVersion: String,
        val arch: String,
        val cpuCores: Int,
        val language: String,
    )

    /**
     * Uptime is measured from when this context is built, not from process start.
     */
    private val startedAt: Instant = clock.instant()

    /**
     * Holds the time of the last disk reading and its byte count; volatile so a snapshot on
     * another thread sees the latest pair.
     */
    @Volatile private var disk: Pair<Instant, Long>? = null

    // Label values set as the app runs, kept as JSON primitives keyed by the label's property name.
    private val labels = ConcurrentHashMap<String, JsonPrimitive>()

    /** The fixed set of label names that may be set. */
    enum class Label(val property: String) {
        // These names end up as snapshot keys, and labels are added last, so a name matching a
        // fixed key would replace that key's value.
        PLAN("plan"),
        AI_ROUTE("ai_route"),
        WORKSPACE_KIND("workspace_kind"),
        BRAINS("brains"),
        DOCUMENTS("documents"),
        SCREEN("screen"),
    }

    /**
     * Record a context value under the property named by [key]. Values are cleaned by [SafeValue];
     * a value that cleans to `null` or to the removed marker clears the label instead.
     */
    fun setLabel(key: Label, value: Any?) {
        when (val safe = SafeValue.clean(value)) {
            // The marker is matched by exact text; a value cleaning to it is treated like null.
            null, "\u2039removed\u203a" -> labels.remove(key.property)
            else -> labels[key.property] = primitive(safe)
        }
    }

    /**
     * Record a count under the property named by [key] **only as a bucket** (`"2-5"`, `"6-20"`, …),
     * never the exact number.
     */
    fun setCount(key: Label, count: Int) = setLabel(key, countBucket(count))

    /**
     * Count buckets use inclusive bounds, so 5 gives "2-5", 501 gives "500+", and a negative count
     * gives "0".
     */
    companion object {
        private const val MB = 1024L * 1024L
        // Disk bounds are exclusive and in binary units, so exactly 1073741824 bytes gives
        // "1-5GB".
        private const val GB = 1024L * 1024L * 1024L
        private val DISK_REFRESH = Duration.ofMinutes(1)

        /** Count buckets: inclusive upper bound and its label. */
        private val COUNT_BUCKETS = listOf(0 to "0", 1 to "1", 5 to "2-5", 20 to "6-20", 100 to "21-100", 500 to "101-500")

        /** Coarse free-disk buckets: exclusive upper bound in GB and its label. */
        private val DISK_BUCKETS = listOf(1L to "<1GB", 5L to "1-5GB", 20L to "5-20GB", 100L to "20-100GB")

        /**
         * Buckets a count into a coarse range (`"0"`, `"1"`, `"2-5"`, …) so a context label never
         * carries an exact number.
         */
        fun countBucket(count: Int): String =
            COUNT_BUCKETS.firstOrNull { count <= it.first }?.second ?: "500+"

        /** Buckets free disk in [bytes] into a coarse range (`"<1GB"`, `"1-5GB"`, …). */
        fun diskBucket(bytes: Long): String =
            DISK_BUCKETS.firstOrNull { bytes < it.first * GB }?.second ?: "100GB+"

        /** The client's system facts, derived from the current JVM/OS system properties. */
        fun systemFacts(
            osName: String = System.getProperty("os.name") ?: "",
            osVersion: String = System.getProperty("os.version") ?: "",
            arch: String = System.getProperty("os.arch") ?: "",
        ): SystemFacts = SystemFacts(
            os = when {
                // Any name not matching "mac" or "win", including an empty one, reads as "Linux".
                osName.lowercase().contains("mac") -> "Mac OS X"
                osName.lowercase().contains("win") -> "Windows"
                else -> "Linux"
            },
            osVersion = osVersion,
            arch = arch,
            cpuCores = Runtime.getRuntime().availableProcessors(),
            language = Locale.getDefault().language,
        )

        // The leading slash resolves the resource from the classpath root, not this package.
        private const val VERSION_RESOURCE = "/app-version.properties"
        private const val LIVE = "live"
        private const val UNKNOWN = "unknown"

        /**
         * A commit is accepted only as a 7–40-character lowercase hexadecimal SHA; anything else
         * falls back to UNKNOWN.
         */
        private val COMMIT = Regex("^[0-9a-f]{7,40}$")

        /** The `commit` value embedded at build time, or [UNKNOWN]. */
        fun loadCommit(resourcePath: String = VERSION_RESOURCE): String =
            buildProperty(resourcePath, "commit")?.takeIf { COMMIT.matches(it) } ?: UNKNOWN

        /**
         * Whether this build is on the **live** channel — true only when the build resource sets
         * `channel=live`. Any other value, or a missing file, reads as not live.
         */
        fun loadChannelIsLive(resourcePath: String = VERSION_RESOURCE): Boolean = buildProperty(resourcePath, "channel") == LIVE

        // Null when the resource or key is absent; the value is trimmed, so "live " still matches.
        private fun buildProperty(resourcePath: String, key: String): String? =
            ReportContext::class.java.getResourceAsStream(resourcePath)
                ?.use { Properties().apply { load(it) }.getProperty(key)?.trim() }

        // Booleans and numbers keep their JSON type; anything else is sent as its string form.
        private fun primitive(value: Any): JsonPrimitive = when (value) {
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    }

    /**
     * The properties stamped on every report, plus the runtime readings taken now. The free-disk
     * reading behind the [disk] bucket is refreshed at most once a minute.
     */
    fun snapshot(): Map<String, JsonPrimitive> = buildMap {
        put("app_version", JsonPrimitive(build.version))
        put("app_commit", JsonPrimitive(build.commit))
        put("packaged", JsonPrimitive(build.packaged))
        put("channel", JsonPrimitive(if (build.live) LIVE else "dev"))
        put("os", JsonPrimitive(system.os))
        put("os_version", JsonPrimitive(system.osVersion))
        put("arch", JsonPrimitive(system.arch))
        put("cpu_cores", JsonPrimitive(system.cpuCores))
        put("language", JsonPrimitive(system.language))
        // Integer division truncates, so 1.5 MB of used heap reports 1.
        put("heap_used_mb", JsonPrimitive((runtime.totalMemory() - runtime.freeMemory()) / MB))
        put("heap_max_mb", JsonPrimitive(runtime.maxMemory() / MB))
        freeDisk()?.let { put("disk_free", JsonPrimitive(diskBucket(it))) } // bucket, not exact bytes
        // Truncates to whole minutes; 119 seconds reports 1.
        put("uptime_min", JsonPrimitive(Duration.between(startedAt, clock.instant()).toMinutes()))
        putAll(labels)
    }

    private fun freeDisk(): Long? {
        val now = clock.instant()
        val cached = disk
        // Read at 10:00:00, reused at 10:00:59, re-read at 10:01:00; a clock moving backwards
        // keeps the cached value.
        if (cached != null && Duration.between(cached.first, now) < DISK_REFRESH) return cached.second
        // If the supplier throws, snapshot fails and nothing is cached.
        return freeDiskBytes().also { disk = now to it }
    }
}
