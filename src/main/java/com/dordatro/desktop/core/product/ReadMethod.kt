package com.dordatro.desktop.core.product

/**
 * How the foreground text surface was read.
 */
enum class ReadMethod {
    NATIVE,

    OCR,

    WEB,
}
