/*
 * Declares a fixed set of seven fact categories, with no data or behaviour.
 */
package com.dordatro.desktop.core.product

enum class FactCategory {
    BUILD, FORMATS, CAPABILITIES,
    AI_ROUTE,
    WORKSPACE, SUPPORT,
    LIMITATIONS
}
