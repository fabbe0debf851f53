package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.PiiDictionaryEntryId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory

/**
 * Row in the protected-names list: the entry identifier together with
 * its term and category.
 */
data class ProtectedNameItem(
    val id: PiiDictionaryEntryId,
    val term: String,
    val category: PiiCategory,
)
