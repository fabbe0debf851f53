package com.dordatro.desktop.core.export

import java.nio.file.Files
import java.nio.file.Path

/**
 * Turns a user question into a safe, recognisable default file name.
 *
 * The title is the user's own prompt, shortened to a sensible length and
 * otherwise left as written. Characters a file name cannot hold are replaced
 * with a space.
 */
object ExportFileName {

    /** Longest kept from the question for the document title. */
    const val MAX_TITLE = 150

    /** Longest base name kept for the file itself, before the extension. */
    const val MAX_NAME = 120

    /** Used when a title leaves nothing usable for a file name. */
    const val FALLBACK = "Answer"

    private val BLANKS = Regex("\\s+")

    // Path separators, the other characters Windows reserves, and control characters.
    private val FORBIDDEN = Regex("[\\\\/:*?\"<>|\\u0000-\\u001F\\u007F]")

    // Device names Windows refuses for any file, with or without an extension.
    private val RESERVED = Regex("^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])$", RegexOption.IGNORE_CASE)

    /**
     * The question as written, with internal whitespace collapsed, used as the
     * document title. Only a lowercase first letter is raised, so a question
     * asked in plain lowercase still reads as a title.
     */
    fun titleFrom(question: String): String {
        val line = cut(question.replace(BLANKS, " ").trim(), MAX_TITLE)
        if (line.isEmpty() || !line[0].isLowerCase()) return line
        return line[0].titlecase() + line.substring(1)
    }

    /**
     * A safe default file name for [title], with [format]'s extension: the title
     * minus the characters a file name cannot hold, reserved device names
     * defused, never blank.
     */
    fun fileName(title: String, format: ExportFormat): String {
        val line = cut(FORBIDDEN.replace(title, " ").replace(BLANKS, " ").trim().trim('.', ' '), MAX_NAME)
        // Cutting can leave a trailing dot, and Windows drops trailing dots and spaces from names,
        // so both are stripped again.
        var name = line.trim('.', ' ')
        name = when {
            name.isEmpty() -> FALLBACK
            // The prefix keeps a device name from naming the file: "con" becomes "_con.docx".
            name.matches(RESERVED) -> "_$name"
            else -> name
        }
        return "$name.${format.extension}"
    }

    /**
     * Where the export actually goes, given the path the save dialog returned:
     * a path already ending in the extension is used as is; otherwise the
     * extension is added, and a name already on disk gets a counter so it is
     * not overwritten.
     */
    fun target(chosen: Path, format: ExportFormat): Path {
        val given = chosen.fileName.toString()
        val ending = ".${format.extension}"
        // A name already carrying the extension is returned even if it exists; only an added
        // extension gets a counter.
        if (given.endsWith(ending, ignoreCase = true)) return chosen
        // Trailing dots go so "Report." yields "Report.docx", not "Report..docx".
        val stem = given.trimEnd('.')
        var candidate = chosen.resolveSibling("$stem$ending")
        // Numbering starts at 2: if "Report.docx" exists, the next try is "Report (2).docx".
        var counter = 2
        while (Files.exists(candidate)) {
            candidate = chosen.resolveSibling("$stem ($counter)$ending")
            counter++
        }
        return candidate
    }

    /**
     * [text] trimmed to at most [max] characters, never ending in whitespace and
     * never splitting a surrogate pair.
     */
    private fun cut(text: String, max: Int): String {
        if (text.length <= max) return text
        var end = max
        // If the last kept character is a high surrogate, its low half lies past the cut, so the
        // pair is dropped whole: with a limit of 150 and an emoji at 149–150, 149 characters
        // remain.
        if (text[end - 1].isHighSurrogate()) end--
        return text.substring(0, end).trimEnd()
    }
}
