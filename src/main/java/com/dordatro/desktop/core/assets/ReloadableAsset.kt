package com.dordatro.desktop.core.assets

public class ReloadableAsset<T : Any>(
    private val load: () -> T?,
) : AutoCloseable {
    /**
     * Volatile so readers outside the synchronized reload see a newly loaded value.
     */
    @Volatile
    public var current: T? = load()
        private set

    public val available: Boolean get() = current != null

    /** Tries to load the asset again if it is not available yet; returns true only when it was newly loaded. */
    @Synchronized
    public fun reload(): Boolean {
        // Once loaded, the value is never replaced.
        if (current != null) return false
        val fresh = load() ?: return false
        current = fresh
        return true
    }

    /**
     * Does nothing when absent or not AutoCloseable; current stays set afterwards.
     */
    override fun close() {
        (current as? AutoCloseable)?.close()
    }
}
