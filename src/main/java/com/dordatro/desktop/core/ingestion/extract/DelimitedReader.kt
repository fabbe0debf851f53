package com.dordatro.desktop.core.ingestion.extract

/**
 * RFC-4180-style reader for CSV/TSV: double quotes wrap a field containing
 * the delimiter, a newline, or a doubled quote; `LF` ends a record. Tracks
 * 1-based physical line numbers so blocks anchor to real source ranges even
 * when a quoted field spans lines.
 */
internal class DelimitedReader(private val text: String, private val delimiter: Char) {

    class Row(val cells: List<String>, val lineStart: Int, val lineEnd: Int)

    fun rows(): List<Row> {
        val result = ArrayList<Row>()
        var index = 0
        var line = 1
        while (index < text.length) {
            val rowStart = line
            val cells = ArrayList<String>()
            val cell = StringBuilder()
            var inQuotes = false
            var rowDone = false
            while (index < text.length && !rowDone) {
                val c = text[index]
                when {
                    // A doubled quote inside quotes becomes one literal quote. The extra increment
                    // skips the second quote.
                    inQuotes && c == '"' && index + 1 < text.length && text[index + 1] == '"' -> {
                        cell.append('"'); index++
                    }
                    inQuotes && c == '"' -> inQuotes = false
                    inQuotes -> {
                        // Newlines inside quotes still advance the line count, so lineEnd is the
                        // physical line where the record ends.
                        if (c == '\n') line++
                        cell.append(c)
                    }
                    // A quote opens quoting only at the start of a cell, so in a"b the quote is
                    // kept literally.
                    c == '"' && cell.isEmpty() -> inQuotes = true
                    c == delimiter -> {
                        cells.add(cell.toString()); cell.setLength(0)
                    }
                    c == '\n' -> {
                        line++
                        rowDone = true
                    }
                    else -> cell.append(c)
                }
                index++
            }
            // The last cell is always added, so "a," gives ["a", ""] and a blank line gives one
            // empty cell. Only '\n' ends a record, so a CRLF '\r' stays in the last cell.
            cells.add(cell.toString())
            // A row completed by its newline anchors as that physical line,
            // not the next one.
            val rowEnd = if (rowDone) line - 1 else line
            result.add(Row(cells, rowStart, rowEnd))
        }
        return result
    }
}
