package com.dordatro.desktop.core.embedding

import app.cash.sqldelight.Query
import com.dordatro.desktop.database.workspace.Document_chunk
import kotlin.jvm.internal.Ref.LongRef

// Runs the page query for the chunks after the current cursor.
internal class ChunkPageQuery(private val pageQuery: (Long) -> Query<Document_chunk>, private val after: LongRef) { suspend operator fun invoke(): List<Document_chunk> = pageQuery(after.element).executeAsList() }
