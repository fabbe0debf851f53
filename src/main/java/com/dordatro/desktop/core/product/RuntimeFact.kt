package com.dordatro.desktop.core.product

/**
 * One source-tagged runtime fact: each fact carries the [authorityId] of the source it was taken from.
 */
data class RuntimeFact(val key: String, val category: FactCategory, val value: String, val authorityId: String)
