/*
 * Holds the stored facts that DocumentCard renders; a null pages value leaves that field out.
 */
package com.dordatro.desktop.core.agent

class DocumentCardFacts(
    val name: String,
    val summary: String,
    val sections: List<CardSection>,
    val paragraphs: Int,
    val thousandCharacters: Int,
    val pages: Int?,
)
