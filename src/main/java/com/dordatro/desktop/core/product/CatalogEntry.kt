/*
 * Pairs a supported document type with a family key and read method, forwarding its extensions and
 * media type.
 */
package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.domain.document.SupportedDocumentType

data class CatalogEntry(
    val type: SupportedDocumentType,
    val familyKey: String,
    val readMethod: ReadMethod,
) {
    val extensions: Set<String> get() = type.extensions
    val mediaType: String get() = type.mediaType
}
