/*
 * Stores, reads and deletes the vectors kept per document chunk and embedding model, plus the
 * model records themselves, in a SQLite database through a SQLDelight driver. Each read method
 * wraps its SQL in a private Query subclass that binds the arguments when executed and subscribes
 * listeners to the tables it reads. Each write runs one statement, then notifies the tables it
 * touches so that subscribed queries re-run. Chunk-embedding writes also notify
 * semantic_index_mark, which semanticIndexMark watches, while the brain-level vector and stamp
 * queries watch chunk_embedding, document_chunk and document directly. The two Instant timestamps
 * go through adapters that store them as longs.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import java.time.Instant

/**
 * The two adapters supply only the created_at converters, used to encode on insert and decode on
 * read; the driver is reached through the inherited TransacterImpl property.
 */
class EmbeddingQueries(
  driver: SqlDriver,
  private val embedding_modelAdapter: Embedding_model.Adapter,
  private val chunk_embeddingAdapter: Chunk_embedding.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in the SELECT order, and each is force-unwrapped, so a NULL in
   * any column of a matched row throws when the row is mapped.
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
   * Passing the constructor reference maps the eight columns straight onto Embedding_model in
   * declaration order.
   */
  public fun selectEmbeddingModel(id: String): Query<Embedding_model> = selectEmbeddingModel(id,
      ::Embedding_model)

  /**
   * Counts chunks of one document version that already have a vector for the given model; a
   * version with no chunks or no vectors yields a single row holding 0.
   */
  public fun countEmbeddingsForVersion(document_version_id: String, embedding_model_id: String):
      Query<Long> = CountEmbeddingsForVersionQuery(document_version_id, embedding_model_id) { cursor
      ->
    cursor.getLong(0)!!
  }

  /**
   * Rows come back in the version's chunk_index order, so the vectors line up with the chunk
   * sequence of that version.
   */
  public fun <T : Any> selectEmbeddingsForVersion(
    document_version_id: String,
    embedding_model_id: String,
    mapper: (chunk_id: String, vector: ByteArray) -> T,
  ): Query<T> = SelectEmbeddingsForVersionQuery(document_version_id, embedding_model_id) { cursor ->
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
   * Counts vectors for a model across every chunk in a brain, whatever the document status or
   * version, unlike semanticIndexStamp, which only counts latest versions of READY documents.
   */
  public fun countEmbeddingsForBrain(embedding_model_id: String, brain_id: String): Query<Long> =
      CountEmbeddingsForBrainQuery(embedding_model_id, brain_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Keyset paging over internal_id: pass the last internal_id seen as after to fetch the next
   * page. For example, with limit 500 and a first page ending at internal_id 812, the next call
   * uses after = 812 and gets rows with internal_id 813 and up. Only chunks of the latest version
   * of READY documents are included.
   */
  public fun <T : Any> selectVectorPageForBrain(
    brainId: String,
    modelId: String,
    after: Long,
    limit: Long,
    mapper: (
      internal_id: Long,
      chunk_id: String,
      document_id: String,
      vector: ByteArray,
    ) -> T,
  ): Query<T> = SelectVectorPageForBrainQuery(brainId, modelId, after, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBytes(3)!!
    )
  }

  public fun selectVectorPageForBrain(
    brainId: String,
    modelId: String,
    after: Long,
    limit: Long,
  ): Query<SelectVectorPageForBrain> = selectVectorPageForBrain(brainId, modelId, after, limit) {
      internal_id, chunk_id, document_id, vector ->
    SelectVectorPageForBrain(
      internal_id,
      chunk_id,
      document_id,
      vector
    )
  }

  /**
   * Returns exactly one row even when nothing matches, because COUNT and the IFNULL-wrapped MAX
   * are aggregates; an empty brain yields (0, 0). Adding or removing a matching vector changes the
   * count.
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

  public fun semanticIndexStamp(brainId: String, modelId: String): Query<SemanticIndexStamp> =
      semanticIndexStamp(brainId, modelId) { vector_count, max_internal_id ->
    SemanticIndexStamp(
      vector_count,
      max_internal_id
    )
  }

  /**
   * Reads the generation value for one brain; when the brain has no row in semantic_index_mark the
   * query returns no rows, so executeAsOne would fail where executeAsOneOrNull gives null.
   */
  public fun semanticIndexMark(brainId: String): Query<Long> = SemanticIndexMarkQuery(brainId) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Pages through READY documents whose latest version has more chunks than vectors for the model,
   * ordered by document id; pass the last document_id returned as afterDocumentId to continue. A
   * version with 5 chunks and 3 vectors is returned, and one with 5 and 5 is skipped.
   */
  public fun <T : Any> selectReadyVersionsMissingEmbeddings(
    afterDocumentId: String,
    modelId: String,
    limit: Long,
    mapper: (document_id: String, latest_version_id: String) -> T,
  ): Query<T> = SelectReadyVersionsMissingEmbeddingsQuery(afterDocumentId, modelId, limit) { cursor
      ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectReadyVersionsMissingEmbeddings(
    afterDocumentId: String,
    modelId: String,
    limit: Long,
  ): Query<SelectReadyVersionsMissingEmbeddings> =
      selectReadyVersionsMissingEmbeddings(afterDocumentId, modelId, limit) { document_id,
      latest_version_id ->
    SelectReadyVersionsMissingEmbeddings(
      document_id,
      latest_version_id
    )
  }

  /**
   * Counts vectors stored under any model id other than the one given, the set that
   * deleteOtherModelEmbeddingsBatch removes.
   */
  public fun countOtherModelEmbeddings(modelId: String): Query<Long> =
      CountOtherModelEmbeddingsQuery(modelId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Inserts a model row or, when the id already exists, overwrites every descriptive column while
   * leaving created_at unchanged, so the first insert time is kept.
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
    val result = driver.execute(1818506931, """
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
          bindString(0, id)
          bindString(1, upstream_model_id)
          bindString(2, model_revision)
          bindLong(3, dimensions)
          bindBoolean(4, normalized)
          bindString(5, vector_encoding)
          bindString(6, asset_sha256)
          // The Instant is turned into the stored long by the same adapter that
          // selectEmbeddingModel uses to decode it.
          bindLong(7, embedding_modelAdapter.created_atAdapter.encode(created_at))
        }
    // Only listeners on embedding_model are told; queries over chunk tables are not re-run by a
    // model upsert.
    notifyQueries(1818506931) { emit ->
      emit("embedding_model")
    }
    return result
  }

  /**
   * Keyed on the pair (chunk_id, embedding_model_id): a second write for the same pair replaces
   * both the vector and created_at instead of adding a row.
   */
  public fun upsertChunkEmbedding(
    chunk_id: String,
    embedding_model_id: String,
    vector: ByteArray,
    created_at: Instant,
  ): QueryResult<Long> {
    val result = driver.execute(-1432673269, """
        |INSERT INTO chunk_embedding(chunk_id, embedding_model_id, vector, created_at)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(chunk_id, embedding_model_id) DO UPDATE SET
        |    vector = excluded.vector,
        |    created_at = excluded.created_at
        """.trimMargin(), 4) {
          bindString(0, chunk_id)
          bindString(1, embedding_model_id)
          bindBytes(2, vector)
          bindLong(3, chunk_embeddingAdapter.created_atAdapter.encode(created_at))
        }
    // Notifying semantic_index_mark as well lets a query on semanticIndexMark re-run after every
    // vector write, alongside those on chunk_embedding.
    notifyQueries(-1432673269) { emit ->
      emit("chunk_embedding")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Removes one model's vectors for the chunks of a single document version, leaving other
   * versions and other models untouched.
   */
  public fun deleteEmbeddingsForVersion(embedding_model_id: String, document_version_id: String):
      QueryResult<Long> {
    val result = driver.execute(-2080135352, """
        |DELETE FROM chunk_embedding
        |WHERE embedding_model_id = ?
        |    AND chunk_id IN (SELECT id FROM document_chunk WHERE document_version_id = ?)
        """.trimMargin(), 2) {
          bindString(0, embedding_model_id)
          bindString(1, document_version_id)
        }
    notifyQueries(-2080135352) { emit ->
      emit("chunk_embedding")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Unlike the version and brain deletes, this one takes no model id and removes the vectors of
   * every model for all chunks of the document.
   */
  public fun deleteEmbeddingsForDocument(document_id: String): QueryResult<Long> {
    val result = driver.execute(-1507879765, """
        |DELETE FROM chunk_embedding
        |WHERE chunk_id IN (SELECT id FROM document_chunk WHERE document_id = ?)
        """.trimMargin(), 1) {
          bindString(0, document_id)
        }
    notifyQueries(-1507879765) { emit ->
      emit("chunk_embedding")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Removes one model's vectors for every chunk in the brain; other models' vectors in the same
   * brain remain.
   */
  public fun deleteEmbeddingsForBrain(embedding_model_id: String, brain_id: String):
      QueryResult<Long> {
    val result = driver.execute(2124984678, """
        |DELETE FROM chunk_embedding
        |WHERE embedding_model_id = ?
        |    AND chunk_id IN (SELECT id FROM document_chunk WHERE brain_id = ?)
        """.trimMargin(), 2) {
          bindString(0, embedding_model_id)
          bindString(1, brain_id)
        }
    notifyQueries(2124984678) { emit ->
      emit("chunk_embedding")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Deletes at most limit rows belonging to models other than modelId, picked through a rowid
   * subquery because SQLite only accepts LIMIT on DELETE when built with a special option. Calling
   * it repeatedly until it affects zero rows clears them in bounded steps, which
   * countOtherModelEmbeddings can confirm.
   */
  public fun deleteOtherModelEmbeddingsBatch(modelId: String, limit: Long): QueryResult<Long> {
    val result = driver.execute(478623016, """
        |DELETE FROM chunk_embedding
        |WHERE rowid IN (
        |    SELECT rowid FROM chunk_embedding WHERE embedding_model_id != ? LIMIT ?
        |)
        """.trimMargin(), 2) {
          bindString(0, modelId)
          bindLong(1, limit)
        }
    notifyQueries(478623016) { emit ->
      emit("chunk_embedding")
      emit("semantic_index_mark")
    }
    return result
  }

  /**
   * Drops every model record except modelId; it notifies chunk_embedding listeners as well as
   * embedding_model ones, though the statement itself only deletes from embedding_model.
   */
  public fun deleteOtherEmbeddingModels(modelId: String): QueryResult<Long> {
    val result = driver.execute(-1308899890, "DELETE FROM embedding_model WHERE id != ?", 1) {
          bindString(0, modelId)
        }
    notifyQueries(-1308899890) { emit ->
      emit("chunk_embedding")
      emit("embedding_model")
    }
    return result
  }

  /**
   * Looks up a model by primary key, so it yields at most one row; it only re-runs on
   * embedding_model changes.
   */
  private inner class SelectEmbeddingModelQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registration mirrors removeListener exactly; both must name the same tables so a listener is
     * not left attached.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("embedding_model", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("embedding_model", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(793061312, """SELECT embedding_model.id, embedding_model.upstream_model_id, embedding_model.model_revision, embedding_model.dimensions, embedding_model.normalized, embedding_model.vector_encoding, embedding_model.asset_sha256, embedding_model.created_at FROM embedding_model WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Embedding.sq:selectEmbeddingModel"
  }

  /**
   * Watches document_chunk as well as chunk_embedding because the count depends on which chunks
   * belong to the version.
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
        driver.executeQuery(474930760, """
    |SELECT COUNT(*) FROM chunk_embedding
    |JOIN document_chunk ON document_chunk.id = chunk_embedding.chunk_id
    |WHERE document_chunk.document_version_id = ? AND chunk_embedding.embedding_model_id = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, document_version_id)
      bindString(1, embedding_model_id)
    }

    override fun toString(): String = "Embedding.sq:countEmbeddingsForVersion"
  }

  /**
   * Re-runs on changes to either table, since adding chunks or vectors to the version changes the
   * result.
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
        driver.executeQuery(1842643993, """
    |SELECT chunk_embedding.chunk_id, chunk_embedding.vector FROM chunk_embedding
    |JOIN document_chunk ON document_chunk.id = chunk_embedding.chunk_id
    |WHERE document_chunk.document_version_id = ? AND chunk_embedding.embedding_model_id = ?
    |ORDER BY document_chunk.chunk_index
    """.trimMargin(), mapper, 2) {
      bindString(0, document_version_id)
      bindString(1, embedding_model_id)
    }

    override fun toString(): String = "Embedding.sq:selectEmbeddingsForVersion"
  }

  /**
   * The count uses an IN subquery on brain_id instead of a join, so each embedding row is counted
   * at most once.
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
        driver.executeQuery(1314236518, """
    |SELECT COUNT(*) FROM chunk_embedding
    |WHERE embedding_model_id = ?
    |    AND chunk_id IN (SELECT id FROM document_chunk WHERE brain_id = ?)
    """.trimMargin(), mapper, 2) {
      bindString(0, embedding_model_id)
      bindString(1, brain_id)
    }

    override fun toString(): String = "Embedding.sq:countEmbeddingsForBrain"
  }

  /**
   * Also watches document because the READY status and latest_version_id filters can change
   * without any chunk or vector being written.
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
     * The strict greater-than on internal_id together with ORDER BY internal_id makes each page
     * start right after the previous one with no overlap, provided internal_id is unique per
     * chunk.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-272076051, """
    |SELECT c.internal_id, e.chunk_id, c.document_id, e.vector
    |FROM chunk_embedding e
    |JOIN document_chunk c ON c.id = e.chunk_id
    |JOIN document d ON d.id = c.document_id
    |WHERE c.brain_id = ?
    |    AND e.embedding_model_id = ?
    |    AND d.status = 'READY'
    |    AND c.document_version_id = d.latest_version_id
    |    AND c.internal_id > ?
    |ORDER BY c.internal_id
    |LIMIT ?
    """.trimMargin(), mapper, 4) {
      bindString(0, brainId)
      bindString(1, modelId)
      bindLong(2, after)
      bindLong(3, limit)
    }

    override fun toString(): String = "Embedding.sq:selectVectorPageForBrain"
  }

  /**
   * Shares the same filters as SelectVectorPageForBrainQuery, so vector_count equals the total
   * number of rows that paging through it would return.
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
     * IFNULL turns the NULL that MAX gives over no rows into 0, so the mapper's force-unwrapped
     * getLong(1) does not throw on an empty brain.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-221269367, """
    |SELECT COUNT(*) AS vector_count, IFNULL(MAX(c.internal_id), 0) AS max_internal_id
    |FROM chunk_embedding e
    |JOIN document_chunk c ON c.id = e.chunk_id
    |JOIN document d ON d.id = c.document_id
    |WHERE c.brain_id = ?
    |    AND e.embedding_model_id = ?
    |    AND d.status = 'READY'
    |    AND c.document_version_id = d.latest_version_id
    """.trimMargin(), mapper, 2) {
      bindString(0, brainId)
      bindString(1, modelId)
    }

    override fun toString(): String = "Embedding.sq:semanticIndexStamp"
  }

  /**
   * Watches only semantic_index_mark, so it re-runs after any notifying write here even if the
   * generation value itself did not change.
   */
  private inner class SemanticIndexMarkQuery<out T : Any>(
    public val brainId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("semantic_index_mark", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("semantic_index_mark", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(131213127, """SELECT generation FROM semantic_index_mark WHERE brain_id = ?""",
        mapper, 1) {
      bindString(0, brainId)
    }

    override fun toString(): String = "Embedding.sq:semanticIndexMark"
  }

  /**
   * Watches document, document_chunk and chunk_embedding because readiness, chunk counts and
   * vector counts all feed the filter.
   */
  private inner class SelectReadyVersionsMissingEmbeddingsQuery<out T : Any>(
    public val afterDocumentId: String,
    public val modelId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("document", "document_chunk", "chunk_embedding", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("document", "document_chunk", "chunk_embedding", listener = listener)
    }

    /**
     * The two correlated subqueries compare chunk and vector counts for the same latest version,
     * so a version only drops out once every chunk has a vector for this model.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2129903118, """
    |SELECT d.id AS document_id, d.latest_version_id
    |FROM document d
    |WHERE d.status = 'READY'
    |    AND d.latest_version_id IS NOT NULL
    |    AND d.id > ?
    |    AND (SELECT COUNT(*) FROM document_chunk c WHERE c.document_version_id = d.latest_version_id) >
    |        (SELECT COUNT(*) FROM chunk_embedding e
    |         JOIN document_chunk c ON c.id = e.chunk_id
    |         WHERE c.document_version_id = d.latest_version_id AND e.embedding_model_id = ?)
    |ORDER BY d.id
    |LIMIT ?
    """.trimMargin(), mapper, 3) {
      bindString(0, afterDocumentId)
      bindString(1, modelId)
      bindLong(2, limit)
    }

    override fun toString(): String = "Embedding.sq:selectReadyVersionsMissingEmbeddings"
  }

  /**
   * Listens only to chunk_embedding, which every delete and the chunk upsert here notify.
   */
  private inner class CountOtherModelEmbeddingsQuery<out T : Any>(
    public val modelId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chunk_embedding", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chunk_embedding", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-75311054,
        """SELECT COUNT(*) FROM chunk_embedding WHERE embedding_model_id != ?""", mapper, 1) {
      bindString(0, modelId)
    }

    override fun toString(): String = "Embedding.sq:countOtherModelEmbeddings"
  }
}
