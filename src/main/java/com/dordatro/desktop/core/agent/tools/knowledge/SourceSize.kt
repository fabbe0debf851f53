package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.UnitType

/**
 * Size of a source as counted from its addressable units: sections, paragraphs, paragraph
 * characters rounded to the nearest thousand, and pages when known.
 */
class SourceSize(
    val sections: Int,
    val paragraphs: Int,
    val characters: Int,
    val pages: Int?,
) {
    /**
     * Characters in thousands, never zero while the source has paragraphs.
     */
    val thousandCharacters: Int
        get() = if (paragraphs == 0) 0 else (characters / ROUND_TO).coerceAtLeast(1)

    companion object {
        const val ROUND_TO = 1000

        fun of(
            units: List<AddressableUnit>,
            pages: Int?,
        ): SourceSize {
            val paragraphs = units.filter { it.unitType == UnitType.PARAGRAPH }
            // Only paragraph text counts; section text is left out.
            val characters = paragraphs.sumOf { it.text.length }
            // Rounds half up to the nearest thousand: 1,499 gives 1,000, 1,500 gives 2,000, and
            // 400 gives 0, which thousandCharacters lifts to 1.
            return SourceSize(
                sections = units.count { it.unitType == UnitType.SECTION },
                paragraphs = paragraphs.size,
                characters = (characters + ROUND_TO / 2) / ROUND_TO * ROUND_TO,
                pages = pages,
            )
        }
    }
}
