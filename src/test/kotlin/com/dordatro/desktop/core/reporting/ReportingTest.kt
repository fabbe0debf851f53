/*
 * Crash and freeze reporting is exercised end to end in a temporary directory. A ReportRecorder
 * writes reports into an on-disk ReportQueue, and ReportShipper later reads that queue and passes
 * batches to a transport. The recorder and queue are shared by both tests. The recorder reads the
 * mutable consent flag through a lambda each time it records, so flipping the flag mid-test
 * changes what is recorded afterwards. FreezeWatch runs on a hand-advanced nanosecond clock, and
 * its posted pings are only collected, so no real UI thread is involved.
 */
package com.dordatro.desktop.core.reporting

import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.platform.FreezeWatch
import com.dordatro.desktop.core.settings.ReportingConfig
import java.nio.file.Files
import java.time.Clock
import java.time.Duration
import java.time.ZoneId
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Crash and freeze reports through the recorder, the queue and the shipper, wired as the reporting components wire them. */
class ReportingTest {
    /**
     * Each test instance gets a fresh directory, so queue files, the gate state file and the crash
     * marker never carry over between tests.
     */
    private val directory = Files.createTempDirectory("reporting")
    private val logger = ConsoleLogger()
    private val config = ReportingConfig()
    /**
     * The byte limit comes from the kilobyte setting times 1024; for example, a setting of 64
     * would give 65536 bytes.
     */
    private val queue = ReportQueue(directory.resolve("queue"), config.queueMaxFiles, config.queueMaxKb * 1024L, logger)
    /**
     * The recorder reads this through the { consent } lambda rather than capturing its value, so
     * the freeze test can revoke consent after the recorder is built.
     */
    private var consent = true
    private val recorder = ReportRecorder(
        queue,
        ReportGate(config, ZoneId.systemDefault(), true) { UUID.randomUUID().toString() },
        GateStateFile(directory.resolve("gate.json"), logger),
        ReportContext(ReportContext.BuildFacts("1.0.0", "2dd0983", packaged = true, live = true), ReportContext.systemFacts(), Clock.systemUTC(), { 50L shl 30 }),
        ThrownChainBuilder(MessageCleaner(config.messageMaxChars)),
        Clock.systemUTC(),
        { UUID.randomUUID().toString() },
        { consent },
        directory.resolve("previous-run-crashed"),
        logger,
    )

    /**
     * Records every send with its distinct id and always answers SENT, so the shipper treats each
     * batch as delivered and the test can inspect exactly what left the queue.
     */
    private class RecordingTransport : ReportTransport {
        val sent = mutableListOf<Pair<String, List<Report>>>()
        override suspend fun send(reports: List<Report>, distinctId: String): SendOutcome {
            sent += distinctId to reports
            return SendOutcome.SENT
        }
    }

    @Test
    fun `a crash is queued at once and leaves only when an install id allows sending`() = runBlocking<Unit> {
        // The message contains a home-directory path, and the queued exception message is later
        // expected not to contain "/home". The path must therefore be removed on the way into the
        // queue.
        recorder.recordCrash(Thread.currentThread(), IllegalStateException("failed at /home/someone/file.txt"), listOf("10:00 INFO app_started"))
        assertTrue(Files.exists(directory.resolve("previous-run-crashed")))
        val transport = RecordingTransport()

        // If the install id supplier returns null, nothing is sent and the crash stays queued.
        ReportShipper(queue, transport, { null }, 1.0, 60.seconds, logger).sendNow()
        assertEquals(0, transport.sent.size)
        assertEquals(1, queue.size())

        // A second shipper over the same queue now has an id, so the single report is sent and the
        // queue empties; a delivered batch leaves the queue.
        ReportShipper(queue, transport, { "install-1" }, 1.0, 60.seconds, logger).sendNow()
        val (id, reports) = transport.sent.single()
        assertEquals("install-1", id)
        val crash = reports.single()
        assertEquals(ReportKind.CRASH, crash.kind)
        assertEquals(ReportRecorder.CRASH_EVENT, crash.event)
        val thrown = crash.exception!!.thrown.first()
        assertEquals("java.lang.IllegalStateException", thrown.type)
        assertTrue("/home" !in thrown.message.orEmpty())
        // The first frame belongs to this test's own code and is expected to count as in-app.
        assertTrue(thrown.frames.first().inApp)
        assertEquals(0, queue.size())
    }

    @Test
    fun `a frozen UI thread is reported once per freeze and nothing is recorded without consent`() = runBlocking<Unit> {
        var now = 0L
        // Pings the watch posts to the UI are collected here and run only when the test runs one,
        // which acts as a UI thread that stays blocked.
        val posted = mutableListOf<Runnable>()
        val ended = mutableListOf<Long>()
        val stack = arrayOf(StackTraceElement("com.dordatro.desktop.Slow", "work", "Slow.kt", 3))
        val watch = FreezeWatch(
            threshold = Duration.ofSeconds(5),
            onFreeze = { uiStack, seconds -> recorder.recordFreeze(uiStack, seconds, emptyList()) },
            pingInterval = Duration.ofSeconds(1),
            postToUi = { posted += it },
            uiStack = { stack },
            nanoTime = { now },
            onFreezeEnded = { ended += it },
        )
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { recorder.drain() }
        try {
            // Eight one-second ticks pass the 5 s threshold partway through, yet exactly one
            // FREEZE report is expected. Later checks during the same freeze therefore do not
            // record again.
            repeat(8) {
                now += 1_000_000_000L
                watch.check()
            }
            // Recording reaches the queue through the drain coroutine, so the test polls the queue
            // size for up to 10 s.
            withTimeout(10_000) { while (queue.size() == 0) delay(20) }
            val freezes = queue.pending(10).filter { it.kind == ReportKind.FREEZE }
            assertEquals(1, freezes.size)
            // The reported duration is 5, the threshold, not the 8 seconds elapsed by the end of
            // the loop.
            assertEquals("5", freezes.single().properties["seconds"]?.content)

            // Running the first ping at now = 8 s ends the freeze, and onFreezeEnded receives 8.
            posted.first().run()
            assertEquals(listOf(8L), ended)

            // With consent revoked, the new crash adds nothing and the queue still holds only the
            // freeze report.
            consent = false
            recorder.recordCrash(Thread.currentThread(), IllegalStateException(), emptyList())
            assertEquals(1, queue.size())
        } finally {
            scope.cancel()
        }
    }
}
