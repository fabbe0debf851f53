package com.dordatro.desktop.core.settings

import com.dordatro.desktop.core.logging.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * A [SettingsStore] persisted as a single pretty-printed JSON file.
 *
 * Writes go to a sibling temp file and are then moved over the target
 * atomically, so a crash mid-write can never leave a half-written settings
 * file behind. The in-memory cache is loaded lazily from disk on first
 * access; a missing file falls back to [AppSettings.Default], and an
 * unreadable file is logged and replaced by defaults as well.
 *
 * All file I/O runs on the injected IO dispatcher; the [mutex] serializes
 * loading and [update] calls so concurrent read-modify-writes can't
 * interleave and lose an update.
 */
class JsonFileSettingsStore(
    private val file: Path,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) : SettingsStore {

    private val json = Json {
        // Unknown keys in an older or newer file still load instead of falling back to defaults.
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    private val mutex = Mutex()
    private val state = MutableStateFlow<AppSettings?>(null)

    /**
     * Collectors see nothing until get or update has filled the cache.
     */
    override val settings: Flow<AppSettings> = state.filterNotNull()

    override suspend fun get(): AppSettings {
        // Lock-free fast path once cached; the second null check under the mutex stops two first
        // callers from both loading.
        state.value?.let { return it }
        return mutex.withLock {
            state.value ?: load().also { state.value = it }
        }
    }

    override suspend fun update(transform: (AppSettings) -> AppSettings): AppSettings =
        mutex.withLock {
            val current = state.value ?: load()
            val next = transform(current)
            // Unchanged settings skip the disk write but still get cached below.
            if (next != current) {
                writeAtomically(next)
            }
            state.value = next
            next
        }

    private suspend fun load(): AppSettings = withContext(ioDispatcher) {
        if (!Files.exists(file)) return@withContext AppSettings.Default
        try {
            json.decodeFromString(AppSettings.serializer(), Files.readString(file))
        } catch (e: Exception) {
            // A broken settings file must never brick the app: log and fall
            // back to defaults.
            logger.warn("settings_file_unreadable", "cause" to e::class.simpleName)
            AppSettings.Default.copy(onboardingCompletedAt = null)
        }
    }

    private suspend fun writeAtomically(value: AppSettings): Path = withContext(ioDispatcher) {
        Files.createDirectories(file.parent)
        // The temp file sits in the target's directory so the move stays on one filesystem, where
        // a rename can be atomic.
        val temporary = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
        try {
            Files.writeString(temporary, json.encodeToString(AppSettings.serializer(), value))
            Files.move(
                temporary,
                file,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // A no-op after a successful move; otherwise it removes the leftover temp file.
            Files.deleteIfExists(temporary)
        }
    }
}
