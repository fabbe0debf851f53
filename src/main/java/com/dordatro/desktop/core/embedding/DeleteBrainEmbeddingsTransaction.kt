package com.dordatro.desktop.core.embedding

import app.cash.sqldelight.TransactionWithoutReturn
import com.dordatro.desktop.core.domain.ids.BrainId

// Drops a brain's embeddings for a model and bumps the brain's semantic generation.
internal class DeleteBrainEmbeddingsTransaction(private val owner: SqlDelightEmbeddingIndex, private val modelId: String, private val brainId: String) : (TransactionWithoutReturn) -> Unit { override fun invoke(transaction: TransactionWithoutReturn) { owner.embeddings.deleteEmbeddingsForBrain(modelId, brainId); owner.generations.bumpBrain(BrainId(brainId), owner.semanticCapability, false) } }
