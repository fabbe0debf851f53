package com.dordatro.desktop.core.embedding

import com.dordatro.desktop.database.workspace.Document_chunk
import kotlin.jvm.internal.Ref.LongRef

// Loads the next page of up to 32 chunks of a brain after the current cursor.
internal class BrainChunkPageLoader(private val after: LongRef, private val owner: SqlDelightEmbeddingIndex, private val brainId: String) { suspend operator fun invoke(): List<Document_chunk> = owner.chunks.selectChunkPageForBrain(brainId, after.element, 32L).executeAsList() }
