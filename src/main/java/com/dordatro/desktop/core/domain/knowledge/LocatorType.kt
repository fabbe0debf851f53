/*
 * Kinds of position a locator can point at, pages to anchors.
 */
package com.dordatro.desktop.core.domain.knowledge

enum class LocatorType {
    PAGE_PHYSICAL, PAGE_LABEL, BATES, HEADING_PATH, LINE_RANGE,
    PARAGRAPH_RANGE, SHEET_RANGE, WEB_ANCHOR,
}
