package com.dordatro.desktop.core.embedding

import com.dordatro.desktop.database.workspace.Document_chunk
import kotlin.jvm.internal.Ref.LongRef

// Loads the next page of up to 32 chunks of a version after the current cursor.
internal class VersionChunkPageLoader(private val after: LongRef, private val owner: SqlDelightEmbeddingIndex, private val versionId: String) { suspend operator fun invoke(): List<Document_chunk> = owner.chunks.selectChunkPageForVersion(versionId, after.element, 32L).executeAsList() }
