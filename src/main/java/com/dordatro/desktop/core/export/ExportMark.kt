package com.dordatro.desktop.core.export

import java.io.IOException
import java.nio.file.Path
import java.util.zip.ZipFile

/**
 * Recognises an answer Dordatro itself saved, by the custom property stamped
 * into the document.
 */
object ExportMark {
    /** The creator name used for exported documents. */
    const val CREATOR = "Dordatro"

    /** The custom property an exported document carries. */
    const val PROPERTY = "DordatroSavedAnswer"

    private const val CUSTOM_PROPERTIES = "docProps/custom.xml"

    // The custom properties part is only read up to this size.
    private const val MAX_BYTES = 64 * 1024

    /** True when [file] is a docx carrying the mark Dordatro stamps on its own output. */
    fun isSavedAnswer(file: Path): Boolean {
        if (!file.fileName.toString().endsWith(".docx", ignoreCase = true)) return false
        return try {
            ZipFile(file.toFile()).use { it.carriesMark() }
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    private fun ZipFile.carriesMark(): Boolean {
        val part = getEntry(CUSTOM_PROPERTIES) ?: return false
        // A part over the limit counts as unmarked rather than being read in part.
        if (part.size > MAX_BYTES) return false
        // readNBytes still caps the read if the recorded size is wrong or unknown.
        val xml = getInputStream(part).use { it.readNBytes(MAX_BYTES) }.decodeToString()
        // A plain text search, not XML parsing; it matches only a double-quoted name attribute.
        return xml.contains("name=\"$PROPERTY\"")
    }
}
