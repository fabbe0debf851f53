package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.data.document.SqlDelightSearchReadRepository
import com.dordatro.desktop.core.embedding.EmbeddingModel
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.search.retrieve.DefaultSemanticRetriever
import com.dordatro.desktop.core.search.retrieve.SemanticIndexRegistry
import com.dordatro.desktop.core.search.retrieve.SqlDelightLexicalRetriever
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The lexical retriever and the search repository share one database and dispatcher.
 */
internal fun createSearchService(
    database: WorkspaceDatabase,
    ioDispatcher: CoroutineDispatcher,
    embeddingModel: EmbeddingModel,
    logger: Logger,
): SearchService {
    val lexicalRetriever = SqlDelightLexicalRetriever(database, ioDispatcher)
    // Id and dimensions come from the same model the semantic retriever embeds queries with.
    val indexRegistry = SemanticIndexRegistry(database, ioDispatcher, embeddingModel.descriptor.id, embeddingModel.descriptor.dimensions)
    val semanticRetriever = DefaultSemanticRetriever(indexRegistry, embeddingModel)
    return DefaultSearchService(
        hybridRetriever = HybridRetriever(lexicalRetriever, semanticRetriever, logger),
        searchRepository = SqlDelightSearchReadRepository(database, ioDispatcher),
        logger = logger,
    )
}
