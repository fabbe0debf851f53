/*
 * Decodes a JSON tips file into ChatTipsContent and returns null on any decode error or broken
 * rule. parseFile decodes with unknown keys ignored, then checked trims every text field and tests
 * version, counts, unique ids, lengths and the unsafe pattern. Jobs are validated only when the
 * section is present, and parse keeps just the tips.
 */
package com.dordatro.desktop.core.product

import kotlinx.serialization.json.Json

/** Parses and validates tips files; anything malformed or out of bounds yields null. */
object ChatTipsFormat {
    private val json = Json { ignoreUnknownKeys = true }

    // Angle brackets, control characters and URLs are rejected in any text field.
    private val unsafe = "[<>\\u0000-\\u001F]|https?://|www\\.".toRegex(RegexOption.IGNORE_CASE)

    const val MIN_TIPS = 3
    const val MAX_TIPS = 200
    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 160
    const val MIN_PROMPT = 20
    const val MAX_PROMPT = 1500
    const val MAX_JOB_TITLE = 60
    const val MAX_JOB_DESCRIPTION = 120

    fun parse(bytes: ByteArray): List<ChatTip>? = parseFile(bytes)?.tips

    fun parseFile(bytes: ByteArray): ChatTipsContent? {
        // runCatching turns malformed JSON or missing required fields into null instead of an
        // exception.
        val file = runCatching {
            json.decodeFromString(ChatTipsFile.serializer(), bytes.decodeToString())
        }.getOrNull() ?: return null
        return file.checked()
    }

    /** Trims all text fields and validates them; a present but invalid
     *  `jobs` section rejects the whole file. */
    private fun ChatTipsFile.checked(): ChatTipsContent? {
        // Lengths are checked after trimming, so "  hi  " becomes "hi", length 2, and fails
        // MIN_LENGTH.
        val trimmed = tips.map { it.copy(text = it.text.trim()) }
        val valid = version == 1 &&
            trimmed.size in MIN_TIPS..MAX_TIPS &&
            trimmed.map { it.id }.toSet().size == trimmed.size &&
            trimmed.all { tip ->
                tip.id.isNotBlank() &&
                    tip.text.length in MIN_LENGTH..MAX_LENGTH &&
                    !unsafe.containsMatchIn(tip.text)
            }
        if (!valid) return null
        val checkedJobs = jobs?.map {
            it.copy(title = it.title.trim(), description = it.description.trim(), prompt = it.prompt.trim())
        }
        // A missing jobs section passes, but an empty list fails validJobs because size 0 is below
        // 1.
        return ChatTipsContent(trimmed, checkedJobs).takeIf { checkedJobs == null || checkedJobs.validJobs() }
    }

    private fun List<JobPrompt>.validJobs(): Boolean =
        size in 1..JobPrompt.IDS.size &&
            map { it.id }.toSet().size == size &&
            all { job ->
                job.id in JobPrompt.IDS &&
                    job.title.length in MIN_LENGTH..MAX_JOB_TITLE &&
                    job.description.length in MIN_LENGTH..MAX_JOB_DESCRIPTION &&
                    job.prompt.length in MIN_PROMPT..MAX_PROMPT &&
                    listOf(job.title, job.description, job.prompt).none { unsafe.containsMatchIn(it) }
            }
}
