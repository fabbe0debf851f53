/*
 * Checks the wording DateLabels gives a document date: a phrase per date source, a value rendered
 * to its precision, and the import day read in a chosen zone, all formatted for the UK locale.
 */
package com.dordatro.desktop.ui

import com.dordatro.desktop.core.domain.document.DateConfidence
import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateSource
import com.dordatro.desktop.core.domain.document.DateValue
import com.dordatro.desktop.core.domain.document.DocumentDate
import com.dordatro.desktop.core.domain.document.DocumentDating
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

class DateLabelsTest {
    /**
     * The UK locale gives day-first dates with short month names, as in 5 Mar 2024.
     */
    private val locale = Locale.UK

    /**
     * Kind and confidence are fixed, so only the source and value change between cases.
     */
    private fun date(source: DateSource, value: DateValue) =
        DocumentDate(DateKind.AUTHORED, value, source, DateConfidence.HIGH)

    @Test
    fun `each label names where its date came from`() {
        val day = DateValue.day(LocalDate.of(2024, 3, 5))
        assertEquals("dated 5 Mar 2024", DateLabels.document(date(DateSource.CONTENT_HEADER, day), locale))
        assertEquals("5 Mar 2024, from the filename", DateLabels.document(date(DateSource.FILENAME, day), locale))
        assertEquals("file modified 5 Mar 2024", DateLabels.document(date(DateSource.ORIGINAL_FILE_MTIME, day), locale))
        assertEquals("file date 5 Mar 2024", DateLabels.document(date(DateSource.PDF_INFO, day), locale))
        assertEquals("5 Mar 2024, set by you", DateLabels.document(date(DateSource.USER, day), locale))
        // A null date gives the same text that opens the undated source labels below.
        assertEquals("date unknown", DateLabels.document(null, locale))
    }

    @Test
    fun `a value is phrased to its precision`() {
        // 20 May falls between April and June, hence Q2.
        assertEquals("Q2 2024", DateLabels.value(DateValue.of(LocalDate.of(2024, 5, 20), DatePrecision.QUARTER), locale))
        assertEquals("2019", DateLabels.value(DateValue.year(2019), locale))
        assertEquals("July 2026", DateLabels.value(DateValue.month(2026, 7), locale))
    }

    @Test
    fun `the import day is read in the given zone`() {
        // 23:30 UTC on 31 Dec is already 1 Jan in Tokyo.
        val dating = DocumentDating(Instant.parse("2023-12-31T23:30:00Z"), null)
        // Tokyo is nine hours ahead of UTC, so 23:30 UTC becomes 08:30 the next morning. The null
        // second argument yields the date unknown part.
        assertEquals("date unknown · imported 1 Jan 2024", DateLabels.source(dating, ZoneId.of("Asia/Tokyo"), locale))
        assertEquals("date unknown · imported 31 Dec 2023", DateLabels.source(dating, ZoneId.of("UTC"), locale))
    }
}
