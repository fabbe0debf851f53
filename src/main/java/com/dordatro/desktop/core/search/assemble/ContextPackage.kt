package com.dordatro.desktop.core.search.assemble

/** The assembled package: context items in final order plus total packaged characters. */
data class ContextPackage(
    val items: List<ContextItem>,
    val characterCount: Int,
)
