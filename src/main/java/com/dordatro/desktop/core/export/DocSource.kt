package com.dordatro.desktop.core.export

/** A numbered citation source. */
data class DocSource(
    val number: Int,
    val documentName: String,
    val place: String,
    val excerpt: String?,
    val note: String? = null,
)
