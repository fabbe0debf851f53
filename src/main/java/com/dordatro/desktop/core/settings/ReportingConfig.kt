/*
 * Holds the reporting limits (event and failure caps, sampling, freeze time, breadcrumbs, send
 * queue, message length), each with a default, and validate returns one error per failed check
 * instead of stopping at the first.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class ReportingConfig(
    val usageEventsPerMonth: Int = 800,
    val flowEventsPerDay: Int = 20,
    val failuresPerDay: Int = 20,
    val failuresPerMonth: Int = 100,
    val repeatWindowMinutes: Int = 60,
    val usageSampleRate: Double = 1.0,
    val ignoredFailures: List<String> = emptyList(),
    val freezeSeconds: Int = 5,
    val breadcrumbs: Int = 30,
    val queueMaxFiles: Int = 500,
    val queueMaxKb: Int = 2048,
    val sendIntervalSeconds: Int = 60,
    val messageMaxChars: Int = 200,
    val notesPerDay: Int = 10,
) {
    fun validate(): List<ConfigError> {
        val errors = mutableListOf<ConfigError>()
        // These six caps share one check, so several negative caps add a single
        // ReportingCapNegative; zero passes.
        val caps = listOf(usageEventsPerMonth, flowEventsPerDay, failuresPerDay, failuresPerMonth, repeatWindowMinutes, notesPerDay)
        if (caps.any { it < 0 }) errors.add(ConfigError.ReportingCapNegative)
        // Both ends are inclusive: 0.0 and 1.0 pass, 1.01 fails, and NaN also fails because it
        // lies in no range.
        if (usageSampleRate !in 0.0..1.0) errors.add(ConfigError.ReportingSampleRateInvalid)
        if (freezeSeconds < MIN_FREEZE_SECONDS) errors.add(ConfigError.ReportingFreezeSecondsInvalid)
        if (breadcrumbs !in 0..MAX_BREADCRUMBS) errors.add(ConfigError.ReportingBreadcrumbsInvalid)
        // Both limits share one error, added once if either is below 1.
        if (queueMaxFiles < 1 || queueMaxKb < 1) errors.add(ConfigError.ReportingQueueInvalid)
        if (sendIntervalSeconds < MIN_SEND_INTERVAL_SECONDS) errors.add(ConfigError.ReportingSendIntervalInvalid)
        if (messageMaxChars !in 0..MAX_MESSAGE_CHARS) errors.add(ConfigError.ReportingMessageMaxInvalid)
        return errors
    }

    companion object {
        const val MIN_FREEZE_SECONDS = 2
        const val MAX_BREADCRUMBS = 200
        const val MIN_SEND_INTERVAL_SECONDS = 10
        const val MAX_MESSAGE_CHARS = 1000
    }
}
