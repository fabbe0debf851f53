/*
 * Why BrainName.validate rejected a raw name, judged after trimming whitespace.
 */
package com.dordatro.desktop.core.domain.brain

enum class InvalidNameReason {
    BLANK,
    TOO_LONG,
}
