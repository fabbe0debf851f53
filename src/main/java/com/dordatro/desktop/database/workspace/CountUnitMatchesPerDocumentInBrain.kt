/*
 * Result row giving each document_id with its count of matches as a Long.
 */
package com.dordatro.desktop.database.workspace

data class CountUnitMatchesPerDocumentInBrain(
  val document_id: String,
  val matches: Long,
)
