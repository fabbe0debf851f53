/*
 * Stores a heading path as a JSON string array; an empty path is stored as null, and null decodes
 * back to an empty list.
 */
package com.dordatro.desktop.core.database.mapping

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object HeadingPathSerialization {
    private val json = Json

    fun encode(headingPath: List<String>): String? =
        if (headingPath.isEmpty()) null else json.encodeToString(headingPath)

    fun decode(raw: String?): List<String> =
        if (raw == null) emptyList() else json.decodeFromString(raw)
}
