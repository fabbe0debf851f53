package com.dordatro.desktop.core.embedding

import app.cash.sqldelight.TransactionWithoutReturn
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

// Drops a version's embeddings for a model and bumps the version's semantic generation.
internal class DeleteVersionEmbeddingsTransaction(private val owner: SqlDelightEmbeddingIndex, private val modelId: String, private val versionId: String) : (TransactionWithoutReturn) -> Unit { override fun invoke(transaction: TransactionWithoutReturn) { owner.embeddings.deleteEmbeddingsForVersion(modelId, versionId); owner.generations.bump(DocumentVersionId(versionId), owner.semanticCapability, false) } }
