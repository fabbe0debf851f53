/*
 * Lists four leaf kinds; no behaviour is attached to them.
 */
package com.dordatro.desktop.core.chat

enum class LeafKind {
    SEARCH_BRANCH,
    RAW_READ,
    STRUCTURE,
    METADATA,
}
