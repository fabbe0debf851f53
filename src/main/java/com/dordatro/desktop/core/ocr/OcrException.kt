/*
 * Carries an OcrError, with the message built from its lowercased name, for example "ocr corrupt".
 */
package com.dordatro.desktop.core.ocr

internal class OcrException(
    val error: OcrError,
    cause: Throwable? = null,
) : Exception("ocr ${error.name.lowercase()}", cause)
