/*
 * Checks the answer table's column kind detection, sorting and filtering on single-column tables,
 * and the sentence that names the current sort.
 */
package com.dordatro.desktop.ui

import com.dordatro.desktop.ui.components.AnswerTableCell
import com.dordatro.desktop.ui.components.AnswerTableModel
import com.dordatro.desktop.ui.components.AnswerTableRow
import com.dordatro.desktop.ui.components.ColumnKind
import com.dordatro.desktop.ui.components.TableSort
import kotlin.test.Test
import kotlin.test.assertEquals

class AnswerTableModelTest {
    /**
     * Row i gets index i and one cell whose plain text is the value; the index is all that records
     * the input order.
     */
    private fun rows(vararg values: String) =
        values.mapIndexed { i, v -> AnswerTableRow(i, listOf(AnswerTableCell(emptyList(), v, emptyList()))) }

    private fun plain(rows: List<AnswerTableRow>) = rows.map { it.cells[0].plain }

    @Test
    fun `numbers sort by value and empty cells stay last both ways`() {
        val table = rows("1200", "—", "95", "-3", "")
        assertEquals(ColumnKind.NUMBER, AnswerTableModel.columnKind(table, 0))
        // Numeric order puts 95 before 1200, unlike string order. The dash and the empty cell stay
        // at the end in either direction.
        assertEquals(listOf("-3", "95", "1200", "—", ""), plain(AnswerTableModel.sorted(table, TableSort(0, false))))
        assertEquals(listOf("1200", "95", "-3", "—", ""), plain(AnswerTableModel.sorted(table, TableSort(0, true))))
        // No sort returns the original order.
        val shuffled = AnswerTableModel.sorted(table, TableSort(0, true))
        assertEquals(plain(table), plain(AnswerTableModel.sorted(shuffled, null)))
    }

    @Test
    fun `text sorts by letters before accents and the filter ignores accents`() {
        val table = rows("banana", "Äpfel", "cherry", "apple")
        assertEquals(ColumnKind.TEXT, AnswerTableModel.columnKind(table, 0))
        // Base letters are compared first, so Äpfel (a-p-f) comes before apple (a-p-p) despite the
        // umlaut and the capital.
        assertEquals(listOf("Äpfel", "apple", "banana", "cherry"), plain(AnswerTableModel.sorted(table, TableSort(0, false))))
        // The lowercase query apf matches Äpfel, and a blank query keeps every row.
        assertEquals(listOf("Äpfel"), plain(AnswerTableModel.filtered(table, "apf")))
        assertEquals(plain(table), plain(AnswerTableModel.filtered(table, "  ")))
    }

    @Test
    fun `sorted line names the column and the direction its kind reads in`() {
        assertEquals("Sorted by Revenue, largest first", Strings.tableSortedLine("Revenue", ColumnKind.NUMBER, true))
        assertEquals("Sorted by Quarter, earliest first", Strings.tableSortedLine("Quarter", ColumnKind.PERIOD, false))
        assertEquals("Sorted by Name, Z to A", Strings.tableSortedLine("Name", ColumnKind.TEXT, true))
    }
}
