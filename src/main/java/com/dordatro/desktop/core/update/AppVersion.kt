package com.dordatro.desktop.core.update

import java.util.Properties

/** A semantic version (`major.minor.patch`) of the running or candidate build. */
data class AppVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<AppVersion> {
    init {
        require(major >= 0 && minor >= 0 && patch >= 0) { "version components must be non-negative" }
    }

    /**
     * Compares major, then minor, then patch, so 1.10.0 sorts above 1.9.9.
     */
    override fun compareTo(other: AppVersion): Int =
        compareValuesBy(this, other, AppVersion::major, AppVersion::minor, AppVersion::patch)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        /** Sentinel that sorts at or below every real release. */
        val UNKNOWN: AppVersion = AppVersion(0, 0, 0)

        /** Classpath path of the `version=<x.y.z>` properties file. */
        const val RESOURCE_PATH: String = "/app-version.properties"

        /** Largest accepted component. */
        const val MAX_COMPONENT: Int = 65535

        private const val COMPONENT_COUNT: Int = 3

        /**
         * Leading zeros are rejected, so "01.2.3" does not parse.
         */
        private val PATTERN: Regex =
            Regex("""^(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)$""")

        /** Parses `x.y.z`; returns null for anything that is not a strict semantic version. */
        fun parse(text: String): AppVersion? {
            // Surrounding whitespace, such as a trailing newline from a file, is tolerated.
            val match = PATTERN.matchEntire(text.trim())
            // A group too large for Int is dropped here, so the size check below rejects it.
            val parts = match?.groupValues?.drop(1)?.mapNotNull { it.toIntOrNull() }
            if (parts == null || parts.size != COMPONENT_COUNT) return null
            // For example, "1.70000.0" returns null even though it fits in an Int.
            if (parts.any { it > MAX_COMPONENT }) return null
            return AppVersion(parts[0], parts[1], parts[2])
        }

        /** Reads the version baked into the app from the classpath resource at [resourcePath]. */
        fun load(resourcePath: String = RESOURCE_PATH): AppVersion? {
            // A missing resource yields null, not UNKNOWN.
            val stream = AppVersion::class.java.getResourceAsStream(resourcePath) ?: return null
            val props = Properties()
            stream.use(props::load)
            // A missing "version" key or an invalid value also yields null.
            return props.getProperty("version")?.let(::parse)
        }
    }
}
