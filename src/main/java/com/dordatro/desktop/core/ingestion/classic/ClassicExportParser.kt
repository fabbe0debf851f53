package com.dordatro.desktop.core.ingestion.classic

/**
 * Parser for the Dordatro Classic export format, version 1.
 *
 * A line that isn't recognised is SKIPPED with a count rather than failing the whole file; a file
 * without the header is not an export, a newer header version is refused, and exceeding a hard
 * limit refuses the file.
 */
object ClassicExportParser {

    const val HEADER: String = "# Dordatro Classic export v1"
    const val BRAIN_PREFIX: String = "## Brain:"
    const val END: String = "## End"

    /** Maximum distinct path rows per file. */
    const val MAX_PATHS: Int = 25_000

    /** Maximum brain sections per file; repeated names (case-insensitive) count once. */
    const val MAX_BRAINS: Int = 100

    /** Total text accepted before parsing. */
    const val MAX_TEXT_CHARS: Int = 10_000_000

    private const val HEADER_PREFIX = "# Dordatro Classic export v"
    private const val BOM = '\uFEFF'

    /** Parses [text] as a Classic export; [unnamedBrain] names brains the file doesn't name. */
    fun parse(text: String, unnamedBrain: String): ClassicParseOutcome {
        // Checked before the BOM is stripped, in UTF-16 chars, so an oversized file is refused
        // without being scanned.
        if (text.length > MAX_TEXT_CHARS) return ClassicParseOutcome.TooBig(ClassicParseOutcome.TooBig.Limit.TEXT)
        // Only a leading BOM is removed, so that an exact match against the header on the first
        // line can still succeed.
        val body = text.removePrefix(BOM.toString())
        // LinkedHashMap keeps the brains in file order, and a lowercased-name key makes the
        // case-insensitive merge a plain insert; re-opening a name adds to its existing paths and
        // keeps the first spelling of the name.
        val brains = LinkedHashMap<String, Pair<String, LinkedHashSet<String>>>()
        var current: LinkedHashSet<String>? = null
        var ignored = 0
        var headerSeen = false
        var ended = false
        var pathCount = 0
        body.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEach
            if (!headerSeen) {
                when {
                    line == HEADER -> headerSeen = true
                    // Tested only after the exact v1 match, so any other version number, including
                    // v0 or v10, refuses the file.
                    line.startsWith(HEADER_PREFIX) -> return ClassicParseOutcome.NewerVersion
                    // Lines before the header are counted as ignored.
                    else -> ignored++
                }
                return@forEach
            }
            if (ended) {
                // Nothing after the end marker is part of the export.
                ignored++
                return@forEach
            }
            when {
                line == END -> ended = true
                line.startsWith(BRAIN_PREFIX) -> {
                    val name = brainName(line.removePrefix(BRAIN_PREFIX).trim(), unnamedBrain)
                    current = brains.getOrPut(name.lowercase()) { name to LinkedHashSet() }.second
                    // Checked after getOrPut, so re-opening a known name never grows the map; the
                    // 101st distinct name refuses the file.
                    if (brains.size > MAX_BRAINS) return ClassicParseOutcome.TooBig(ClassicParseOutcome.TooBig.Limit.BRAINS)
                }
                line.startsWith("/") && current != null && isUsablePath(line) -> {
                    if (current!!.add(line)) {
                        // Only rows new to their brain are counted, so a duplicate within a brain
                        // is free, but the same path under two brains counts twice.
                        if (++pathCount > MAX_PATHS) return ClassicParseOutcome.TooBig(ClassicParseOutcome.TooBig.Limit.PATHS)
                    }
                }
                // Everything else — prose, unknown `## ` directives, file paths that precede the
                // first `## Brain:` or that the import can't place — is counted rather than fatal.
                else -> ignored++
            }
        }
        if (!headerSeen) return ClassicParseOutcome.NotAnExport
        // Brains with no usable paths are dropped, so a parsed export can hold zero brains.
        val exported = brains.values
            .filter { it.second.isNotEmpty() }
            .map { ClassicBrainExport(name = it.first, paths = it.second.toList()) }
        return ClassicParseOutcome.Parsed(
            ClassicExport(brains = exported, ignoredLines = ignored, ended = ended),
        )
    }

    /** Clips [raw] to 120 code points and falls back to [unnamedBrain] when nothing is left. */
    private fun brainName(raw: String, unnamedBrain: String): String {
        val maxCodePoints = 120
        // Clipping by code points keeps a surrogate pair whole; the trim afterwards removes spaces
        // the cut may leave at the end.
        val clipped = if (raw.codePointCount(0, raw.length) > maxCodePoints) {
            raw.substring(0, raw.offsetByCodePoints(0, maxCodePoints))
        } else {
            raw
        }
        return clipped.trim().ifEmpty { unnamedBrain }
    }

    /** Rejects paths with a `..` segment or a NUL character. */
    private fun isUsablePath(line: String): Boolean =
        '\u0000' !in line && "/../" !in line && !line.endsWith("/..")
}
