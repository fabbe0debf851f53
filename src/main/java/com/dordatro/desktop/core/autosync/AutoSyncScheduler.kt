package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.AutoSyncConfig
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Scheduler that turns due syncs into sync passes.
 * Ticks every [tick], runs a pass when one is due, and
 * drops — never queues — triggers that land while a pass is running.
 *
 * A pass only runs when [gate] allows it; pause/resume is detected by the ticker
 * observing the wall-clock gap between ticks.
 */
class AutoSyncScheduler(
    private val scope: CoroutineScope,
    private val config: AutoSyncConfig,
    private val clock: Clock,
    private val gate: suspend () -> Boolean,
    private val runner: AutoSyncRunner,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val tick: Duration = Duration.ofSeconds(DEFAULT_TICK_SECONDS),
) {
    private val mutex = Mutex()
    private val runState = MutableStateFlow<AutoSyncRunState>(AutoSyncRunState.Idle)

    val state: StateFlow<AutoSyncRunState> = runState.asStateFlow()

    fun start(): Job =
        scope.launch(dispatcher) {
            delay(Duration.ofSeconds(config.launchDelaySeconds.toLong()).toMillis())
            var lastTick = clock.instant()
            // Instant.MIN keeps the first check from being blocked until a pause is seen.
            var notBefore = Instant.MIN
            while (isActive) {
                val now = clock.instant()
                // A gap over PAUSE_GAP between ticks means the process was suspended. With a 60 s
                // tick and a 2 h sleep, the gap is 2 h, so passes wait launchDelaySeconds after
                // resuming.
                if (Duration.between(lastTick, now) > PAUSE_GAP) {
                    notBefore = now.plusSeconds(config.launchDelaySeconds.toLong())
                    logger.info("auto_sync_resume_after_pause")
                }
                lastTick = now
                if (!now.isBefore(notBefore) && due(now)) {
                    runPass(PassTrigger.INTERVAL, onlyBrain = null)
                }
                delay(tick.toMillis())
            }
        }

    /** Sync one brain (or all) now. False when a pass is already running. */
    fun syncNow(brainId: BrainId?, trigger: PassTrigger = PassTrigger.MANUAL): Boolean {
        // The lock is taken before launching so the return value is accurate at once. The launched
        // coroutine releases it.
        if (!mutex.tryLock()) return false
        scope.launch(dispatcher) {
            try {
                runLocked(trigger, brainId)
            } finally {
                mutex.unlock()
            }
        }
        return true
    }

    private suspend fun due(now: Instant): Boolean {
        val last = runner.lastScheduledRunAt() ?: return true // never synced: due now
        // Due once now reaches last + interval. A last run at T with a 15 min interval is due from
        // T+15 min.
        return !now.isBefore(last.plus(Duration.ofMinutes(config.scanIntervalMinutes.toLong())))
    }

    private suspend fun runPass(trigger: PassTrigger, onlyBrain: BrainId?) {
        // Overlapping ticks are dropped rather than queued.
        if (!mutex.tryLock()) return // already running: drop
        try {
            runLocked(trigger, onlyBrain)
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun runLocked(trigger: PassTrigger, onlyBrain: BrainId?) {
        // The gate is checked while holding the lock, so a suppressed pass leaves the state Idle.
        if (!gate()) return // suppressed: skip the pass without logging
        runState.value = AutoSyncRunState.Running(brainId = onlyBrain)
        val started = clock.instant()
        try {
            logger.info("auto_sync_pass_started", "trigger" to trigger.name)
            runner.run(trigger, onlyBrain, started.plus(Duration.ofMinutes(config.maxPassMinutes.toLong())))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("auto_sync_pass_failed", e, "trigger" to trigger.name)
        } finally {
            runState.value = AutoSyncRunState.Idle
        }
    }

    companion object {
        const val DEFAULT_TICK_SECONDS = 60L
        val PAUSE_GAP: Duration = Duration.ofMinutes(5)
    }
}
