/*
 * Wires together asset storage, downloading and installation for the desktop app, along with asset
 * cleanup. The companion factory builds an AssetStore over a local per-user root, a machine-wide
 * root and read-only roots. It also creates one HTTP client and a FileDownloader on top of it,
 * then passes all of them to the constructor. Callers then use the instance to find required
 * groups missing for the current platform, sweep old assets, harvest from a previous bundle, and
 * record the install time in settings. close releases the HTTP client that the downloader shares.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.assets.AssetCatalog
import com.dordatro.desktop.core.assets.AssetGroup
import com.dordatro.desktop.core.assets.AssetInstaller
import com.dordatro.desktop.core.assets.AssetStore
import com.dordatro.desktop.core.download.FileDownloader
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.settings.AssetsConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.settings.UpdatesConfig
import com.dordatro.desktop.core.update.createUpdateHttpClient

import io.ktor.client.HttpClient

import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock

import kotlinx.coroutines.CoroutineDispatcher

class AssetComponents(
    val store: AssetStore,
    val installer: AssetInstaller,
    private val settingsStore: SettingsStore,
    private val clock: Clock,
    private val httpClient: HttpClient,
    private val logger: Logger,
    private val downloader: FileDownloader? = null,
    private val baseUrl: String? = null,
) : AutoCloseable {

    /**
     * Returns null unless both the downloader and the base URL were supplied, which create always
     * does. Each call builds a new installer over the same store.
     */
    fun newInstaller(): AssetInstaller? =
        if (downloader != null && baseUrl != null) AssetInstaller(store, downloader, baseUrl, logger) else null

    suspend fun missingRequired(): List<AssetGroup> =
        store.missing(AssetCatalog.required(AssetCatalog.currentPlatform()))

    /**
     * Both sweeps run before harvesting. When no previous bundle resources exist, harvesting is
     * skipped quietly rather than treated as an error.
     */
    suspend fun sweepAndHarvest() {
        val known = AssetCatalog.all()
        store.sweepRetired(known)
        store.sweepReplaced(AssetCatalog.getRetiredDirectories())
        val previous = previousBundleResources() ?: return
        store.harvestFrom(previous, known)
    }

    suspend fun markInstalled() {
        // The timestamp is stored as the ISO-8601 text produced by Instant.toString, using the
        // injected clock so tests can fix it.
        settingsStore.update { it.copy(assetsInstalledAt = clock.instant().toString()) }
    }

    /**
     * The resources directory of the `.old` bundle left beside the current
     * bundle, if that directory exists. Null in every other case.
     */
    private fun previousBundleResources(): Path? {
        val current = System.getProperty("compose.application.resources.dir") ?: return null
        // Compose exposes `<bundle>/Contents/app/resources`.
        val bundle = Path.of(current).parent?.parent?.parent ?: return null
        // For example, `<bundle>/Contents/app/resources` yields
        // `<bundle>.old/Contents/app/resources`, because resolveSibling keeps the backup in the
        // same parent directory.
        val backup = bundle.resolveSibling("${bundle.fileName}.old").resolve("Contents").resolve("app")
            .resolve("resources")
        return backup.takeIf { Files.isDirectory(it) }
    }

    override fun close() {
        // Any exception from closing is swallowed, so close never throws.
        runCatching { httpClient.close() }
    }

    companion object {
        private const val BYTES_PER_MB = 1024L * 1024L

        fun create(
            config: AssetsConfig,
            settingsStore: SettingsStore,
            appDataDirectory: AppDataDirectory,
            ioDispatcher: CoroutineDispatcher,
            logger: Logger,
            clock: Clock = Clock.systemUTC(),
        ): AssetComponents {
            // listOfNotNull drops the resources directory when its system property is unset, and
            // drops the relative "assets" root when a packaged version is present.
            val store = AssetStore(
                userRoot = appDataDirectory.resolveLocal(),
                machineRoot = AppDataDirectory.machineWide(),
                readOnlyRoots = listOfNotNull(
                    System.getProperty("compose.application.resources.dir")?.let(Path::of),
                    // Relative "assets" is only used when no packaged app version is set.
                    Path.of("assets").takeIf { System.getProperty("jpackage.app-version") == null },
                ),
                ioDispatcher = ioDispatcher,
                logger = logger,
            )
            val updatesConfig = UpdatesConfig(
                connectTimeoutSeconds = config.connectTimeoutSeconds,
                socketTimeoutSeconds = config.socketTimeoutSeconds,
            )
            // This single client is shared by the downloader and kept so that close can release
            // it.
            val httpClient = createUpdateHttpClient(updatesConfig)
            val downloader = FileDownloader(
                httpClient = httpClient,
                ioDispatcher = ioDispatcher,
                logger = logger,
                diskHeadroomBytes = config.diskHeadroomMb * BYTES_PER_MB,
            )
            return AssetComponents(
                store = store,
                installer = AssetInstaller(store, downloader, config.baseUrl, logger),
                settingsStore = settingsStore,
                clock = clock,
                httpClient = httpClient,
                logger = logger,
                downloader = downloader,
                baseUrl = config.baseUrl,
            )
        }
    }
}
