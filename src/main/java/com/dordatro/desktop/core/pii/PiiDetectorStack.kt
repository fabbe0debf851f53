package com.dordatro.desktop.core.pii

import java.util.concurrent.atomic.AtomicLong

/**
 * Runs the tier-1 [regex] detector, the optional tier-2 [model] and an optional dictionary
 * detector over a text, merges their spans with [merger], and keeps timing counters.
 * [model] is read on every scan; when it yields null only the regex and dictionary run.
 */
class PiiDetectorStack(
  private val regex: PiiDetector,
  private val model: () -> PiiDetector?,
  private val merger: SpanMerger,
  private val yielding: BackgroundYield = BackgroundYield(),
) {
  /**
   * Wraps a fixed detector, possibly null, in a supplier so both constructors share the per-scan
   * lookup.
   */
  constructor(regex: PiiDetector, model: PiiDetector?, merger: SpanMerger) :
      this(regex, { model }, merger)

  private val texts = AtomicLong()
  private val chars = AtomicLong()
  private val modelCalls = AtomicLong()
  private val modelNanos = AtomicLong()
  private val regexNanos = AtomicLong()
  private val otherNanos = AtomicLong()

  /** `id:version` of each present detector, comma-separated. */
  val detectorVersion: String
    get() = listOfNotNull(regex, model()).joinToString(",") { "${it.id}:${it.version}" }

  /** A live scan: marks live activity on [yielding] for its duration so background scans yield. */
  fun detect(text: String, dictionary: PiiDetector?, modelAllowed: Boolean): List<DetectedSpan> {
    // Marked before the try so the finally always pairs it with liveEnded, even when detection
    // throws.
    yielding.liveStarted()
    try {
      return scan(text, dictionary, modelAllowed)
    } finally {
      yielding.liveEnded()
    }
  }

  /** A background scan: waits its turn behind live scans first; returns the spans and the wait. */
  suspend fun detectInBackground(
    text: String,
    dictionary: PiiDetector?,
    modelAllowed: Boolean,
    whileWaiting: suspend () -> Unit = {},
  ): Pair<List<DetectedSpan>, Long> {
    // The wait happens before scanning, so it never counts toward the scan timing counters.
    val waited = yielding.awaitTurn(whileWaiting)
    return scan(text, dictionary, modelAllowed) to waited
  }

  private fun scan(text: String, dictionary: PiiDetector?, modelAllowed: Boolean): List<DetectedSpan> {
    val spans = ArrayList<DetectedSpan>()
    val started = System.nanoTime()
    spans += regex.detect(text)
    val afterRegex = System.nanoTime()
    // Read once so the null check and the detect call use the same detector, even if the supplier
    // changes.
    val tier2 = model()
    val modelRan = modelAllowed && tier2 != null
    if (modelAllowed && tier2 != null) {
      spans += tier2.detect(text)
    }
    // When the model is skipped, this lands right after afterRegex and no model time is recorded.
    val afterModel = System.nanoTime()
    if (dictionary != null) {
      spans += dictionary.detect(text)
    }
    val merged = merger.merge(spans, text)
    val finished = System.nanoTime()
    texts.incrementAndGet()
    chars.addAndGet(text.length.toLong())
    regexNanos.addAndGet(afterRegex - started)
    if (modelRan) {
      modelCalls.incrementAndGet()
      modelNanos.addAndGet(afterModel - afterRegex)
    }
    // Dictionary detection and merging are both counted as other time.
    otherNanos.addAndGet(finished - afterModel)
    return merged
  }

  /**
   * Counters are read one at a time, so a concurrent scan can leave the snapshot momentarily
   * inconsistent.
   */
  fun stats(): PiiDetectorStats = PiiDetectorStats(
    texts.get(),
    chars.get(),
    modelCalls.get(),
    modelNanos.get(),
    regexNanos.get(),
    otherNanos.get(),
    (model() as? ModelWindowCounters)?.windowsRun ?: 0L,
    (model() as? ModelWindowCounters)?.windowsReused ?: 0L,
  )
}
