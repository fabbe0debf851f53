package com.dordatro.desktop.core.ocr

import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Path
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * PDF → gray page bitmap renderer for OCR.
 *
 * Pages are rendered one at a time. Pages larger than A3 render at most at
 * [LARGE_PAGE_DPI] instead of the requested dpi to bound the bitmap size.
 */
class PdfPageRenderer private constructor(
    private val document: PDDocument,
) : AutoCloseable {
    private val renderer = PDFRenderer(document)

    val pageCount: Int get() = document.numberOfPages

    /** Render 1-based [pageNumber] as a gray bitmap at [dpi] (capped for huge pages). */
    fun render(pageNumber: Int, dpi: Int): BufferedImage =
        try {
            // PDFBox indexes pages from 0.
            val page = document.getPage(pageNumber - 1)
            val box = page.mediaBox
            // Area in square points, compared with A3's 842 × 1191 = 1,002,822, so orientation
            // does not matter. The cap only lowers dpi: an A2 page requested at 300 renders at
            // 200, and at 150 stays at 150.
            val effectiveDpi = if (box.width * box.height > A3_AREA_POINTS) {
                minOf(dpi, LARGE_PAGE_DPI)
            } else {
                dpi
            }
            renderer.renderImageWithDPI(pageNumber - 1, effectiveDpi.toFloat(), ImageType.GRAY)
        } catch (exception: IOException) {
            throw OcrException(OcrError.FAILED, exception)
        } catch (exception: RuntimeException) {
            throw OcrException(OcrError.FAILED, exception)
        }

    override fun close() {
        document.close()
    }

    companion object {
        /** Pages larger than A3 (842 × 1191 pt) get the capped dpi. */
        const val LARGE_PAGE_DPI = 200
        private const val A3_AREA_POINTS = 1.002822E6f

        /** Open [source] for per-page rendering, with [password] for an encrypted file. */
        fun open(source: Path, password: String? = null): PdfPageRenderer =
            try {
                // The renderer owns the loaded document and releases it in close. An empty
                // password is the same as none.
                PdfPageRenderer(Loader.loadPDF(source.toFile(), password.orEmpty()))
            } catch (exception: IOException) {
                throw OcrException(OcrError.FAILED, exception)
            } catch (exception: RuntimeException) {
                throw OcrException(OcrError.FAILED, exception)
            }
    }
}
