package com.dordatro.desktop.core.reporting

/** Whether a usage report carries a non-empty string `note` property. */
fun Report.carriesNote(): Boolean {
    if (kind != ReportKind.USAGE) return false
    // A missing note or a non-string note both count as none.
    val note = properties["note"] ?: return false
    return note.isString && note.content.isNotEmpty()
}
