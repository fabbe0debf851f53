package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.ConservativeTokenEstimator
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.ai.agent.TokenizerBound
import com.dordatro.desktop.core.data.knowledge.ExtractionReportRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.settings.AgentSummaryConfig

/**
 * The summary capability ladder: estimates the raw token count of a source
 * version's readable paragraph units and picks [SummaryTier.FULL_READ] when
 * it fits [fullReadThreshold], otherwise [SummaryTier.PREVIEW_ASSISTED].
 */
class SummaryLadder(
    private val units: UnitRepository,
    private val reports: ExtractionReportRepository,
    private val config: AgentSummaryConfig,
) {
    /**
     * The full-read threshold: the configured full-read token budget, but
     * never more than `maxInputTokens / 4`.
     */
    fun fullReadThreshold(maxInputTokens: Int): Long =
        minOf(config.fullReadTokens.toLong(), maxInputTokens / FULL_READ_CONTEXT_DIVISOR)

    /**
     * Plans the summary tier for [versionId] under the tokenizer binding
     * [tokenizer] and the turn's input budget [maxInputTokens], using the
     * [ConservativeTokenEstimator] estimate of the readable paragraphs.
     */
    suspend fun plan(
        versionId: DocumentVersionId,
        tokenizer: TokenizerBound,
        maxInputTokens: Int,
    ): SummaryPlan {
        val allUnits = units.getUnits(versionId)
        val paragraphs = allUnits.filter { it.unitType == UnitType.PARAGRAPH }
        // Only NATIVE and OCR extraction count as readable; every other method lands in the
        // unreadable count.
        val readable = paragraphs.filter { it.extractionMethod.isReadable() }
        // Byte classes are summed across all readable units and turned into tokens once, under the
        // caller's tokenizer binding.
        val chars = readable.fold(ConservativeTokenEstimator.ByteClasses.ZERO) { acc, unit ->
            acc + ConservativeTokenEstimator.classify(unit.text)
        }
        val rawTokens = ConservativeTokenEstimator.tokensForBytes(chars, tokenizer)
        // No paragraph units: fall back to the persisted extraction report
        // for the unreadable count.
        val unreadable = if (paragraphs.isNotEmpty()) {
            // Units of types other than PARAGRAPH fall in neither count.
            paragraphs.size - readable.size
        } else {
            reportedUnreadable(versionId)
        }
        // The configured budget is capped at a quarter of the turn budget by integer division:
        // maxInputTokens 100000 caps it at 25000, and 7 gives 1.
        val threshold = fullReadThreshold(maxInputTokens)
        // An estimate equal to the threshold still gets FULL_READ.
        return SummaryPlan(
            tier = if (rawTokens <= threshold) SummaryTier.FULL_READ else SummaryTier.PREVIEW_ASSISTED,
            rawTokens = rawTokens,
            fullReadThresholdTokens = threshold,
            readableUnits = readable.size,
            unreadableUnits = unreadable,
            maxTargetedUnits = config.maxTargetedUnits,
        )
    }

    private suspend fun reportedUnreadable(versionId: DocumentVersionId): Int {
        // With no persisted report the unreadable count is 0.
        val report = reports.getReport(versionId) ?: return 0
        return report.pagesFailed + report.pagesEmpty + report.pagesImagesWithoutText
    }

    private fun ExtractionMethod.isReadable(): Boolean =
        this == ExtractionMethod.NATIVE || this == ExtractionMethod.OCR

    companion object {
        /**
         * Divisor for the full-read threshold: a full read may claim at
         * most this fraction of the turn's input budget.
         */
        const val FULL_READ_CONTEXT_DIVISOR = 4L
    }
}
