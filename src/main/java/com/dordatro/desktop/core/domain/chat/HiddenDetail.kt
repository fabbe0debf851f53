package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.knowledge.PiiCategory

/**
 * One identifying detail that was withheld from a prompt: [text] is what was
 * replaced by [placeholder], attributed to its [category].
 */
class HiddenDetail(
    val category: PiiCategory,
    val text: String,
    val placeholder: String = "",
) {
    /**
     * Two details are equal only when category, text and placeholder all match.
     */
    override fun equals(other: Any?): Boolean =
        other is HiddenDetail &&
            other.category == category &&
            other.text == text &&
            other.placeholder == placeholder

    /**
     * Hashes the same three fields that equals compares, so equal details always hash alike.
     */
    override fun hashCode(): Int {
        var result = category.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + placeholder.hashCode()
        return result
    }

    // Only the category is shown; the withheld text and placeholder are left out.
    override fun toString(): String = "HiddenDetail(${category.name})"
}
