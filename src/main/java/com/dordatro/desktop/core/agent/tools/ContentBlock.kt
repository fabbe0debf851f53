package com.dordatro.desktop.core.agent.tools

/**
 * One block of tool-result content, with optional citation metadata.
 *
 * @property label optional caption for the block.
 * @property spans the [ContentSpan]s this block carries; empty when there are none.
 * @property seen whether this block was already delivered earlier.
 * @property dating optional [PassageDating] for this block.
 * @property source optional identifier of where the block came from.
 * @property page optional page number.
 * @property section optional section label.
 * @property follows optional text that precedes this block.
 * @property light whether this block is a light re-serve.
 */
data class ContentBlock(
    val kind: String,
    val handle: String?,
    val text: String,
    val label: String? = null,
    val spans: List<ContentSpan> = emptyList(),
    val seen: Boolean = false,
    val dating: PassageDating? = null,
    val source: String? = null,
    val page: Int? = null,
    val section: String? = null,
    val follows: String? = null,
    val light: Boolean = false,
)
