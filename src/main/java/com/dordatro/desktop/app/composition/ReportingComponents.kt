/*
 * Builds the app's crash, freeze and usage reporting from a config file and a settings store. The
 * companion's start constructs the object and calls launch, and launch returns early unless the
 * build may send. When sending is allowed, launch installs the crash catcher, reads consent from
 * disk, drains the queue and runs the shipper. The host then calls beforeBootstrap before a
 * settings store exists, and attach once it does. From attach on, the store's settings flow feeds
 * apply, which keeps consentState, installIdState and the route label current. The recorder,
 * shipper, note counters and test-build log all read that shared consent state when they need it.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.app.AppReporting
import com.dordatro.desktop.app.ReportingEndpoints
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.logging.ReportingLogger
import com.dordatro.desktop.core.network.reporting.PostHogSender
import com.dordatro.desktop.core.platform.CrashCatcher
import com.dordatro.desktop.core.platform.FreezeWatch
import com.dordatro.desktop.core.reporting.Breadcrumbs
import com.dordatro.desktop.core.reporting.FeedbackNotes
import com.dordatro.desktop.core.reporting.GateStateFile
import com.dordatro.desktop.core.reporting.MessageCleaner
import com.dordatro.desktop.core.reporting.NoteDelivery
import com.dordatro.desktop.core.reporting.ReportContext
import com.dordatro.desktop.core.reporting.ReportGate
import com.dordatro.desktop.core.reporting.ReportQueue
import com.dordatro.desktop.core.reporting.ReportRecorder
import com.dordatro.desktop.core.reporting.ReportShipper
import com.dordatro.desktop.core.reporting.TestBuildEventLog
import com.dordatro.desktop.core.reporting.ThrownChainBuilder
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.core.settings.JsonAppConfigLoader
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.desktop.core.settings.ReportingConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.update.AppVersion
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Wires up crash, freeze and usage reporting and hands the app the [logger] every layer
 * writes through and the [usage] tracker.
 *
 * Builds that may not send never install the crash catcher, never start the shipper and
 * never start the freeze watch; [launch], [beforeBootstrap] and [attach] check
 * [sendingAllowed] themselves.
 *
 * The consent choice comes from the settings store's flow once a store is attached, and
 * from the settings file before that.
 */
