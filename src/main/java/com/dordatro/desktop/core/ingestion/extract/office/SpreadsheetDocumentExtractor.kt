/*
 * Reads an XLSX or XLS workbook with Apache POI and turns it into a CanonicalDocument in which
 * each sheet is one page. extract opens the file and checks the total cell count against a limit
 * before rendering anything. It then renders each sheet's rows as pipe-joined lines, emits the
 * first non-empty row as its own block, and groups the remaining rows into blocks of rowsPerBlock.
 * Failures other than DocumentException go through OfficeSupport for translation, and running out
 * of memory is reported as a resource limit.
 */
package com.dordatro.desktop.core.ingestion.extract.office

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.PageExtraction
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.TextNormalizer
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.settings.IngestionConfig
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory

/**
 * Extracts workbook content from XLSX/XLS by treating each sheet as a logical
 * unit. Cached formula values are preserved.
 *
 * Every sheet becomes its own page ([PageExtraction]) with row-group
 * [SourceBlock]s anchored to their sheet page; the sheet name is the first
 * `headingPath` element.
 */
class SpreadsheetDocumentExtractor(config: IngestionConfig) : DocumentExtractor {
    private val rowsPerBlock = config.rowsPerBlock
    private val maxCells = config.maxCells

    init {
        // chunked rejects a size below 1, so this check makes a bad setting fail at construction
        // rather than during extraction.
        require(rowsPerBlock >= 1) { "rowsPerBlock must be positive" }
        OfficeSupport.configure(config)
    }

    override val id: String = "spreadsheet"
    override val version: Int = 1
    override val supportedTypes: Set<SupportedDocumentType> = setOf(SupportedDocumentType.XLSX, SupportedDocumentType.XLS)

    /**
     * DocumentException is caught first and rethrown unchanged, so errors that are already
     * classified pass through without being translated again.
     */
    override fun extract(source: Path): CanonicalDocument = try {
        Files.newInputStream(source).use { input ->
            WorkbookFactory.create(input).use { workbook ->
                guardCellCount(workbook)
                // A fixed locale keeps number and date text the same on every machine.
                val formatter = DataFormatter(Locale.US)
                val blocks = mutableListOf<SourceBlock>()
                val pages = mutableListOf<PageExtraction>()
                for (sheetIndex in 0 until workbook.numberOfSheets) {
                    val sheet = workbook.getSheetAt(sheetIndex)
                    // Sheet indices are 0-based but pages are 1-based, so sheet 0 becomes page 1.
                    val pageNumber = sheetIndex + 1
                    val sheetBlocks = sheetBlocks(sheet, pageNumber, formatter)
                    blocks += sheetBlocks
                    // A sheet with no non-empty rows still gets a page, with hasText false.
                    pages += PageExtraction(
                        pageNumber = pageNumber,
                        hasText = sheetBlocks.any { it.text.isNotBlank() },
                        hasImages = false,
                        failed = false,
                    )
                }
                OfficeSupport.requireText(CanonicalDocument(blocks, pages))
            }
        }
    } catch (error: DocumentException) {
        throw error
    } catch (error: IOException) {
        throw OfficeSupport.translate(error)
    } catch (error: RuntimeException) {
        throw OfficeSupport.translate(error)
    } catch (error: OutOfMemoryError) {
        // OutOfMemoryError is an Error rather than a RuntimeException, so the clause above does
        // not catch it and it is mapped here.
        throw DocumentException(DocumentError.ResourceLimitExceeded, error)
    }

    /**
     * Counts only cells that are physically present and fails as soon as the running total exceeds
     * maxCells. For example, with a limit of 10, rows of 6 and 5 cells throw on the second row,
     * while a total of exactly 10 passes.
     */
    private fun guardCellCount(workbook: Workbook) {
        var cells = 0L
        for (sheetIndex in 0 until workbook.numberOfSheets) {
            for (row in workbook.getSheetAt(sheetIndex)) {
                cells += row.physicalNumberOfCells
                if (cells > maxCells) throw DocumentException(DocumentError.ResourceLimitExceeded)
            }
        }
    }

    private fun sheetBlocks(sheet: Sheet, page: Int, formatter: DataFormatter): List<SourceBlock> {
        val rows = mutableListOf<RenderedRow>()
        for (row in sheet) {
            val text = renderRow(row, formatter) ?: continue
            // rowNum is 0-based, so POI row 0 is stored as row 1.
            rows += RenderedRow(number = row.rowNum + 1, text = text)
        }
        if (rows.isEmpty()) return emptyList()

        // Header is the first non-empty row (repeated in group metadata so
        // every group is self-describing).
        val headingPath = listOf(sheet.sheetName, rows.first().text)
        val blocks = mutableListOf<SourceBlock>()
        // The header block always has index 0 and covers a single row. Its text is normalized
        // here, while headingPath keeps the raw text.
        blocks += SourceBlock(
            text = TextNormalizer.normalize(rows.first().text),
            anchor = SourceAnchor.PdfAnchor(pageNumber = page, blockIndex = 0),
            headingPath = headingPath,
            rows = rows.first().number..rows.first().number,
        )
        // With rowsPerBlock 2 and rendered rows 1, 3, 4 and 7, row 1 is the header and the groups
        // cover rows 3..4 and 7..7. blockIndex comes from blocks.size, so indices stay contiguous
        // when a blank group is skipped.
        for (group in rows.drop(1).chunked(rowsPerBlock)) {
            val text = TextNormalizer.normalize(group.joinToString("\n") { it.text })
            if (text.isBlank()) continue
            blocks += SourceBlock(
                text = text,
                anchor = SourceAnchor.PdfAnchor(pageNumber = page, blockIndex = blocks.size),
                headingPath = headingPath,
                rows = group.first().number..group.last().number,
            )
        }
        return blocks
    }

    private fun renderRow(row: Row, formatter: DataFormatter): String? {
        // lastCellNum is -1 for a row without cells, so it is coerced to 0. Missing cells become
        // empty strings to keep column positions, and trailing empty cells are dropped. Cells "a",
        // missing, "b", "" render as "a |  | b".
        val cells = (0 until row.lastCellNum.toInt().coerceAtLeast(0)).map { index ->
            row.getCell(index)?.let { cellText(it, formatter) }.orEmpty().trim()
        }.dropLastWhile { it.isEmpty() }
        if (cells.all { it.isEmpty() }) return null
        return cells.joinToString(" | ")
    }

    private fun cellText(cell: Cell, formatter: DataFormatter): String = when (cell.cellType) {
        CellType.FORMULA -> when (cell.cachedFormulaResultType) {
            // A cached numeric result is formatted with the cell's own style. Without a style, it
            // falls back to format index 0 and "General".
            CellType.NUMERIC -> formatter.formatRawCellContents(
                cell.numericCellValue,
                cell.cellStyle?.dataFormat?.toInt() ?: 0,
                cell.cellStyle?.dataFormatString ?: "General",
            )
            CellType.STRING -> cell.stringCellValue
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            else -> "" // other cached results are dropped; the formula is never evaluated
        }
        // Error cells contribute empty text, so they count as blank columns.
        CellType.ERROR -> ""
        else -> formatter.formatCellValue(cell)
    }

    /**
     * Pairs the 1-based sheet row number with the rendered text so that blocks can report their
     * row ranges.
     */
    private class RenderedRow(val number: Int, val text: String)

    private companion object {
        val EXTENSIONS = setOf("xlsx", "xls")
    }
}
