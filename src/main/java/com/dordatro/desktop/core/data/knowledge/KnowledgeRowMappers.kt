/*
 * Maps generated database rows for addressable units, source locators, extraction reports and
 * sources into domain objects. Each mapper wraps raw id columns in typed id classes, narrows
 * integer columns with toInt(), and decodes enum-name columns through enumFromRow. Nullable
 * columns go through let, so a null stays null instead of failing. An unknown stored enum name
 * surfaces as DocumentException with DatabaseFailure, so callers handle one error type for corrupt
 * rows.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.LocatorId
import com.dordatro.desktop.core.domain.ids.SourceId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.ExtractionReport
import com.dordatro.desktop.core.domain.knowledge.LocatorOrigin
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.domain.knowledge.Source
import com.dordatro.desktop.core.domain.knowledge.SourceLocator
import com.dordatro.desktop.core.domain.knowledge.SourceType
import com.dordatro.desktop.core.domain.knowledge.UnitSubclass
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.database.workspace.Addressable_unit
import com.dordatro.desktop.database.workspace.Extraction_report
import com.dordatro.desktop.database.workspace.Source_locator

/** Decode a stored enum name; an unknown name is reported as a database failure. */
internal inline fun <reified E : Enum<E>> enumFromRow(value: String): E =
    try {
        // The stored text must equal a constant's name exactly, case included, or the lookup
        // throws IllegalArgumentException.
        enumValueOf<E>(value)
    } catch (e: IllegalArgumentException) {
        // The caught exception is not attached, so the thrown error does not say which value
        // failed to decode.
        throw DocumentException(DocumentError.DatabaseFailure)
    }

/**
 * Unit type and extraction method are required and throw on an unknown name; subclass, parent,
 * page, level and block index may each be null on their own.
 */
internal fun Addressable_unit.toDomain(): AddressableUnit = AddressableUnit(
    id = UnitId(id),
    brainId = BrainId(brain_id),
    documentId = DocumentId(document_id),
    documentVersionId = DocumentVersionId(document_version_id),
    unitType = enumFromRow<UnitType>(unit_type),
    unitSubclass = unit_subclass?.let { enumFromRow<UnitSubclass>(it) },
    sequence = sequence.toInt(),
    parentUnitId = parent_unit_id?.let { UnitId(it) },
    pageNumber = page_number?.toInt(),
    level = level?.toInt(),
    blockIndex = block_index?.toInt(),
    text = text,
    extractionMethod = enumFromRow<ExtractionMethod>(extraction_method),
    hasImages = has_images,
    charCount = char_count.toInt(),
    contentHash = content_hash,
)

/**
 * Range start and end are mapped separately, so a locator can carry one bound without the other;
 * confidence is passed through as stored.
 */
internal fun Source_locator.toDomain(): SourceLocator = SourceLocator(
    id = LocatorId(id),
    documentVersionId = DocumentVersionId(document_version_id),
    unitId = UnitId(unit_id),
    locatorType = enumFromRow<LocatorType>(locator_type),
    rawValue = raw_value,
    normalizedValue = normalized_value,
    rangeStart = range_start?.toInt(),
    rangeEnd = range_end?.toInt(),
    confidence = confidence,
    origin = enumFromRow<LocatorOrigin>(origin),
)

/**
 * Page count may be null, but the per-page counters and unit count are required; the stored
 * warnings column is turned into a list by ExtractionWarningCodec.
 */
internal fun Extraction_report.toDomain(): ExtractionReport = ExtractionReport(
    documentVersionId = DocumentVersionId(document_version_id),
    pageCount = page_count?.toInt(),
    pagesWithText = pages_with_text.toInt(),
    pagesEmpty = pages_empty.toInt(),
    pagesFailed = pages_failed.toInt(),
    pagesImagesWithoutText = pages_images_without_text.toInt(),
    unitCount = unit_count.toInt(),
    warnings = ExtractionWarningCodec.decode(warnings),
)

/**
 * The receiver is written with its full name because the domain Source type is imported under the
 * same simple name.
 */
internal fun com.dordatro.desktop.database.workspace.Source.toDomain(): Source = Source(
    id = SourceId(id),
    brainId = BrainId(brain_id),
    documentId = DocumentId(document_id),
    sourceType = enumFromRow<SourceType>(source_type),
    originalUri = original_uri,
    displayName = display_name,
    addedAt = added_at,
)
