package com.dordatro.desktop.core.export

import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.search.assemble.SourceRange

/** Everything needed to lay out one answer as a document. */
public data class AnswerDocumentRequest(
    /** The document title. */
    val title: String,
    /** The assistant's answer text. */
    val answer: String,
    /** The citations the answer resolved. */
    val citations: List<MessageCitation>,
    /** Whether the sources are included in the document. */
    val includeSources: Boolean,
    /** The date line of the document. */
    val dateLine: String,
    /** The paper format of the document. */
    val paper: Paper,
    /** The caption strings printed into the document. */
    val labels: DocumentLabels,
    /** Maps a source range to its place label. */
    val placeOf: (SourceRange) -> String,
)