class ReportingComponents private constructor(
    private val appDataDirectory: Path,
    internal val config: ReportingConfig,
    private val fileLogger: Logger,
    internal val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val build: ReportContext.BuildFacts,
) : AppReporting {

    private val directory = appDataDirectory.resolve(DIRECTORY_NAME)
    private val crashMarker = directory.resolve(CRASH_MARKER_NAME)
    /**
     * SupervisorJob keeps one failed child, such as the shipper loop, from cancelling the settings
     * collector or the other launched jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * Null until the first settings read; every consent check compares with true, so null counts
     * as no consent.
     */
    internal val consentState = MutableStateFlow<Boolean?>(null)
    private val installIdState = MutableStateFlow<String?>(null)
    val installId: StateFlow<String?> = installIdState

    @Volatile
    var previousRunCrashed: Boolean = false
        private set

    /**
     * Set by attach; readChoiceFromDisk checks it so the file read never overrides the store's
     * flow.
     */
    private var settingsStore: SettingsStore? = null

    // The last (route, provider) the store reported, to tell a changed pair from a re-read one.
    @Volatile
    private var lastRoute: Pair<String?, String?>? = null

    /**
     * The byte limit is queueMaxKb times 1024, so a limit of 512 gives 524288 bytes.
     */
    private val queue = ReportQueue(
        directory.resolve(QUEUE_NAME),
        config.queueMaxFiles,
        config.queueMaxKb * KB,
        fileLogger,
    )
    /**
     * The free-disk lambda asks the file store of the app data directory, so the space is current
     * whenever the lambda is called.
     */
    val context = ReportContext(
        build = build,
        system = ReportContext.systemFacts(),
        clock = clock,
        freeDiskBytes = {
            Files.getFileStore(appDataDirectory).usableSpace
        },
    )
    private val breadcrumbs = Breadcrumbs(config.breadcrumbs, clock)
    /**
     * Every consent lambda below checks this first, so builds that may not send never report
     * consent even if the settings switch is on.
     */
    internal val sendingAllowed = ReportingEndpoints.sendingAllowed(build.packaged, build.live)

    val recorder = ReportRecorder(
        queue = queue,
        gate = ReportGate(config, ZoneId.systemDefault(), true, ::newId),
        gateState = GateStateFile(directory.resolve(GATE_STATE_NAME), fileLogger),
        context = context,
        chain = ThrownChainBuilder(MessageCleaner(config.messageMaxChars)),
        clock = clock,
        newId = ::newId,
        consent = { if (sendingAllowed) consentState.value == true else false },
        crashMarker = crashMarker,
        logger = fileLogger,
    )

    /**
     * track goes both to the recorder and to the test-build log, which is declared later but is
     * only read when track is called after construction.
     */
    val usage: UsageReporter = object : UsageReporter {
        override fun track(event: UsageEvent) {
            recorder.track(event)
            testBuildLog.record(event)
        }

        override fun label(key: ReportContext.Label, value: Any?) = context.setLabel(key, value)

        // A getter rather than a stored value, because feedbackNotes is initialised after this
        // object and would still be null here.
        override val notes: FeedbackNotes get() = feedbackNotes
    }

    internal val feedbackNotes: FeedbackNotes = object : FeedbackNotes {
        // Starts as UNAVAILABLE and is recomputed each time consentState changes, including its
        // first change from null.
        override val delivery: StateFlow<NoteDelivery> = consentState
            .map { FeedbackNotes.deliveryFor(it, sendingAllowed) }
            .stateIn(scope, SharingStarted.Eagerly, NoteDelivery.UNAVAILABLE)

        // Only today's count is subtracted, with today taken in the system zone from the clock.
        // With notesPerDay 5: two used today gives 3, a count from another day gives 5, and seven
        // used gives 0 after the clamp.
        override val leftToday: StateFlow<Int> = recorder.noteCount
            .map { count ->
                val today = LocalDate.now(clock.withZone(ZoneId.systemDefault())).toString()
                (config.notesPerDay - if (count.day == today) count.used else 0).coerceAtLeast(0)
            }
            .stateIn(scope, SharingStarted.Eagerly, config.notesPerDay)
    }

    /**
     * Reads the delivery state at the moment each event is recorded, not when the log is built.
     */
    internal val testBuildLog = TestBuildEventLog(fileLogger) { feedbackNotes.delivery.value }

    /**
     * Every layer writes through this wrapper, so its log lines reach the file logger, the
     * breadcrumbs and the recorder.
     */
    val logger: Logger = ReportingLogger(fileLogger, breadcrumbs, recorder)

    private val httpClient = PostHogSender.createHttpClient()
    /**
     * The install id is withheld as null unless sending is allowed and consent is true, so the
     * shipper sees consent revoked without restarting.
     */
    private val shipper = ReportShipper(
        queue = queue,
        transport = PostHogSender(
            host = ReportingEndpoints.host(),
            projectToken = ReportingEndpoints.token(),
            client = httpClient,
            logger = fileLogger,
        ),
        installId = { if (sendingAllowed && consentState.value == true) installIdState.value else null },
        samplePercent = config.usageSampleRate,
        interval = config.sendIntervalSeconds.seconds,
        fileLogger = fileLogger,
    )
    /**
     * A freeze is recorded with a breadcrumb snapshot, and its end is tracked as a usage event
     * carrying the value FreezeWatch passes.
     */
    private val freezeWatch = FreezeWatch(
        threshold = java.time.Duration.ofSeconds(config.freezeSeconds.toLong()),
        onFreeze = { stack, seconds -> recorder.recordFreeze(stack, seconds, breadcrumbs.snapshot()) },
        onFreezeEnded = {
            recorder.track(
                com.dordatro.desktop.core.reporting.UsageEvent.UiFreezeEnded(it),
            )
        },
    )

    /**
     * Called once by start, right after construction.
     */
    private fun launch() {
        fileLogger.info("reporting_started", "sending_allowed" to sendingAllowed, "live" to build.live)
        // Builds that may not send skip the crash catcher, the queue drain and the shipper.
        if (!sendingAllowed) return
        CrashCatcher { thread, throwable ->
            recorder.recordCrash(thread, throwable, breadcrumbs.snapshot())
        }.install()
        // The choice is read before draining, so the recorder's consent check sees the file's
        // value rather than null.
        scope.launch {
            readChoiceFromDisk()
            recorder.drain()
        }
        scope.launch { shipper.run() }
        selfTest(System.getProperty(SELF_TEST_PROPERTY))
    }

    /**
     * Deleting the marker is what reports the crash only once; the next run finds no marker unless
     * this run also crashes.
     */
    override suspend fun beforeBootstrap() {
        withContext(ioDispatcher) {
            if (!sendingAllowed) return@withContext
            // The store is not attached yet, so the choice is read from the settings file.
            readChoiceFromDisk()
            if (Files.deleteIfExists(crashMarker)) {
                previousRunCrashed = true
                shipper.sendNow()
            }
        }
    }

    /**
     * Takes the settings snapshot before the install-id update, so the AppOpened event uses the
     * values as they were on disk.
     */
    override suspend fun attach(store: SettingsStore) {
        settingsStore = store

        val current = store.get()
        if (current.reportingInstallId == null) {
            // The elvis inside the update keeps an id that appeared between get and update instead
            // of replacing it.
            store.update { settings -> settings.copy(reportingInstallId = settings.reportingInstallId ?: newId()) }
        }
        usage.track(
            UsageEvent.AppOpened(
                firstLaunch = current.onboardingCompletedAt == null,
                previousRunCrashed = previousRunCrashed,
            ),
        )

        // Every settings emission, including the first, runs apply, which makes the store the
        // source of consent from here on.
        scope.launch { store.settings.collect { apply(it) } }

        // Only builds that may send start the freeze watch.
        if (sendingAllowed) freezeWatch.start()
    }

    /**
     * Stops the watch first, then cancels the scope so the shipper and collector stop, and closes
     * the HTTP client only after that.
     */
    fun shutdown() {
        freezeWatch.stop()
        scope.cancel()
        httpClient.close()
    }

    /**
     * On the first call lastRoute is null, so no route event is tracked. After that, only a
     * changed pair is tracked, for example the route first ("a","b") and then ("a","c").
     */
    internal fun apply(settings: AppSettings) {
        installIdState.value = settings.reportingInstallId
        val route = settings.aiRoute to settings.aiProviderId
        context.setLabel(ReportContext.Label.AI_ROUTE, settings.aiRoute)
        if (lastRoute != null && lastRoute != route) {
            usage.track(UsageEvent.AiRouteChosen(route.first, route.second))
        }
        lastRoute = route

        val was = consentState.value
        consentState.value = settings.reportsOn
        // Turning the switch off deletes what is waiting.
        if (!settings.reportsOn && was != false) recorder.discardWaiting()
    }

    // Reads the choice directly while no settings store is attached yet. After that
    // the flow is the only source of it.
    private suspend fun readChoiceFromDisk() {
        if (settingsStore != null) return
        val file = appDataDirectory.resolve("settings.json")
        val store = JsonFileSettingsStore(file, ioDispatcher, fileLogger)
        val settings = store.get()
        if (settingsStore == null) apply(settings)
    }

    /**
     * Any value other than crash or freeze, including null, skips the test.
     */
    private fun selfTest(mode: String?) {
        if (mode != "crash" && mode != "freeze") return
        scope.launch {
            // Gives startup time to finish before the test runs.
            delay(SELF_TEST_DELAY)
            // Runs on the AWT event thread, so the crash passes through the installed crash
            // catcher and the sleep is seen by the freeze watch.
            EventQueue.invokeLater {
                if (mode == "crash") throw IllegalStateException("SPEC-040 self test: crash")
                Thread.sleep(SELF_TEST_FREEZE_MILLIS) // blocks the UI thread
            }
        }
    }

    companion object {
        /**
         * Public so other code can find the reporting folder under the app data directory.
         */
        const val DIRECTORY_NAME = "reporting"
        private const val QUEUE_NAME = "queue"
        private const val GATE_STATE_NAME = "gate.json"
        private const val CRASH_MARKER_NAME = "previous-run-crashed"
        private const val KB = 1024L

        /** System property that triggers a `crash` or `freeze` self test after startup. */
        const val SELF_TEST_PROPERTY = "dordatro.reporting.selfTest"
        internal val SELF_TEST_DELAY = 8.seconds
        private const val SELF_TEST_FREEZE_MILLIS = 6_500L

        /** Returns null, logging the failure, when the layer cannot be set up. */
        fun start(
            appDataDirectory: Path,
            fileLogger: Logger,
            clock: Clock = Clock.systemUTC(),
            ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
            packaged: Boolean = System.getProperty("jpackage.app-path") != null,
            live: Boolean = ReportContext.loadChannelIsLive(),
        ): ReportingComponents? =
            try {
                // Only the reporting section of the config file is used here.
                val config = JsonAppConfigLoader(
                    appDataDirectory.resolve("dordatro-config.json"),
                    fileLogger,
                ).load().reporting
                // A missing version falls back to UNKNOWN instead of failing start.
                val version = AppVersion.load() ?: AppVersion.UNKNOWN
                val build = ReportContext.BuildFacts(
                    version = version.toString(),
                    commit = ReportContext.loadCommit(),
                    packaged = packaged,
                    live = live,
                )
                // launch runs inside the try, so its failures also return null.
                ReportingComponents(
                    appDataDirectory,
                    config,
                    fileLogger,
                    clock,
                    ioDispatcher,
                    build,
                ).also { it.launch() }
            } catch (throwable: Exception) {
                // Only Exception is caught; Errors still propagate to the caller.
                fileLogger.error("reporting_start_failed", throwable)
                null
            }

        /** A new random UUID string. */
        internal fun newId(): String = UUID.randomUUID().toString()
    }
}
