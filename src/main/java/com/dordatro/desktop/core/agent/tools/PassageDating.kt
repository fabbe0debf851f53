/*
 * Holds a passage's import date, with optional document date, kind and estimate flag.
 */
package com.dordatro.desktop.core.agent.tools

import java.time.LocalDate

data class PassageDating(
    val imported: LocalDate,
    val documentDate: String? = null,
    val kind: String? = null,
    val estimated: Boolean = false,
)
