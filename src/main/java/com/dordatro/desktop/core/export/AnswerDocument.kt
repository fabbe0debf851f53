package com.dordatro.desktop.core.export

/** The whole answer document. */
public data class AnswerDocument(
    /** The document title. */
    val title: String,
    /** The date line of the document. */
    val dateLine: String,
    /** The document blocks, in reading order. */
    val blocks: List<DocBlock>,
    /** The sources listed with the document. */
    val sources: List<DocSource>,
    /** The caption strings printed into the document. */
    val labels: DocumentLabels,
    /** The paper format of the document. */
    val paper: Paper,
)
