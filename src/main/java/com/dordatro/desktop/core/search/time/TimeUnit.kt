/*
 * Lists the calendar units, including fiscal quarter and fiscal year, that TimeRange variants use.
 */
package com.dordatro.desktop.core.search.time

enum class TimeUnit { DAY, WEEK, MONTH, QUARTER, YEAR, FISCAL_QUARTER, FISCAL_YEAR }
