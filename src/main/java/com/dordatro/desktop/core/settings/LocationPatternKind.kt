/*
 * Six serializable location kinds: pages, lines, their ranges, headings, labels.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
enum class LocationPatternKind { PAGE, PAGE_RANGE, LINE, LINE_RANGE, HEADING, LABEL }
