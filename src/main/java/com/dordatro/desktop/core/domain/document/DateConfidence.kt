package com.dordatro.desktop.core.domain.document

/**
 * How sure extraction is about a date candidate.
 */
enum class DateConfidence { HIGH, MEDIUM, LOW }
