package com.dordatro.desktop.core.ingestion.dates

import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateSource
import java.time.LocalDate

/**
 * A dated fact ABOUT a file (not in it), such as when it was created or
 * modified, with where the date came from and how precise it is. Produced by
 * format-specific readers such as [PdfDateReader].
 */
data class RawFileDate(
    val kind: DateKind,
    val source: DateSource,
    val date: LocalDate,
    val precision: DatePrecision,
)
