/*
 * Wraps SQL over the embedding_model, chunk_embedding, document_chunk and document tables behind
 * typed calls on a SqlDriver. Each read returns a Query built from a private inner class. That
 * class binds its arguments, runs fixed SQL through driver.executeQuery and registers listeners on
 * every table the SQL reads. Each write runs driver.execute and then calls notifyQueries with the
 * table it changed, which reaches those listeners. Most reads come in pairs: a generic one that
 * passes cursor columns by position to a caller's lambda, and one that builds a row class from
 * that lambda.
 */
package com.dordatro.desktop.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * TransacterImpl holds the driver and supplies notifyQueries and transactions. The two adapters
 * convert created_at between Instant and the Long that the columns store.
 */
public class EmbeddingQueries(
  driver: SqlDriver,
  private val embedding_modelAdapter: Embedding_model.Adapter,
  private val chunk_embeddingAdapter: Chunk_embedding.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 7, in the order the SELECT in SelectEmbeddingModelQuery
   * lists them, so reordering that SQL breaks this mapping. Each !! throws if a column comes back
   * NULL. created_at is decoded from its stored Long by the adapter.
   */
  public fun <T : Any> selectEmbeddingModel(id: String, mapper: (
    id: String,
    upstream_model_id: String,
    model_revision: String,
    dimensions: Long,
    normalized: Boolean,
    vector_encoding: String,
    asset_sha256: String,
    created_at: Instant,
  ) -> T): Query<T> = SelectEmbeddingModelQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getBoolean(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      embedding_modelAdapter.created_atAdapter.decode(cursor.getLong(7)!!)
    )
  }

  /**
   * Delegates to the generic overload with the row constructor as mapper. The lambda's first
   * parameter is named id_ so it does not shadow the outer id.
   */
  public fun selectEmbeddingModel(id: String): Query<Embedding_model> =
      selectEmbeddingModel(id) { id_, upstream_model_id, model_revision, dimensions, normalized,
      vector_encoding, asset_sha256, created_at ->
    Embedding_model(
      id_,
      upstream_model_id,
      model_revision,
      dimensions,
      normalized,
      vector_encoding,
      asset_sha256,
      created_at
    )
  }

  /**
   * Counts one model's embeddings for chunks of one document version, using a join on
   * document_chunk. COUNT(*) always yields exactly one row, so no match gives 0 rather than an
   * empty result.
   */
  public fun countEmbeddingsForVersion(document_version_id: String, embedding_model_id: String):
      Query<Long> = CountEmbeddingsForVersionQuery(document_version_id, embedding_model_id) { cursor
      ->
    cursor.getLong(0)!!
  }

  /**
   * Column 0 is the chunk id and column 1 the vector blob as stored. Rows come back in the chunks'
   * chunk_index order.
   */
  public fun <T : Any> selectEmbeddingsForVersion(document_version_id: String,
      embedding_model_id: String, mapper: (chunk_id: String, vector: ByteArray) -> T): Query<T> =
      SelectEmbeddingsForVersionQuery(document_version_id, embedding_model_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun selectEmbeddingsForVersion(document_version_id: String, embedding_model_id: String):
      Query<SelectEmbeddingsForVersion> = selectEmbeddingsForVersion(document_version_id,
      embedding_model_id) { chunk_id, vector ->
    SelectEmbeddingsForVersion(
      chunk_id,
      vector
    )
  }

  /**
   * Selects chunks by brain_id through an IN subquery and ignores document status. The count can
   * therefore exceed semanticIndexStamp's vector_count, which counts only chunks of READY
   * documents.
   */
  public fun countEmbeddingsForBrain(embedding_model_id: String, brain_id: String): Query<Long> =
      CountEmbeddingsForBrainQuery(embedding_model_id, brain_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Keyset paging: pass the last internalId of the previous page as after, and start from a value
   * below every internal_id. Example: with limit 500 and internal ids 1 to 1200, after=0 returns
   * 1..500, after=500 returns 501..1000, and after=1000 returns 1001..1200. A page shorter than
   * limit is the last one.
   */
  public fun <T : Any> selectVectorPageForBrain(
    brainId: String,
    modelId: String,
    after: Long,
    limit: Long,
    mapper: (
      internalId: Long,
      chunkId: String,
      vector: ByteArray,
    ) -> T,
  ): Query<T> = SelectVectorPageForBrainQuery(brainId, modelId, after, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!
    )
  }

  /**
   * Same paging as the generic overload, with each row wrapped in SelectVectorPageForBrain.
   */
  public fun selectVectorPageForBrain(
    brainId: String,
    modelId: String,
    after: Long,
    limit: Long,
  ): Query<SelectVectorPageForBrain> = selectVectorPageForBrain(brainId, modelId, after, limit) {
      internalId, chunkId, vector ->
    SelectVectorPageForBrain(
      internalId,
      chunkId,
      vector
    )
  }

  /**
   * Returns one row: the number of this brain's vectors for the model in READY documents, and the
   * highest internal_id among them. With no matching rows, COUNT gives 0 and IFNULL turns the NULL
   * MAX into 0, so neither !! read can fail.
   */
  public fun <T : Any> semanticIndexStamp(
    brainId: String,
    modelId: String,
    mapper: (vector_count: Long, max_internal_id: Long) -> T,
  ): Query<T> = SemanticIndexStampQuery(brainId, modelId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Delegates to the generic overload, wrapping the two numbers in SemanticIndexStamp.
   */
  public fun semanticIndexStamp(brainId: String, modelId: String): Query<SemanticIndexStamp> =
      semanticIndexStamp(brainId, modelId) { vector_count, max_internal_id ->
    SemanticIndexStamp(
      vector_count,
      max_internal_id
    )
  }

  /**
   * Inserts a model row or, when the id already exists, overwrites every column except created_at.
   * The created_at of the first insert is kept even though a value is bound on every call.
   */
  public fun upsertEmbeddingModel(
    id: String,
    upstream_model_id: String,
    model_revision: String,
    dimensions: Long,
    normalized: Boolean,
    vector_encoding: String,
    asset_sha256: String,
    created_at: Instant,
  ): QueryResult<Long> {
    // The same number is passed to notifyQueries below. The 8 is the count of ? placeholders that
    // the binder lambda fills.
    val _result = driver.execute(-203255732, """
        |INSERT INTO embedding_model(
        |    id, upstream_model_id, model_revision, dimensions, normalized,
        |    vector_encoding, asset_sha256, created_at
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET
        |    upstream_model_id = excluded.upstream_model_id,
        |    model_revision = excluded.model_revision,
        |    dimensions = excluded.dimensions,
        |    normalized = excluded.normalized,
        |    vector_encoding = excluded.vector_encoding,
        |    asset_sha256 = excluded.asset_sha256
        """.trimMargin(), 8) {
          // Binding order must follow the INSERT column list, with _argIndex starting at 0.
          var _argIndex = 0
          bindString(_argIndex++, id)
          bindString(_argIndex++, upstream_model_id)
          bindString(_argIndex++, model_revision)
          bindLong(_argIndex++, dimensions)
          bindBoolean(_argIndex++, normalized)
          bindString(_argIndex++, vector_encoding)
          bindString(_argIndex++, asset_sha256)
          bindLong(_argIndex++, embedding_modelAdapter.created_atAdapter.encode(created_at))
        }
    // Notifies listeners on embedding_model, such as those a SelectEmbeddingModelQuery registers,
    // that their results may have changed.
    notifyQueries(-203255732) { emit ->
      emit("embedding_model")
    }
    return _result
  }

  /**
   * Keeps one row per chunk and model pair. A repeat call replaces the vector and, unlike
   * upsertEmbeddingModel, also created_at.
   */
  public fun upsertChunkEmbedding(
    chunk_id: String,
    embedding_model_id: String,
    vector: ByteArray,
    created_at: Instant,
  ): QueryResult<Long> {
    val _result = driver.execute(840531364, """
        |INSERT INTO chunk_embedding(chunk_id, embedding_model_id, vector, created_at)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(chunk_id, embedding_model_id) DO UPDATE SET
        |    vector = excluded.vector,
        |    created_at = excluded.created_at
        """.trimMargin(), 4) {
          var _argIndex = 0
          bindString(_argIndex++, chunk_id)
          bindString(_argIndex++, embedding_model_id)
          bindBytes(_argIndex++, vector)
          bindLong(_argIndex++, chunk_embeddingAdapter.created_atAdapter.encode(created_at))
        }
    // Only chunk_embedding is emitted. Queries that also join document_chunk or document hear of
    // this write through their chunk_embedding listener.
    notifyQueries(840531364) { emit ->
      emit("chunk_embedding")
    }
    return _result
  }

  /**
   * Removes one model's embeddings for the chunks of a document version. Chunks are found through
   * document_chunk, so this must run before those chunk rows are deleted, or the subquery no
   * longer matches them.
   */
  public fun deleteEmbeddingsForVersion(embedding_model_id: String, document_version_id: String):
      QueryResult<Long> {
    val _result = driver.execute(-1657492959, """
        |DELETE FROM chunk_embedding
        |WHERE embedding_model_id = ?
        |    AND chunk_id IN (SELECT id FROM document_chunk WHERE document_version_id = ?)
        """.trimMargin(), 2) {
          var _argIndex = 0
          bindString(_argIndex++, embedding_model_id)
          bindString(_argIndex++, document_version_id)
        }
    notifyQueries(-1657492959) { emit ->
      emit("chunk_embedding")
    }
    return _result
  }

  /**
   * Takes no model id, so it removes the embeddings of every model for the document's chunks. It
   * also depends on document_chunk rows still existing when it runs.
   */
  public fun deleteEmbeddingsForDocument(document_id: String): QueryResult<Long> {
    val _result = driver.execute(-1290867470, """
        |DELETE FROM chunk_embedding
        |WHERE chunk_id IN (SELECT id FROM document_chunk WHERE document_id = ?)
        """.trimMargin(), 1) {
          var _argIndex = 0
          bindString(_argIndex++, document_id)
        }
    notifyQueries(-1290867470) { emit ->
      emit("chunk_embedding")
    }
    return _result
  }

  /**
   * Removes one model's embeddings for every chunk in the brain, whatever its document's status.
   */
  public fun deleteEmbeddingsForBrain(embedding_model_id: String, brain_id: String):
      QueryResult<Long> {
    val _result = driver.execute(96376447, """
        |DELETE FROM chunk_embedding
        |WHERE embedding_model_id = ?
        |    AND chunk_id IN (SELECT id FROM document_chunk WHERE brain_id = ?)
        """.trimMargin(), 2) {
          var _argIndex = 0
          bindString(_argIndex++, embedding_model_id)
          bindString(_argIndex++, brain_id)
        }
    notifyQueries(96376447) { emit ->
      emit("chunk_embedding")
    }
    return _result
  }

  /**
   * Only embedding_model is read, so only that table is watched. Each call to execute binds id
   * again and runs the SELECT afresh.
   */
  private inner class SelectEmbeddingModelQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("embedding_model", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("embedding_model", listener = listener)
    }

    /**
     * This column order fixes positions 0 to 7 read by the mapper in selectEmbeddingModel.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1228701351,
        """SELECT embedding_model.id, embedding_model.upstream_model_id, embedding_model.model_revision, embedding_model.dimensions, embedding_model.normalized, embedding_model.vector_encoding, embedding_model.asset_sha256, embedding_model.created_at FROM embedding_model WHERE id = ?""",
        mapper, 1) {
      var _argIndex = 0
      bindString(_argIndex++, id)
    }

    override fun toString(): String = "Embedding.sq:selectEmbeddingModel"
  }

  /**
   * Watches both tables in the join, so a notice for either table marks the count stale even if no
   * embedding row changed.
   */
  private inner class CountEmbeddingsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    public val embedding_model_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chunk_embedding", "document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chunk_embedding", "document_chunk", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2012585039,
        """
        |SELECT COUNT(*) FROM chunk_embedding
        |JOIN document_chunk ON document_chunk.id = chunk_embedding.chunk_id
        |WHERE document_chunk.document_version_id = ? AND chunk_embedding.embedding_model_id = ?
        """.trimMargin(), mapper, 2) {
      var _argIndex = 0
      bindString(_argIndex++, document_version_id)
      bindString(_argIndex++, embedding_model_id)
    }

    override fun toString(): String = "Embedding.sq:countEmbeddingsForVersion"
  }

  /**
   * The ORDER BY on chunk_index makes the row order follow the chunk order within the version
   * rather than the order of embedding rows.
   */
  private inner class SelectEmbeddingsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    public val embedding_model_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chunk_embedding", "document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chunk_embedding", "document_chunk", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2029680910,
        """
        |SELECT chunk_embedding.chunk_id, chunk_embedding.vector FROM chunk_embedding
        |JOIN document_chunk ON document_chunk.id = chunk_embedding.chunk_id
        |WHERE document_chunk.document_version_id = ? AND chunk_embedding.embedding_model_id = ?
        |ORDER BY document_chunk.chunk_index
        """.trimMargin(), mapper, 2) {
      var _argIndex = 0
      bindString(_argIndex++, document_version_id)
      bindString(_argIndex++, embedding_model_id)
    }

    override fun toString(): String = "Embedding.sq:selectEmbeddingsForVersion"
  }

  /**
   * Watches document_chunk as well, because the IN subquery reads brain_id from it.
   */
  private inner class CountEmbeddingsForBrainQuery<out T : Any>(
    public val embedding_model_id: String,
    public val brain_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chunk_embedding", "document_chunk", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chunk_embedding", "document_chunk", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-690865107,
        """
        |SELECT COUNT(*) FROM chunk_embedding
        |WHERE embedding_model_id = ?
        |    AND chunk_id IN (SELECT id FROM document_chunk WHERE brain_id = ?)
        """.trimMargin(), mapper, 2) {
      var _argIndex = 0
      bindString(_argIndex++, embedding_model_id)
      bindString(_argIndex++, brain_id)
    }

    override fun toString(): String = "Embedding.sq:countEmbeddingsForBrain"
  }

  /**
   * Also watches document, because a document's status moving to or from READY changes which
   * vectors appear in a page.
   */
  private inner class SelectVectorPageForBrainQuery<out T : Any>(
    public val brainId: String,
    public val modelId: String,
    public val after: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", "chunk_embedding", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", "chunk_embedding", "document", listener = listener)
    }

    /**
     * ORDER BY internal_id combined with internal_id > after keeps pages from overlapping. A row
     * inserted later with an internal_id at or below an already passed after value is not returned
     * by later pages.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1994283014,
        """
        |SELECT c.internal_id, e.chunk_id, e.vector
        |FROM chunk_embedding e
        |JOIN document_chunk c ON c.id = e.chunk_id
        |JOIN document d ON d.id = c.document_id
        |WHERE c.brain_id = ?
        |    AND e.embedding_model_id = ?
        |    AND d.status = 'READY'
        |    AND c.internal_id > ?
        |ORDER BY c.internal_id
        |LIMIT ?
        """.trimMargin(), mapper, 4) {
      var _argIndex = 0
      bindString(_argIndex++, brainId)
      bindString(_argIndex++, modelId)
      bindLong(_argIndex++, after)
      bindLong(_argIndex++, limit)
    }

    override fun toString(): String = "Embedding.sq:selectVectorPageForBrain"
  }

  /**
   * Watches the same three tables as SelectVectorPageForBrainQuery, because it reads through the
   * same joins.
   */
  private inner class SemanticIndexStampQuery<out T : Any>(
    public val brainId: String,
    public val modelId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document_chunk", "chunk_embedding", "document", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document_chunk", "chunk_embedding", "document", listener = listener)
    }

    /**
     * Uses the same joins and READY filter as the page query. vector_count therefore equals the
     * total rows that paging from below every internal_id would return, and max_internal_id is the
     * after value at which paging ends.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-451305886,
        """
        |SELECT COUNT(*) AS vector_count, IFNULL(MAX(c.internal_id), 0) AS max_internal_id
        |FROM chunk_embedding e
        |JOIN document_chunk c ON c.id = e.chunk_id
        |JOIN document d ON d.id = c.document_id
        |WHERE c.brain_id = ?
        |    AND e.embedding_model_id = ?
        |    AND d.status = 'READY'
        """.trimMargin(), mapper, 2) {
      var _argIndex = 0
      bindString(_argIndex++, brainId)
      bindString(_argIndex++, modelId)
    }

    override fun toString(): String = "Embedding.sq:semanticIndexStamp"
  }
}
