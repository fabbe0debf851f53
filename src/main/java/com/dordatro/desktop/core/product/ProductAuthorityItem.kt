package com.dordatro.desktop.core.product

/**
 * One product fact registered with a [ProductAuthority] under [id].
 */
public data class ProductAuthorityItem(
    val id: String,
    val kind: String,
    val key: String,
    val value: String,
)
