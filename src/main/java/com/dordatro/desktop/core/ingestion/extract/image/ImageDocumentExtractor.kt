/*
 * Turns a PNG, JPEG or TIFF file into a CanonicalDocument by running OCR on each image frame.
 * extract checks the file, gets the OCR engine from the supplier, then opens an ImageIO reader
 * through withReader. For each frame up to the page limit it checks the pixel count, decodes the
 * frame and recognises paragraphs. Each paragraph becomes an OCR SourceBlock, and each frame adds
 * a PageExtraction. Reader, decode and OCR failures surface as DocumentException.
 */
package com.dordatro.desktop.core.ingestion.extract.image

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.PageExtraction
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.ocr.OcrEngine
import com.dordatro.desktop.core.ocr.OcrError
import com.dordatro.desktop.core.ocr.OcrException
import com.dordatro.desktop.core.ocr.OcrParagraphs
import com.dordatro.desktop.core.settings.IngestionConfig
import com.dordatro.desktop.core.settings.OcrConfig
import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.imageio.ImageReader

/**
 * PNG / JPEG / TIFF extraction. The OCR engine is constructor input.
 */
class ImageDocumentExtractor(
    private val engine: () -> OcrEngine?,
    private val ingestion: IngestionConfig,
    private val ocr: OcrConfig,
) : DocumentExtractor {

    /**
     * Wraps a fixed engine, which may be null, in a supplier that returns it on every call; the
     * primary constructor's supplier is instead consulted afresh on each extract.
     */
    constructor(engine: OcrEngine?, ingestion: IngestionConfig, ocr: OcrConfig) : this({ engine }, ingestion, ocr)

    override val id: String = "image"
    override val version: Int = 1
    override val supportedTypes: Set<SupportedDocumentType> =
        setOf(SupportedDocumentType.PNG, SupportedDocumentType.JPEG, SupportedDocumentType.TIFF)

    private companion object {
        val EXTENSIONS: Set<String> = setOf("png", "jpg", "jpeg", "tif", "tiff")
    }

    /**
     * The cheap checks run first, so a missing file, an oversized file or an absent engine fails
     * before any image data is read.
     */
    override fun extract(source: Path): CanonicalDocument {
        if (!Files.exists(source)) throw DocumentException(DocumentError.FileUnavailable)
        if (Files.size(source) > ingestion.maxImageBytes) throw DocumentException(DocumentError.FileTooLarge)
        val recogniser = engine() ?: throw DocumentException(DocumentError.OcrUnavailable)
        val blocks = mutableListOf<SourceBlock>()
        val pages = mutableListOf<PageExtraction>()
        withReader(source) { reader ->
            // Frames beyond the per-version page limit are not recognised.
            val frames = frameCount(reader).coerceAtMost(ocr.maxPagesPerVersion)
            for (frame in 0 until frames) {
                val pageNumber = frame + 1
                // Runs before decode so that a frame whose declared size is too large is rejected
                // without allocating its pixels.
                guardPixels(reader, frame)
                val image = decode(reader, frame)
                // Paragraph indices start at 0 while page numbers start at 1, so the second
                // paragraph of the first frame is anchored at page 1, paragraph 1.
                recognise(recogniser, image).forEachIndexed { paragraph, text ->
                    blocks += SourceBlock(text, SourceAnchor.PdfAnchor(pageNumber, paragraph), emptyList(), ocr = true)
                }
                // Every decoded frame is recorded with hasText false, even when OCR produced
                // blocks for it.
                pages += PageExtraction(pageNumber, hasText = false, hasImages = true, failed = false)
            }
        }
        if (blocks.isEmpty()) throw DocumentException(DocumentError.NoExtractableText)
        return CanonicalDocument(blocks, pages)
    }

    private fun <T> withReader(source: Path, block: (ImageReader) -> T): T {
        val stream = try {
            ImageIO.createImageInputStream(source.toFile())
        } catch (cause: IOException) {
            throw DocumentException(DocumentError.ExtractionFailed, cause)
        }
        // createImageInputStream returns null when no installed stream provider accepts the file.
        if (stream == null) throw DocumentException(DocumentError.ExtractionFailed)
        return stream.use { input ->
            val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull()
                ?: throw DocumentException(DocumentError.ExtractionFailed)
            // Only the first reader ImageIO offers is used; IO and runtime failures inside the
            // block become ExtractionFailed, and the reader is disposed before use closes the
            // stream.
            try {
                reader.input = input
                block(reader)
            } catch (cause: IOException) {
                throw DocumentException(DocumentError.ExtractionFailed, cause)
            } catch (cause: RuntimeException) {
                throw DocumentException(DocumentError.ExtractionFailed, cause)
            } finally {
                reader.dispose()
            }
        }
    }

    private fun frameCount(reader: ImageReader): Int = try {
        // Passing true lets the reader search the whole file for an exact count; a count of zero
        // or less, or a reader that cannot count, is treated as one frame.
        reader.getNumImages(true).let { if (it > 0) it else 1 }
    } catch (e: IOException) {
        1
    } catch (e: IllegalStateException) {
        1
    }

    private fun guardPixels(reader: ImageReader, frame: Int) {
        // Multiplying as Long keeps the product from overflowing Int: 50000 by 50000 gives
        // 2500000000 rather than a wrapped negative number.
        if (reader.getWidth(frame).toLong() * reader.getHeight(frame) > ingestion.maxImagePixels) {
            throw DocumentException(DocumentError.ResourceLimitExceeded)
        }
    }

    private fun decode(reader: ImageReader, frame: Int): BufferedImage =
        reader.read(frame) ?: throw DocumentException(DocumentError.ExtractionFailed)

    private fun recognise(recogniser: OcrEngine, image: BufferedImage): List<String> = try {
        val result = recogniser.recognize(image)
        OcrParagraphs.build(result, ocr.minLineConfidence)
    } catch (cause: OcrException) {
        // An engine that is unavailable or corrupt is reported as OcrUnavailable, while a failure
        // on this image is reported as ExtractionFailed.
        throw when (cause.error) {
            OcrError.UNAVAILABLE, OcrError.CORRUPT -> DocumentException(DocumentError.OcrUnavailable, cause)
            OcrError.FAILED -> DocumentException(DocumentError.ExtractionFailed, cause)
        }
    }
}
