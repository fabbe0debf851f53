package com.dordatro.desktop.core.ocr

import java.awt.image.BufferedImage

/** Local OCR engine. */
interface OcrEngine : AutoCloseable {
    /** Engine identifier. */
    val id: String

    /** Engine version. */
    val version: String

    /** Recognizes the text lines on one rasterized page. */
    fun recognize(page: BufferedImage): List<OcrLine>
}
