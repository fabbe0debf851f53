/*
 * Defines a closed set of search failure kinds. Each kind is a singleton whose fixed code string
 * matches its own name, and its toString returns that same code, so logs and messages show only
 * the bare code.
 */
package com.dordatro.desktop.core.search

sealed interface SearchError {
    /**
     * A stable text identifier for the failure kind. SearchException puts it into its message, so
     * renaming a code changes those messages.
     */
    val code: String

    data object SearchDatabaseUnavailable : SearchError {
        override val code: String = "SearchDatabaseUnavailable"
        override fun toString(): String = code
    }

    data object LexicalIndexUnavailable : SearchError {
        override val code: String = "LexicalIndexUnavailable"
        override fun toString(): String = code
    }

    data object SemanticModelUnavailable : SearchError {
        override val code: String = "SemanticModelUnavailable"
        override fun toString(): String = code
    }

    data object SemanticIndexUnavailable : SearchError {
        override val code: String = "SemanticIndexUnavailable"
        override fun toString(): String = code
    }

    data object SearchQueryFailure : SearchError {
        override val code: String = "SearchQueryFailure"
        override fun toString(): String = code
    }

    data object SearchMaterializationFailure : SearchError {
        override val code: String = "SearchMaterializationFailure"
        override fun toString(): String = code
    }
}
