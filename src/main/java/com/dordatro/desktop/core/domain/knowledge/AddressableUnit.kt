package com.dordatro.desktop.core.domain.knowledge

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId

/**
 * An addressable span of a document version's text.
 *
 * Located by document + version + page + block; units may form a tree via parentUnitId.
 */
data class AddressableUnit(
    val id: UnitId,
    val brainId: BrainId,
    val documentId: DocumentId,
    val documentVersionId: DocumentVersionId,
    val unitType: UnitType,
    val unitSubclass: UnitSubclass?,
    val sequence: Int,
    val parentUnitId: UnitId?,
    val pageNumber: Int?,
    val level: Int?,
    val blockIndex: Int?,
    val text: String,
    val extractionMethod: ExtractionMethod,
    val hasImages: Boolean,
    val charCount: Int,
    val contentHash: String,
) {
    // Readable when text was actually extracted, natively or by OCR.
    fun isReadable(): Boolean =
        extractionMethod == ExtractionMethod.NATIVE || extractionMethod == ExtractionMethod.OCR
}
