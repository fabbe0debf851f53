package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.ai.DordatroRedactionDto
import com.dordatro.desktop.core.ai.team.RedactionMetadata

/**
 * Projects a local [RedactionMetadata] onto the wire DTO. The wire shape mirrors the
 * domain record field-for-field.
 */
internal fun RedactionMetadata.toWire(): DordatroRedactionDto = DordatroRedactionDto(
    contractVersion = contractVersion,
    redactorId = redactorId,
    redactorVersion = redactorVersion,
    categoriesApplied = categoriesApplied,
    replacementCount = replacementCount,
)
