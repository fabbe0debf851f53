/*
 * Keeps one row per document version and capability in the materialization_generation table,
 * holding a generation counter and a ready flag, and reads and writes those rows through the
 * shared SqlDriver. Each read returns a Query object whose private query class runs the SQL on
 * every execution and listens on the table name. Each write runs one statement and then calls
 * notifyQueries with that same table name, so live reads re-run after any bump, ready flip or
 * delete. Read methods come in pairs: one takes a mapper over the positional columns, and the
 * other builds the row classes from it.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies notifyQueries and transaction support, so callers can group several
 * bumps and ready flips into one transaction on this driver.
 */
public class MaterializationGenerationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by position, matching the SELECT order generation, ready, and the !!
   * assumes neither column is null. The upsert targets the (document_version_id, capability) pair
   * as its conflict key, so the pair yields at most one row.
   */
  public fun <T : Any> selectGeneration(
    document_version_id: String,
    capability: String,
    mapper: (generation: Long, ready: Boolean) -> T,
  ): Query<T> = SelectGenerationQuery(document_version_id, capability) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBoolean(1)!!
    )
  }

  public fun selectGeneration(document_version_id: String, capability: String): Query<SelectGeneration> =
      selectGeneration(document_version_id, capability) { generation, ready ->
    SelectGeneration(
      generation,
      ready
    )
  }

  public fun <T : Any> selectGenerationsForVersion(document_version_id: String, mapper: (
    document_version_id: String,
    capability: String,
    generation: Long,
    ready: Boolean,
  ) -> T): Query<T> = SelectGenerationsForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getBoolean(3)!!
    )
  }

  /**
   * The lambda parameter is named document_version_id_ so it does not shadow the function's own
   * argument of the same name.
   */
  public fun selectGenerationsForVersion(document_version_id: String): Query<Materialization_generation> =
      selectGenerationsForVersion(document_version_id) { document_version_id_, capability, generation, ready ->
    Materialization_generation(
      document_version_id_,
      capability,
      generation,
      ready
    )
  }

  /**
   * Each id in versionIds gets its own placeholder, so the SQL text changes with the size of the
   * collection.
   */
  public fun <T : Any> selectGenerationsForVersions(versionIds: Collection<String>, mapper: (
    document_version_id: String,
    capability: String,
    generation: Long,
    ready: Boolean,
  ) -> T): Query<T> = SelectGenerationsForVersionsQuery(versionIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getBoolean(3)!!
    )
  }

  public fun selectGenerationsForVersions(versionIds: Collection<String>): Query<Materialization_generation>
      = selectGenerationsForVersions(versionIds) { document_version_id, capability, generation, ready
    ->
    Materialization_generation(
      document_version_id,
      capability,
      generation,
      ready
    )
  }

  /**
   * Bump generation and assign a new ready state atomically (UPSERT).
   * New rows start at generation 1.
   */
  public fun bumpGeneration(
    documentVersionId: String,
    capability: String,
    ready: Boolean,
  ): QueryResult<Long> {
    // On the first call for a pair this inserts generation 1. Later calls add one and replace
    // ready with the newly bound value (excluded.ready). Example: bump(v, c, false) twice leaves
    // generation 2 with ready false, and markGenerationReady(v, c) then gives generation 2 with
    // ready true.
    val result = driver.execute(234812286, """
        |INSERT INTO materialization_generation(document_version_id, capability, generation, ready)
        |VALUES (?, ?, 1, ?)
        |ON CONFLICT(document_version_id, capability) DO UPDATE
        |SET generation = generation + 1, ready = excluded.ready
        """.trimMargin(), 3) {
          // Binding order must follow the placeholders: id, capability, then ready. The generation
          // value 1 is a literal in the SQL and is not bound.
          var parameterIndex = 0
          bindString(parameterIndex++, documentVersionId)
          bindString(parameterIndex++, capability)
          bindBoolean(parameterIndex++, ready)
        }
    // Emitting the table name alerts every listener registered under "materialization_generation",
    // which covers all three select queries below.
    notifyQueries(234812286) { emit ->
      emit("materialization_generation")
    }
    return result
  }

  /**
   * Flip ready=1 without touching generation.
   */
  public fun markGenerationReady(document_version_id: String, capability: String): QueryResult<Long>
      {
    // If no row exists for the pair, nothing is created and the returned count is zero. A bump
    // must come first for the flag to stick.
    val result = driver.execute(746257998, """
        |UPDATE materialization_generation SET ready = 1
        |WHERE document_version_id = ? AND capability = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, document_version_id)
          bindString(parameterIndex++, capability)
        }
    notifyQueries(746257998) { emit ->
      emit("materialization_generation")
    }
    return result
  }

  /**
   * Bump generation for every document version in the brain, in a single
   * statement. INSERTs a row at generation 1 for versions without one yet;
   * otherwise sets generation -> generation + 1. Either way sets ready.
   */
  public fun bumpGenerationForBrain(
    capability: String,
    ready: Boolean,
    brainId: String,
  ): QueryResult<Long> {
    // The SELECT feeds one insert row per version whose document has the given brain_id, with the
    // same upsert rule per row. Example: for a brain with three versions where one row for this
    // capability is already at generation 4, that row becomes 5, the other two are inserted at 1,
    // and all three get the bound ready value.
    val result = driver.execute(1020288331, """
        |INSERT INTO materialization_generation(document_version_id, capability, generation, ready)
        |SELECT v.id, ?, 1, ?
        |FROM document_version v
        |JOIN document d ON d.id = v.document_id
        |WHERE d.brain_id = ?
        |ON CONFLICT(document_version_id, capability) DO UPDATE
        |SET generation = generation + 1, ready = excluded.ready
        """.trimMargin(), 3) {
          // The order is capability, ready, then brainId, because the two SELECT placeholders come
          // before the WHERE placeholder.
          var parameterIndex = 0
          bindString(parameterIndex++, capability)
          bindBoolean(parameterIndex++, ready)
          bindString(parameterIndex++, brainId)
        }
    notifyQueries(1020288331) { emit ->
      emit("materialization_generation")
    }
    return result
  }

  /**
   * Flip ready=1 for every document version in the brain in one statement.
   */
  public fun markGenerationReadyForBrain(capability: String, brainId: String): QueryResult<Long> {
    // Only existing rows for this capability are flipped. Versions in the brain that have no row
    // stay without one.
    val result = driver.execute(1128044571, """
        |UPDATE materialization_generation SET ready = 1
        |WHERE capability = ?
        |    AND document_version_id IN (
        |        SELECT v.id FROM document_version v JOIN document d ON d.id = v.document_id WHERE d.brain_id = ?
        |    )
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, capability)
          bindString(parameterIndex++, brainId)
        }
    notifyQueries(1128044571) { emit ->
      emit("materialization_generation")
    }
    return result
  }

  /**
   * Drop generation rows for every SEMANTIC: capability except the current one.
   */
  public fun deleteOtherSemanticGenerations(currentCapability: String): QueryResult<Long> {
    // Only rows whose capability starts with SEMANTIC: and differs from currentCapability are
    // deleted. With current SEMANTIC:b, a SEMANTIC:a row goes, SEMANTIC:b stays, and capabilities
    // without the prefix are never touched. If currentCapability lacks the prefix, every SEMANTIC:
    // row is deleted.
    val result = driver.execute(-1175032608, """
        |DELETE FROM materialization_generation
        |WHERE capability LIKE 'SEMANTIC:%' AND capability != ?
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, currentCapability)
        }
    notifyQueries(-1175032608) { emit ->
      emit("materialization_generation")
    }
    return result
  }

  /**
   * As an inner class it uses the outer driver. Registering on the table name, not on the key,
   * means that a write to any row re-runs this query.
   */
  private inner class SelectGenerationQuery<out T : Any>(
    public val document_version_id: String,
    public val capability: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("materialization_generation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("materialization_generation", listener = listener)
    }

    /**
     * Parameters are bound again on each execution from the stored constructor values, so a re-run
     * after a notification sees fresh data for the same key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1332376516, """
    |SELECT generation, ready FROM materialization_generation
    |WHERE document_version_id = ? AND capability = ?
    """.trimMargin(), mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
      bindString(parameterIndex++, capability)
    }

    override fun toString(): String = "MaterializationGeneration.sq:selectGeneration"
  }

  private inner class SelectGenerationsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("materialization_generation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("materialization_generation", listener = listener)
    }

    /**
     * Sorting by capability gives a stable order for the rows of one version.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(781407838, """
    |SELECT document_version_id, capability, generation, ready FROM materialization_generation
    |WHERE document_version_id = ?
    |ORDER BY capability
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, document_version_id)
    }

    override fun toString(): String = "MaterializationGeneration.sq:selectGenerationsForVersion"
  }

  private inner class SelectGenerationsForVersionsQuery<out T : Any>(
    public val versionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("materialization_generation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("materialization_generation", listener = listener)
    }

    /**
     * createArguments produces one placeholder per id. Because the text varies with the count,
     * null is passed as the identifier rather than a fixed statement id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val versionIdsIndexes = createArguments(count = versionIds.size)
      return driver.executeQuery(null, """
          |SELECT document_version_id, capability, generation, ready FROM materialization_generation
          |WHERE document_version_id IN $versionIdsIndexes
          |ORDER BY document_version_id, capability
          """.trimMargin(), mapper, versionIds.size) {
            // Indexes start at 0 and follow the collection's iteration order, lining each id up
            // with its placeholder.
            versionIds.forEachIndexed { index, versionIds_ ->
                  bindString(index, versionIds_)
                  }
          }
    }

    override fun toString(): String = "MaterializationGeneration.sq:selectGenerationsForVersions"
  }
}
