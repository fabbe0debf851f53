/*
 * Defines string constants that name table-shape failures, compiled into a JVM class with the name
 * given above.
 */
@file:JvmName("SafeMarkdownCanonicalizerKt")

package com.dordatro.desktop.core.agent.finalize

internal const val TABLE_NO_DELIMITER_ROW = "NO_DELIMITER_ROW"

internal const val TABLE_DELIMITER_CELLS = "DELIMITER_CELLS"

internal const val TABLE_ROW_TOO_WIDE = "ROW_TOO_WIDE"
