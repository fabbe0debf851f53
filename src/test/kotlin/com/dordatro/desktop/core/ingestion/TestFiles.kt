/*
 * Builds tiny sample files of each importable format on disk, so ingestion tests can import real
 * bytes. `write` picks a maker from the file extension and places the given text in that format's
 * body. The PDF, spreadsheet and EPUB makers are helpers that `write` shares, and tests that need
 * a scanned-looking page call `pdf` and `image` directly. Every maker writes to a path under the
 * directory it is given and closes its document and stream before returning.
 */
package com.dordatro.desktop.core.ingestion

import java.awt.Color
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.poi.hslf.usermodel.HSLFSlideShow
import org.apache.poi.hslf.usermodel.HSLFTextBox
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument

/** Small files of every importable kind, each carrying [text] (one sentence of plain words). */
internal object TestFiles {

    /**
     * Creates the directory first, with no error if it already exists, then picks the format from
     * the text after the last dot, lowercased, so "A.PDF" makes a PDF. The text goes into each
     * body as is, without escaping, so it must stay plain words: a comma, tab, brace or angle
     * bracket would change the CSV, TSV, RTF or markup around it. An extension with no maker
     * throws IllegalStateException.
     */
    fun write(directory: Path, name: String, text: String): Path {
        Files.createDirectories(directory)
        val path = directory.resolve(name)
        when (name.substringAfterLast('.').lowercase()) {
            "md" -> Files.writeString(path, "# Heading\n\n$text\n")
            "txt" -> Files.writeString(path, "$text\n")
            "csv" -> Files.writeString(path, "name,note\nrow,$text\n")
            "tsv" -> Files.writeString(path, "name\tnote\nrow\t$text\n")
            "rtf" -> Files.writeString(path, "{\\rtf1\\ansi\\deff0 {\\fonttbl {\\f0 Times;}}\\f0 $text\\par}")
            "html" -> Files.writeString(path, "<html><head><title>Page</title></head><body><p>$text</p></body></html>")
            "pdf" -> pdf(path, text)
            "docx" -> XWPFDocument().use { doc ->
                doc.createParagraph().createRun().setText(text)
                // newOutputStream with no options creates or truncates the file, so writing the
                // same name twice replaces the earlier file; the inner `use` closes the stream
                // before the document is closed.
                Files.newOutputStream(path).use(doc::write)
            }
            "pptx" -> XMLSlideShow().use { show ->
                show.createSlide().createTextBox().setText(text)
                Files.newOutputStream(path).use(show::write)
            }
            "ppt" -> HSLFSlideShow().use { show ->
                val box = HSLFTextBox()
                box.text = text
                // The anchor gives the box its position and size on the slide: 400 by 100 from the
                // point (50, 50).
                box.anchor = java.awt.Rectangle(50, 50, 400, 100)
                show.createSlide().addShape(box)
                Files.newOutputStream(path).use(show::write)
            }
            "xlsx" -> XSSFWorkbook().use { book ->
                sheet(book, text)
                Files.newOutputStream(path).use(book::write)
            }
            "xls" -> HSSFWorkbook().use { book ->
                sheet(book, text)
                Files.newOutputStream(path).use(book::write)
            }
            "epub" -> epub(path, text)
            "png" -> ImageIO.write(image(text), "png", path.toFile())
            else -> error("no maker for $name")
        }
        return path
    }

    /**
     * Puts a header cell "note" in row 0 and the text in row 1, both in the first column of a
     * sheet named "Sheet1". The same code serves XLSX and XLS through the shared Workbook
     * interface.
     */
    private fun sheet(book: org.apache.poi.ss.usermodel.Workbook, text: String) {
        val sheet = book.createSheet("Sheet1")
        sheet.createRow(0).createCell(0).setCellValue("note")
        sheet.createRow(1).createCell(0).setCellValue(text)
    }

    /**
     * Makes a one-page text PDF, with the text in 12-point Helvetica starting 72 units in and 700
     * up. When imageOnlyPage is given, a second page carries only a drawn picture of that text and
     * no text layer, so extraction finds nothing there and only OCR can read that page.
     */
    fun pdf(path: Path, text: String, imageOnlyPage: String? = null) {
        PDDocument().use { doc ->
            val page = PDPage()
            doc.addPage(page)
            PDPageContentStream(doc, page).use { stream ->
                stream.beginText()
                stream.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                stream.newLineAtOffset(72f, 700f)
                stream.showText(text)
                stream.endText()
            }
            if (imageOnlyPage != null) {
                val scan = PDPage()
                doc.addPage(scan)
                PDPageContentStream(doc, scan).use { stream ->
                    stream.drawImage(LosslessFactory.createFromImage(doc, image(imageOnlyPage)), 72f, 500f, 460f, 120f)
                }
            }
            // The document is saved inside `use`, before it is closed.
            doc.save(path.toFile())
        }
    }

    /** A scan-like picture: one dark bar per word of [text] (no font is needed to draw it). */
    fun image(text: String): BufferedImage {
        val image = BufferedImage(1200, 300, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.color = Color.BLACK
        var x = 40
        // For "Scanned page", the 7 letters of the first word give a bar 168 wide at x 40. The
        // next bar starts at 40 + 168 + 30 = 238 and is 96 wide. Every bar is 40 high at y 130.
        // Words past the 1200-pixel width are clipped. Splitting on single spaces means two spaces
        // in a row give an empty word: a zero-width bar plus an extra 30-pixel gap.
        for (word in text.split(' ')) {
            g.fillRect(x, 130, word.length * 24, 40)
            x += word.length * 24 + 30
        }
        g.dispose()
        return image
    }

    /**
     * Writes a minimal EPUB: the mimetype entry first, then a container.xml pointing at
     * OEBPS/content.opf, then a package whose manifest has one item that its spine lists, and
     * finally one XHTML chapter holding the text under a "Chapter one" heading.
     */
    private fun epub(path: Path, text: String) {
        ZipOutputStream(Files.newOutputStream(path)).use { zip ->
            fun entry(name: String, body: String) {
                // Each entry is opened, filled with the body encoded as UTF-8, and closed before
                // the next one begins, because a zip stream has only one open entry at a time.
                zip.putNextEntry(ZipEntry(name))
                zip.write(body.toByteArray())
                zip.closeEntry()
            }
            entry("mimetype", "application/epub+zip")
            entry(
                "META-INF/container.xml",
                """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
                   <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
            )
            entry(
                "OEBPS/content.opf",
                """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id">
                   <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Book</dc:title><dc:identifier id="id">b1</dc:identifier></metadata>
                   <manifest><item id="c1" href="ch1.xhtml" media-type="application/xhtml+xml"/></manifest>
                   <spine><itemref idref="c1"/></spine></package>""",
            )
            entry(
                "OEBPS/ch1.xhtml",
                """<?xml version="1.0"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>Chapter</title></head>
                   <body><h1>Chapter one</h1><p>$text</p></body></html>""",
            )
        }
    }
}
