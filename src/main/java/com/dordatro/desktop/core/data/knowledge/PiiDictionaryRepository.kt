package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.PiiDictionaryEntryId
import com.dordatro.desktop.core.domain.knowledge.PiiDictionaryEntry

/** Personal PII dictionary per brain. */
interface PiiDictionaryRepository {
    suspend fun getEntries(brainId: BrainId): List<PiiDictionaryEntry>

    /**
     * Inserts a new entry or replaces the one with the same id.
     */
    suspend fun upsertEntry(entry: PiiDictionaryEntry)

    /** Deletes one entry and returns the removed entry, if any. */
    suspend fun deleteEntry(id: PiiDictionaryEntryId): PiiDictionaryEntry?
}
