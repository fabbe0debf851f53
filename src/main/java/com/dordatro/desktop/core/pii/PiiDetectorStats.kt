package com.dordatro.desktop.core.pii

/**
 * Counters from the PII detector: texts and chars seen, model calls, time spent in the
 * model, in regex matching and elsewhere, and windows run or reused.
 */
public data class PiiDetectorStats(
    val texts: Long,
    val chars: Long,
    val modelCalls: Long,
    val modelNanos: Long,
    val regexNanos: Long,
    val otherNanos: Long,
    val windowsRun: Long = 0L,
    val windowsReused: Long = 0L,
) {
    /** `this - earlier`, field by field: the counters accrued since the [earlier] snapshot. */
    public operator fun minus(earlier: PiiDetectorStats): PiiDetectorStats = PiiDetectorStats(
        texts = texts - earlier.texts,
        chars = chars - earlier.chars,
        modelCalls = modelCalls - earlier.modelCalls,
        modelNanos = modelNanos - earlier.modelNanos,
        regexNanos = regexNanos - earlier.regexNanos,
        otherNanos = otherNanos - earlier.otherNanos,
        windowsRun = windowsRun - earlier.windowsRun,
        windowsReused = windowsReused - earlier.windowsReused,
    )
}
