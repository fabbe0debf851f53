/*
 * Reads and writes rows of the addressable_unit table through a SQLDelight SqlDriver, returning
 * each read as a lazily run Query. Each read comes in two forms: one takes a mapper lambda that
 * gets the decoded columns, and a shorter overload passes that lambda a constructor for
 * Addressable_unit or a small result type. The real work is in private inner Query classes, which
 * hold the bound arguments, build the SQL, bind parameters, and register listeners on the
 * "addressable_unit" table. insertUnit and deleteUnitsForVersion write through the same driver and
 * then call notifyQueries, so any listening Query re-runs against the new contents.
 */
package com.dordatro.desktop.database.workspace

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl to get transaction support and notifyQueries. Every query object below is
 * an inner class that uses the driver held here, so the readers and writers in this class share
 * one connection source and one listener registry.
 */
public class AddressableUnitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Core reader for every unit of one document version, ordered by sequence. The cursor lambda
   * reads columns by position in the exact order of the SELECT list in SelectUnitsForVersionQuery,
   * so the indices here and that column list must change together. Columns 6, 8, 9, 10 and 11
   * (unit_subclass, parent_unit_id, page_number, level, block_index) are nullable and passed
   * through as is. Every other column is force-unwrapped with !!, so a NULL stored in one of them
   * throws NullPointerException when that row is mapped.
   */
  public fun <T : Any> selectUnitsForVersion(document_version_id: String, mapper: (
    internal_id: Long,
    id: String,
    brain_id: String,
    document_id: String,
    document_version_id: String,
    unit_type: String,
    unit_subclass: String?,
    sequence: Long,
    parent_unit_id: String?,
    page_number: Long?,
    level: Long?,
    block_index: Long?,
    text: String,
    extraction_method: String,
    has_images: Boolean,
    char_count: Long,
    content_hash: String,
  ) -> T): Query<T> = SelectUnitsForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * Builds an Addressable_unit for each row. The lambda parameter is named document_version_id_ so
   * the column value is kept apart from the method argument of the same name. Both hold the same
   * string for every row, because the query filters on equality.
   */
  public fun selectUnitsForVersion(document_version_id: String): Query<Addressable_unit> =
      selectUnitsForVersion(document_version_id) { internal_id, id, brain_id, document_id,
      document_version_id_, unit_type, unit_subclass, sequence, parent_unit_id, page_number, level,
      block_index, text, extraction_method, has_images, char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id, 
      brain_id, 
      document_id, 
      document_version_id_, 
      unit_type, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * For each requested version, returns the text of the SECTION unit with the smallest sequence in
   * that version. A version with no SECTION unit produces no row, so the result can hold fewer
   * rows than versionIds. Two SECTION units that share the minimum sequence both match, giving
   * that version two rows.
   */
  public fun <T : Any> selectFirstSectionTextForVersions(versionIds: Collection<String>,
      mapper: (document_version_id: String, text: String) -> T): Query<T> =
      SelectFirstSectionTextForVersionsQuery(versionIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps each (document_version_id, text) pair in SelectFirstSectionTextForVersions. Nothing here
   * fixes the row order, because the SQL has no ORDER BY.
   */
  public fun selectFirstSectionTextForVersions(versionIds: Collection<String>): Query<SelectFirstSectionTextForVersions> =
      selectFirstSectionTextForVersions(versionIds) { document_version_id, text ->
    SelectFirstSectionTextForVersions(
      document_version_id, 
      text
      )
  }

  /**
   * Looks up units by their string id, not by internal_id. This method does not check how many
   * rows come back. A caller that expects one row relies on id being distinct in the table.
   */
  public fun <T : Any> selectUnitById(id: String, mapper: (
    internal_id: Long,
    id: String,
    brain_id: String,
    document_id: String,
    document_version_id: String,
    unit_type: String,
    unit_subclass: String?,
    sequence: Long,
    parent_unit_id: String?,
    page_number: Long?,
    level: Long?,
    block_index: Long?,
    text: String,
    extraction_method: String,
    has_images: Boolean,
    char_count: Long,
    content_hash: String,
  ) -> T): Query<T> = SelectUnitByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * The lambda's id_ is the column value, renamed so it does not shadow the id argument used to
   * build the query.
   */
  public fun selectUnitById(id: String): Query<Addressable_unit> = selectUnitById(id) {
      internal_id, id_, brain_id, document_id, document_version_id, unit_type, unit_subclass,
      sequence, parent_unit_id, page_number, level, block_index, text, extraction_method, has_images,
      char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id_, 
      brain_id, 
      document_id, 
      document_version_id, 
      unit_type, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Fetches units whose id is in the given collection. The result is sorted by document_version_id
   * and then sequence, not in the order of ids. An id with no row is simply absent, and a
   * duplicated id still matches its row only once, since SQL IN tests membership.
   */
  public fun <T : Any> selectUnitsByIds(ids: Collection<String>, mapper: (
    internal_id: Long,
    id: String,
    brain_id: String,
    document_id: String,
    document_version_id: String,
    unit_type: String,
    unit_subclass: String?,
    sequence: Long,
    parent_unit_id: String?,
    page_number: Long?,
    level: Long?,
    block_index: Long?,
    text: String,
    extraction_method: String,
    has_images: Boolean,
    char_count: Long,
    content_hash: String,
  ) -> T): Query<T> = SelectUnitsByIdsQuery(ids) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * Same as the mapper form, with each row turned into an Addressable_unit.
   */
  public fun selectUnitsByIds(ids: Collection<String>): Query<Addressable_unit> =
      selectUnitsByIds(ids) { internal_id, id, brain_id, document_id, document_version_id, unit_type,
      unit_subclass, sequence, parent_unit_id, page_number, level, block_index, text,
      extraction_method, has_images, char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id, 
      brain_id, 
      document_id, 
      document_version_id, 
      unit_type, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Returns units of one type on one page of a version, in sequence order. A null page_number
   * matches units whose page_number is NULL, because the SQL switches to "IS ?" in that case. For
   * example, page_number = 3 yields "page_number = ?" bound to 3, while null yields "page_number
   * IS ?" bound to NULL.
   */
  public fun <T : Any> selectUnitByTypeAndPage(
    document_version_id: String,
    unit_type: String,
    page_number: Long?,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      unit_type: String,
      unit_subclass: String?,
      sequence: Long,
      parent_unit_id: String?,
      page_number: Long?,
      level: Long?,
      block_index: Long?,
      text: String,
      extraction_method: String,
      has_images: Boolean,
      char_count: Long,
      content_hash: String,
    ) -> T,
  ): Query<T> = SelectUnitByTypeAndPageQuery(document_version_id, unit_type, page_number) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * The trailing-underscore names (document_version_id_, unit_type_, page_number_) carry the row's
   * column values. The plain names stay bound to the method's arguments.
   */
  public fun selectUnitByTypeAndPage(
    document_version_id: String,
    unit_type: String,
    page_number: Long?,
  ): Query<Addressable_unit> = selectUnitByTypeAndPage(document_version_id, unit_type, page_number)
      { internal_id, id, brain_id, document_id, document_version_id_, unit_type_, unit_subclass,
      sequence, parent_unit_id, page_number_, level, block_index, text, extraction_method, has_images,
      char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id, 
      brain_id, 
      document_id, 
      document_version_id_, 
      unit_type_, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number_, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Returns units of one type whose page_number lies in the inclusive range from page_number to
   * page_number_. For example, bounds 2 and 4 match pages 2, 3 and 4. Bounds passed in reverse
   * order (4, 2) match nothing. A null bound makes BETWEEN yield NULL, so no row matches.
   */
  public fun <T : Any> selectUnitsByTypeInPageRange(
    document_version_id: String,
    unit_type: String,
    page_number: Long?,
    page_number_: Long?,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      unit_type: String,
      unit_subclass: String?,
      sequence: Long,
      parent_unit_id: String?,
      page_number: Long?,
      level: Long?,
      block_index: Long?,
      text: String,
      extraction_method: String,
      has_images: Boolean,
      char_count: Long,
      content_hash: String,
    ) -> T,
  ): Query<T> = SelectUnitsByTypeInPageRangeQuery(document_version_id, unit_type, page_number,
      page_number_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * page_number__ (two underscores) is the row's page column. page_number and page_number_ remain
   * the range bounds from the caller.
   */
  public fun selectUnitsByTypeInPageRange(
    document_version_id: String,
    unit_type: String,
    page_number: Long?,
    page_number_: Long?,
  ): Query<Addressable_unit> = selectUnitsByTypeInPageRange(document_version_id, unit_type,
      page_number, page_number_) { internal_id, id, brain_id, document_id, document_version_id_,
      unit_type_, unit_subclass, sequence, parent_unit_id, page_number__, level, block_index, text,
      extraction_method, has_images, char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id, 
      brain_id, 
      document_id, 
      document_version_id_, 
      unit_type_, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number__, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Returns PARAGRAPH units whose parent is the given section or any SECTION nested under it at
   * any depth, ordered by sequence. The walk follows parent_unit_id links only through SECTION
   * units, so a paragraph whose parent is some other unit type is not reached.
   */
  public fun <T : Any> selectParagraphsUnderSection(sectionId: String, mapper: (
    internal_id: Long,
    id: String,
    brain_id: String,
    document_id: String,
    document_version_id: String,
    unit_type: String,
    unit_subclass: String?,
    sequence: Long,
    parent_unit_id: String?,
    page_number: Long?,
    level: Long?,
    block_index: Long?,
    text: String,
    extraction_method: String,
    has_images: Boolean,
    char_count: Long,
    content_hash: String,
  ) -> T): Query<T> = SelectParagraphsUnderSectionQuery(sectionId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * Maps the paragraphs found by the recursive section walk into Addressable_unit values.
   */
  public fun selectParagraphsUnderSection(sectionId: String): Query<Addressable_unit> =
      selectParagraphsUnderSection(sectionId) { internal_id, id, brain_id, document_id,
      document_version_id, unit_type, unit_subclass, sequence, parent_unit_id, page_number, level,
      block_index, text, extraction_method, has_images, char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id, 
      brain_id, 
      document_id, 
      document_version_id, 
      unit_type, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Pages forward through a version's paragraphs. It returns at most value rows whose sequence is
   * strictly greater than sequence. For example, with paragraphs at sequences 3, 7, 9 and 12,
   * sequence = 7 and value = 2 give 9 and 12. Passing the last returned sequence as the next
   * sequence continues from that point without repeating rows.
   */
  public fun <T : Any> selectParagraphsAfterSequence(
    document_version_id: String,
    sequence: Long,
    value: Long,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      unit_type: String,
      unit_subclass: String?,
      sequence: Long,
      parent_unit_id: String?,
      page_number: Long?,
      level: Long?,
      block_index: Long?,
      text: String,
      extraction_method: String,
      has_images: Boolean,
      char_count: Long,
      content_hash: String,
    ) -> T,
  ): Query<T> = SelectParagraphsAfterSequenceQuery(document_version_id, sequence, value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * value_ is the row limit, renamed so it does not clash with anything in the lambda. sequence_
   * is each row's own sequence.
   */
  public fun selectParagraphsAfterSequence(
    document_version_id: String,
    sequence: Long,
    value_: Long,
  ): Query<Addressable_unit> = selectParagraphsAfterSequence(document_version_id, sequence, value_)
      { internal_id, id, brain_id, document_id, document_version_id_, unit_type, unit_subclass,
      sequence_, parent_unit_id, page_number, level, block_index, text, extraction_method, has_images,
      char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id, 
      brain_id, 
      document_id, 
      document_version_id_, 
      unit_type, 
      unit_subclass, 
      sequence_, 
      parent_unit_id, 
      page_number, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Like selectParagraphsAfterSequence but restricted to paragraphs on pages page_number through
   * page_number_ inclusive. The bound order in the SQL is version, low page, high page, sequence,
   * limit, matching this argument order. A null page bound matches no rows.
   */
  public fun <T : Any> selectParagraphsAfterSequenceOnPages(
    document_version_id: String,
    page_number: Long?,
    page_number_: Long?,
    sequence: Long,
    value: Long,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      unit_type: String,
      unit_subclass: String?,
      sequence: Long,
      parent_unit_id: String?,
      page_number: Long?,
      level: Long?,
      block_index: Long?,
      text: String,
      extraction_method: String,
      has_images: Boolean,
      char_count: Long,
      content_hash: String,
    ) -> T,
  ): Query<T> = SelectParagraphsAfterSequenceOnPagesQuery(document_version_id, page_number,
      page_number_, sequence, value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * Forwards all five arguments unchanged and builds Addressable_unit rows. page_number__ and
   * sequence_ are the per-row column values.
   */
  public fun selectParagraphsAfterSequenceOnPages(
    document_version_id: String,
    page_number: Long?,
    page_number_: Long?,
    sequence: Long,
    value_: Long,
  ): Query<Addressable_unit> = selectParagraphsAfterSequenceOnPages(document_version_id,
      page_number, page_number_, sequence, value_) { internal_id, id, brain_id, document_id,
      document_version_id_, unit_type, unit_subclass, sequence_, parent_unit_id, page_number__, level,
      block_index, text, extraction_method, has_images, char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id, 
      brain_id, 
      document_id, 
      document_version_id_, 
      unit_type, 
      unit_subclass, 
      sequence_, 
      parent_unit_id, 
      page_number__, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Combines the recursive section walk with forward paging. It returns at most limit paragraphs
   * under the section tree whose sequence is greater than afterSequence. This query does not
   * filter by document version, so the section id alone scopes the rows.
   */
  public fun <T : Any> selectParagraphsAfterSequenceUnderSection(
    sectionId: String,
    afterSequence: Long,
    limit: Long,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      unit_type: String,
      unit_subclass: String?,
      sequence: Long,
      parent_unit_id: String?,
      page_number: Long?,
      level: Long?,
      block_index: Long?,
      text: String,
      extraction_method: String,
      has_images: Boolean,
      char_count: Long,
      content_hash: String,
    ) -> T,
  ): Query<T> = SelectParagraphsAfterSequenceUnderSectionQuery(sectionId, afterSequence, limit) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * Convenience form that maps each paged paragraph to Addressable_unit.
   */
  public fun selectParagraphsAfterSequenceUnderSection(
    sectionId: String,
    afterSequence: Long,
    limit: Long,
  ): Query<Addressable_unit> = selectParagraphsAfterSequenceUnderSection(sectionId, afterSequence,
      limit) { internal_id, id, brain_id, document_id, document_version_id, unit_type, unit_subclass,
      sequence, parent_unit_id, page_number, level, block_index, text, extraction_method, has_images,
      char_count, content_hash ->
    Addressable_unit(
      internal_id, 
      id, 
      brain_id, 
      document_id, 
      document_version_id, 
      unit_type, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Counts PARAGRAPH units in a version. COUNT(*) always returns exactly one row, 0 when nothing
   * matches, so the !! on column 0 cannot fail.
   */
  public fun countParagraphsForVersion(document_version_id: String): Query<Long> =
      CountParagraphsForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts paragraphs in a version that were marked as EMPTY or FAILED by extraction_method, or
   * whose text is blank after TRIM. The result is always one row, so the !! is safe to rely on.
   */
  public fun countUnreadableParagraphsForVersion(document_version_id: String): Query<Long> =
      CountUnreadableParagraphsForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts paragraphs on pages page_number through page_number_ inclusive. Reversed or null bounds
   * give 0 rather than an error, because COUNT still returns its single row.
   */
  public fun countParagraphsOnPages(
    document_version_id: String,
    page_number: Long?,
    page_number_: Long?,
  ): Query<Long> = CountParagraphsOnPagesQuery(document_version_id, page_number, page_number_) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts the same paragraphs selectParagraphsUnderSection returns, using the identical recursive
   * walk. Callers can compare the two to tell when paging under a section is complete.
   */
  public fun countParagraphsUnderSection(sectionId: String): Query<Long> =
      CountParagraphsUnderSectionQuery(sectionId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the highest page_number among PAGE units of a version. The column is read without !!
   * because MAX over zero rows yields one row holding NULL. A version with no PAGE units therefore
   * maps to page_number = null rather than to an empty result.
   */
  public fun <T : Any> selectMaxPageForVersion(document_version_id: String,
      mapper: (page_number: Long?) -> T): Query<T> = SelectMaxPageForVersionQuery(document_version_id)
      { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the possibly null maximum page in SelectMaxPageForVersion.
   */
  public fun selectMaxPageForVersion(document_version_id: String): Query<SelectMaxPageForVersion> =
      selectMaxPageForVersion(document_version_id) { page_number ->
    SelectMaxPageForVersion(
      page_number
      )
  }

  /**
   * Counts every unit of a version, whatever its type.
   */
  public fun countUnitsForVersion(document_version_id: String): Query<Long> =
      CountUnitsForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts PARAGRAPH and SECTION units of a version. This is the same filter
   * selectIndexableUnitPageForVersion uses, so the count equals the total number of rows that
   * paging through that query will return.
   */
  public fun countIndexableUnitsForVersion(document_version_id: String): Query<Long> =
      CountIndexableUnitsForVersionQuery(document_version_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Keyset paging over a version's PARAGRAPH and SECTION units, ordered by internal_id. It returns
   * at most value rows whose internal_id is greater than internal_id. For example, with internal
   * ids 5, 8 and 9, value = 2 and internal_id = 0, the first page is 5 and 8. Passing 8 then
   * returns 9, and passing 9 returns an empty page, which marks the end.
   */
  public fun <T : Any> selectIndexableUnitPageForVersion(
    document_version_id: String,
    internal_id: Long,
    value: Long,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      unit_type: String,
      unit_subclass: String?,
      sequence: Long,
      parent_unit_id: String?,
      page_number: Long?,
      level: Long?,
      block_index: Long?,
      text: String,
      extraction_method: String,
      has_images: Boolean,
      char_count: Long,
      content_hash: String,
    ) -> T,
  ): Query<T> = SelectIndexableUnitPageForVersionQuery(document_version_id, internal_id, value) {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * internal_id_ is each row's key. internal_id is the caller's cursor from the previous page. The
   * caller should pass the internal_id of the last Addressable_unit received.
   */
  public fun selectIndexableUnitPageForVersion(
    document_version_id: String,
    internal_id: Long,
    value_: Long,
  ): Query<Addressable_unit> = selectIndexableUnitPageForVersion(document_version_id, internal_id,
      value_) { internal_id_, id, brain_id, document_id, document_version_id_, unit_type,
      unit_subclass, sequence, parent_unit_id, page_number, level, block_index, text,
      extraction_method, has_images, char_count, content_hash ->
    Addressable_unit(
      internal_id_, 
      id, 
      brain_id, 
      document_id, 
      document_version_id_, 
      unit_type, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Same keyset paging as the version form but scoped by brain_id, so it spans every document
   * version stored under that brain. Ordering by internal_id keeps pages stable across versions
   * even though sequence numbers are only meaningful within one version.
   */
  public fun <T : Any> selectIndexableUnitPageForBrain(
    brain_id: String,
    internal_id: Long,
    value: Long,
    mapper: (
      internal_id: Long,
      id: String,
      brain_id: String,
      document_id: String,
      document_version_id: String,
      unit_type: String,
      unit_subclass: String?,
      sequence: Long,
      parent_unit_id: String?,
      page_number: Long?,
      level: Long?,
      block_index: Long?,
      text: String,
      extraction_method: String,
      has_images: Boolean,
      char_count: Long,
      content_hash: String,
    ) -> T,
  ): Query<T> = SelectIndexableUnitPageForBrainQuery(brain_id, internal_id, value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getBoolean(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!
    )
  }

  /**
   * Maps each brain-scoped page row to Addressable_unit. brain_id_ is the column value and
   * brain_id the filter argument.
   */
  public fun selectIndexableUnitPageForBrain(
    brain_id: String,
    internal_id: Long,
    value_: Long,
  ): Query<Addressable_unit> = selectIndexableUnitPageForBrain(brain_id, internal_id, value_)
      { internal_id_, id, brain_id_, document_id, document_version_id, unit_type, unit_subclass,
      sequence, parent_unit_id, page_number, level, block_index, text, extraction_method, has_images,
      char_count, content_hash ->
    Addressable_unit(
      internal_id_, 
      id, 
      brain_id_, 
      document_id, 
      document_version_id, 
      unit_type, 
      unit_subclass, 
      sequence, 
      parent_unit_id, 
      page_number, 
      level, 
      block_index, 
      text, 
      extraction_method, 
      has_images, 
      char_count, 
      content_hash
      )
  }

  /**
   * Reads only id, unit_type and content_hash for a version, in sequence order. This lighter
   * projection lets callers compare units by hash without loading their text. All three columns
   * are force-unwrapped.
   */
  public fun <T : Any> selectUnitHashesForVersion(document_version_id: String,
      mapper: (
    id: String,
    unit_type: String,
    content_hash: String,
  ) -> T): Query<T> = SelectUnitHashesForVersionQuery(document_version_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Packs each (id, unit_type, content_hash) triple into SelectUnitHashesForVersion.
   */
  public fun selectUnitHashesForVersion(document_version_id: String):
      Query<SelectUnitHashesForVersion> = selectUnitHashesForVersion(document_version_id) { id,
      unit_type, content_hash ->
    SelectUnitHashesForVersion(
      id, 
      unit_type, 
      content_hash
      )
  }

  /**
   * Inserts one unit. internal_id is absent from both the parameter list and the column list, so
   * its value comes from the table's own definition rather than from the caller. The returned
   * QueryResult carries the row count the driver reports for the statement.
   */
  public fun insertUnit(
    id: String,
    brain_id: String,
    document_id: String,
    document_version_id: String,
    unit_type: String,
    unit_subclass: String?,
    sequence: Long,
    parent_unit_id: String?,
    page_number: Long?,
    level: Long?,
    block_index: Long?,
    text: String,
    extraction_method: String,
    has_images: Boolean,
    char_count: Long,
    content_hash: String,
  ): QueryResult<Long> {
    // The sixteen placeholders map, in order, to the sixteen bind calls below, using zero-based
    // indices. Adding a column means updating the column list, the VALUES list, the parameter
    // count and the bind indices together.
    val result = driver.execute(1_720_718_730, """
        |INSERT INTO addressable_unit(
        |    id, brain_id, document_id, document_version_id, unit_type, unit_subclass, sequence, parent_unit_id,
        |    page_number, level, block_index, text, extraction_method, has_images, char_count, content_hash
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          bindString(0, id)
          bindString(1, brain_id)
          bindString(2, document_id)
          bindString(3, document_version_id)
          bindString(4, unit_type)
          // unit_subclass may be null; binding null stores SQL NULL, which the readers above
          // accept without !! at cursor index 6.
          bindString(5, unit_subclass)
          bindLong(6, sequence)
          // parent_unit_id may be null, for a unit with no parent. The recursive section queries
          // follow this column to find children.
          bindString(7, parent_unit_id)
          // page_number, level and block_index are nullable Longs and are bound as NULL when
          // absent.
          bindLong(8, page_number)
          bindLong(9, level)
          bindLong(10, block_index)
          bindString(11, text)
          bindString(12, extraction_method)
          // has_images is read back with getBoolean at cursor index 14 by every full-row reader,
          // so the stored form must round-trip through the driver's boolean handling.
          bindBoolean(13, has_images)
          bindLong(14, char_count)
          bindString(15, content_hash)
        }
    // Notifies listeners on addressable_unit after the write, which makes every Query from this
    // class re-run. Called inside a transaction, TransacterImpl holds the notification until the
    // transaction finishes.
    notifyQueries(1_720_718_730) { emit ->
      emit("addressable_unit")
    }
    // The row count is returned unchanged from driver.execute. Notification has already been
    // queued by this point.
    return result
  }

  /**
   * Deletes every unit belonging to one document version. Deleting a version with no units is not
   * an error; the result simply reports zero rows.
   */
  public fun deleteUnitsForVersion(document_version_id: String): QueryResult<Long> {
    val result = driver.execute(-1_322_862_682, """DELETE FROM addressable_unit WHERE document_version_id = ?""", 1) {
          bindString(0, document_version_id)
        }
    // Besides addressable_unit, this also notifies listeners on chunk_unit, pii_span,
    // source_locator and summary. Queries watching those tables therefore refresh after this
    // delete too, even though the statement names only addressable_unit.
    notifyQueries(-1_322_862_682) { emit ->
      emit("addressable_unit")
      emit("chunk_unit")
      emit("pii_span")
      emit("source_locator")
      emit("summary")
    }
    return result
  }

  /**
   * Each inner query class follows this pattern. It keeps its arguments as fields so that a re-run
   * triggered by a table notification binds the same values again. It hooks listeners to the
   * "addressable_unit" table only. execute builds and runs the SQL each time the Query is
   * executed, not when it is created.
   */
  private inner class SelectUnitsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on "addressable_unit" means notifyQueries calls that emit this table name, which
     * both insertUnit and deleteUnitsForVersion make, reach this query's listeners.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    /**
     * Must mirror addListener with the same table name, otherwise the listener would stay attached
     * to the driver.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * The SELECT list order here defines the cursor indices 0 to 16 used by the mapper in
     * selectUnitsForVersion.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_247_894_581,
        """SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit WHERE document_version_id = ? ORDER BY sequence""",
        mapper, 1) {
      bindString(0, document_version_id)
    }

    /**
     * toString gives a readable label for this query, made of the statement file and the query
     * name.
     */
    override fun toString(): String = "AddressableUnit.sq:selectUnitsForVersion"
  }

  /**
   * Holds the version ids as a collection, so the number of SQL placeholders depends on its size
   * at execution time.
   */
  private inner class SelectFirstSectionTextForVersionsQuery<out T : Any>(
    public val versionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments(count = 3) produces "(?, ?, ?)", one placeholder per version id, which is
      // spliced into the IN clause.
      val versionIdsIndexes = createArguments(count = versionIds.size)
      // The identifier is null because the SQL text changes with the size of versionIds. A single
      // cache key cannot stand for every variant, so the driver prepares a fresh statement.
      return driver.executeQuery(null,
          """
      |SELECT u.document_version_id, u.text
      |FROM addressable_unit u
      |WHERE u.unit_type = 'SECTION'
      |    AND u.document_version_id IN $versionIdsIndexes
      |    AND u.sequence = (
      |        SELECT MIN(s.sequence) FROM addressable_unit s
      |        WHERE s.document_version_id = u.document_version_id AND s.unit_type = 'SECTION'
      |    )
      """.trimMargin(), mapper, versionIds.size) {
            // Binds versionIds in iteration order to indices 0 through size minus 1, matching the
            // placeholders from createArguments.
            versionIds.forEachIndexed { index, versionId ->
              bindString(index, versionId)
            }
          }
    }

    override fun toString(): String = "AddressableUnit.sq:selectFirstSectionTextForVersions"
  }

  /**
   * Holds the single id and binds it to the lone placeholder on every execution.
   */
  private inner class SelectUnitByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_206_153_281,
        """
        |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "AddressableUnit.sq:selectUnitById"
  }

  private inner class SelectUnitsByIdsQuery<out T : Any>(
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per id. With ids of size 2 the clause becomes "id IN (?, ?)".
      val idsIndexes = createArguments(count = ids.size)
      // As with the version-id list query, the null identifier reflects SQL text that varies with
      // how many ids are passed.
      return driver.executeQuery(null,
          """SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit WHERE id IN $idsIndexes ORDER BY document_version_id, sequence""",
          mapper, ids.size) {
            ids.forEachIndexed { index, id ->
              bindString(index, id)
            }
          }
    }

    override fun toString(): String = "AddressableUnit.sq:selectUnitsByIds"
  }

  private inner class SelectUnitByTypeAndPageQuery<out T : Any>(
    public val document_version_id: String,
    public val unit_type: String,
    public val page_number: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * The SQL text is chosen per execution. SQL "= NULL" never matches, so a null page_number
     * switches the operator to IS. Because the text varies, the identifier is null and the
     * statement is not cached under one key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
    |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit
    |WHERE document_version_id = ? AND unit_type = ? AND page_number ${ if (page_number ==
        null) "IS" else "=" } ?
    |ORDER BY sequence
    """.trimMargin(), mapper, 3) {
      bindString(0, document_version_id)
      bindString(1, unit_type)
      // bindLong accepts null here, and the NULL it binds is paired with the IS operator chosen
      // above.
      bindLong(2, page_number)
    }

    override fun toString(): String = "AddressableUnit.sq:selectUnitByTypeAndPage"
  }

  private inner class SelectUnitsByTypeInPageRangeQuery<out T : Any>(
    public val document_version_id: String,
    public val unit_type: String,
    public val page_number: Long?,
    public val page_number_: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * BETWEEN is inclusive at both ends. Nothing here checks that page_number is not greater than
     * page_number_.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_117_888_462,
        """
        |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit
        |WHERE document_version_id = ? AND unit_type = ? AND page_number BETWEEN ? AND ?
        |ORDER BY sequence
        """.trimMargin(), mapper, 4) {
      bindString(0, document_version_id)
      bindString(1, unit_type)
      bindLong(2, page_number)
      bindLong(3, page_number_)
    }

    override fun toString(): String = "AddressableUnit.sq:selectUnitsByTypeInPageRange"
  }

  private inner class SelectParagraphsUnderSectionQuery<out T : Any>(
    public val sectionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * section_tree starts from the bound sectionId and repeatedly adds SECTION units whose parent
     * is already in the tree. For example, if section A contains section B, seeding with A yields
     * {A, B}, and the final SELECT returns paragraphs parented by A or B. The seed itself is not
     * checked to be a SECTION.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(718_192_347,
        """
        |WITH RECURSIVE section_tree(id) AS (
        |    SELECT ?
        |    UNION ALL
        |    SELECT u.id FROM addressable_unit u JOIN section_tree t ON u.parent_unit_id = t.id WHERE u.unit_type = 'SECTION'
        |)
        |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit
        |WHERE unit_type = 'PARAGRAPH' AND parent_unit_id IN (SELECT id FROM section_tree)
        |ORDER BY sequence
        """.trimMargin(), mapper, 1) {
      // The single placeholder is the seed of the recursive CTE, not a filter on the outer SELECT.
      bindString(0, sectionId)
    }

    override fun toString(): String = "AddressableUnit.sq:selectParagraphsUnderSection"
  }

  private inner class SelectParagraphsAfterSequenceQuery<out T : Any>(
    public val document_version_id: String,
    public val sequence: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * sequence > ? is strict, so the row at the cursor's own sequence is excluded. LIMIT takes the
     * value argument.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_250_249_329,
        """
        |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit
        |WHERE document_version_id = ? AND unit_type = 'PARAGRAPH' AND sequence > ?
        |ORDER BY sequence
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, document_version_id)
      bindLong(1, sequence)
      bindLong(2, value)
    }

    override fun toString(): String = "AddressableUnit.sq:selectParagraphsAfterSequence"
  }

  private inner class SelectParagraphsAfterSequenceOnPagesQuery<out T : Any>(
    public val document_version_id: String,
    public val page_number: Long?,
    public val page_number_: Long?,
    public val sequence: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * All five filters are combined with AND, so a row must be a PARAGRAPH of the version, lie in
     * the inclusive page range and come after the given sequence. At most value rows are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_545_476_246,
        """
        |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit
        |WHERE document_version_id = ? AND unit_type = 'PARAGRAPH' AND page_number BETWEEN ? AND ? AND sequence > ?
        |ORDER BY sequence
        |LIMIT ?
        """.trimMargin(), mapper, 5) {
      bindString(0, document_version_id)
      bindLong(1, page_number)
      bindLong(2, page_number_)
      bindLong(3, sequence)
      bindLong(4, value)
    }

    override fun toString(): String = "AddressableUnit.sq:selectParagraphsAfterSequenceOnPages"
  }

  private inner class SelectParagraphsAfterSequenceUnderSectionQuery<out T : Any>(
    public val sectionId: String,
    public val afterSequence: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * This uses the same recursive section_tree as selectParagraphsUnderSection, then applies a
     * strict sequence cursor and a LIMIT. The three binds fill the seed, the sequence bound and
     * the limit, in that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_138_582_500,
        """
        |WITH RECURSIVE section_tree(id) AS (
        |    SELECT ?
        |    UNION ALL
        |    SELECT u.id FROM addressable_unit u JOIN section_tree t ON u.parent_unit_id = t.id WHERE u.unit_type = 'SECTION'
        |)
        |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit
        |WHERE unit_type = 'PARAGRAPH' AND parent_unit_id IN (SELECT id FROM section_tree) AND sequence > ?
        |ORDER BY sequence
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, sectionId)
      bindLong(1, afterSequence)
      bindLong(2, limit)
    }

    override fun toString(): String = "AddressableUnit.sq:selectParagraphsAfterSequenceUnderSection"
  }

  private inner class CountParagraphsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * Filters on exact, case-sensitive unit_type text 'PARAGRAPH', as every paragraph query in
     * this class does.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_902_502_102,
        """SELECT COUNT(*) FROM addressable_unit WHERE document_version_id = ? AND unit_type = 'PARAGRAPH'""",
        mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "AddressableUnit.sq:countParagraphsForVersion"
  }

  private inner class CountUnreadableParagraphsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * SQLite's TRIM with one argument strips spaces only. A paragraph whose text is "   " counts
     * as unreadable here, but one made only of tabs or newlines does not, unless its
     * extraction_method is EMPTY or FAILED.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_879_868_033,
        """
        |SELECT COUNT(*) FROM addressable_unit
        |WHERE document_version_id = ? AND unit_type = 'PARAGRAPH'
        |    AND (extraction_method IN ('EMPTY', 'FAILED') OR TRIM(text) = '')
        """.trimMargin(), mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "AddressableUnit.sq:countUnreadableParagraphsForVersion"
  }

  private inner class CountParagraphsOnPagesQuery<out T : Any>(
    public val document_version_id: String,
    public val page_number: Long?,
    public val page_number_: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * Shares the inclusive page-range filter with selectParagraphsAfterSequenceOnPages, without
     * the sequence cursor or limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(26_230_142,
        """
        |SELECT COUNT(*) FROM addressable_unit
        |WHERE document_version_id = ? AND unit_type = 'PARAGRAPH' AND page_number BETWEEN ? AND ?
        """.trimMargin(), mapper, 3) {
      bindString(0, document_version_id)
      bindLong(1, page_number)
      bindLong(2, page_number_)
    }

    override fun toString(): String = "AddressableUnit.sq:countParagraphsOnPages"
  }

  private inner class CountParagraphsUnderSectionQuery<out T : Any>(
    public val sectionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * Counts the paragraphs reached by the recursive section walk. Keep this walk identical to the
     * two paragraph-returning section queries, or their counts and pages will disagree.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_471_461_324,
        """
        |WITH RECURSIVE section_tree(id) AS (
        |    SELECT ?
        |    UNION ALL
        |    SELECT u.id FROM addressable_unit u JOIN section_tree t ON u.parent_unit_id = t.id WHERE u.unit_type = 'SECTION'
        |)
        |SELECT COUNT(*) FROM addressable_unit
        |WHERE unit_type = 'PARAGRAPH' AND parent_unit_id IN (SELECT id FROM section_tree)
        """.trimMargin(), mapper, 1) {
      bindString(0, sectionId)
    }

    override fun toString(): String = "AddressableUnit.sq:countParagraphsUnderSection"
  }

  private inner class SelectMaxPageForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * Only PAGE units are considered, so page numbers stored on paragraphs or sections do not
     * affect the maximum.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(169_650_201,
        """SELECT MAX(page_number) FROM addressable_unit WHERE document_version_id = ? AND unit_type = 'PAGE'""",
        mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "AddressableUnit.sq:selectMaxPageForVersion"
  }

  private inner class CountUnitsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * Counts all unit types for the version, with no type filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(253_474_044,
        """SELECT COUNT(*) FROM addressable_unit WHERE document_version_id = ?""", mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "AddressableUnit.sq:countUnitsForVersion"
  }

  private inner class CountIndexableUnitsForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * The IN list must stay equal to the one in SelectIndexableUnitPageForVersionQuery so the
     * count matches the paged total.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_196_243_764,
        """
        |SELECT COUNT(*) FROM addressable_unit
        |WHERE document_version_id = ? AND unit_type IN ('PARAGRAPH', 'SECTION')
        """.trimMargin(), mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "AddressableUnit.sq:countIndexableUnitsForVersion"
  }

  private inner class SelectIndexableUnitPageForVersionQuery<out T : Any>(
    public val document_version_id: String,
    public val internal_id: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * Ordering by internal_id together with "internal_id > ?" makes each page start strictly after
     * the previous one. No row is repeated or skipped between pages, provided internal_id values
     * are distinct.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_136_756_677,
        """
        |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit
        |WHERE document_version_id = ? AND unit_type IN ('PARAGRAPH', 'SECTION') AND internal_id > ?
        |ORDER BY internal_id
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, document_version_id)
      bindLong(1, internal_id)
      bindLong(2, value)
    }

    override fun toString(): String = "AddressableUnit.sq:selectIndexableUnitPageForVersion"
  }

  private inner class SelectIndexableUnitPageForBrainQuery<out T : Any>(
    public val brain_id: String,
    public val internal_id: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * Same keyset scheme as the version query, filtered by brain_id instead of
     * document_version_id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_338_779_869,
        """
        |SELECT addressable_unit.internal_id, addressable_unit.id, addressable_unit.brain_id, addressable_unit.document_id, addressable_unit.document_version_id, addressable_unit.unit_type, addressable_unit.unit_subclass, addressable_unit.sequence, addressable_unit.parent_unit_id, addressable_unit.page_number, addressable_unit.level, addressable_unit.block_index, addressable_unit.text, addressable_unit.extraction_method, addressable_unit.has_images, addressable_unit.char_count, addressable_unit.content_hash FROM addressable_unit
        |WHERE brain_id = ? AND unit_type IN ('PARAGRAPH', 'SECTION') AND internal_id > ?
        |ORDER BY internal_id
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, brain_id)
      bindLong(1, internal_id)
      bindLong(2, value)
    }

    override fun toString(): String = "AddressableUnit.sq:selectIndexableUnitPageForBrain"
  }

  private inner class SelectUnitHashesForVersionQuery<out T : Any>(
    public val document_version_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("addressable_unit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("addressable_unit", listener = listener)
    }

    /**
     * Orders by sequence, so the hashes come back in the same order as the rows from
     * selectUnitsForVersion.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-313_614_440,
        """SELECT id, unit_type, content_hash FROM addressable_unit WHERE document_version_id = ? ORDER BY sequence""",
        mapper, 1) {
      bindString(0, document_version_id)
    }

    override fun toString(): String = "AddressableUnit.sq:selectUnitHashesForVersion"
  }
}
