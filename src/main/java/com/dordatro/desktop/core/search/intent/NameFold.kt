/*
 * Lowercases text one character at a time, replacing each accented character with its NFD base
 * letter and dropping combining marks, so "Émile" folds to "emile".
 */
package com.dordatro.desktop.core.search.intent

import java.text.Normalizer

object NameFold {
    val WORD: Regex = Regex("[\\p{L}\\p{N}]+")

    fun fold(text: String): String {
        val out = StringBuilder(text.length)
        for (ch in text) {
            val decomposed = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
            val base = decomposed.firstOrNull { Character.getType(it) != Character.NON_SPACING_MARK.toInt() } ?: ch
            out.append(base.lowercaseChar())
        }
        return out.toString()
    }
}
