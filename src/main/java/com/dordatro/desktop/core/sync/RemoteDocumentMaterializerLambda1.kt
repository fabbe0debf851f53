/*
 * Holds a suspend callback taking a document version ID that does nothing.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

private val remoteDocumentMaterializerLambda1: suspend (DocumentVersionId) -> Unit = { _ -> }
