package com.dordatro.desktop.core.domain.ids

/** The id of a document version, under the shorter name some callers use. */
typealias VersionId = DocumentVersionId
