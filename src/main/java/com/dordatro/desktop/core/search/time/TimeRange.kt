/*
 * Defines the time range shapes: some carry explicit LocalDate bounds, others a TimeUnit with an
 * optional count.
 */
package com.dordatro.desktop.core.search.time

import java.time.LocalDate

/**
 * Sealed, so a when over it can cover every variant without an else branch.
 */
sealed interface TimeRange {
    data class Absolute(val from: LocalDate, val to: LocalDate) : TimeRange
    data class LastN(val unit: TimeUnit, val n: Int) : TimeRange
    data class This(val unit: TimeUnit) : TimeRange
    data class Previous(val unit: TimeUnit) : TimeRange
    data class Since(val date: LocalDate) : TimeRange
    data class Before(val date: LocalDate) : TimeRange
}
