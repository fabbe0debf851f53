package com.dordatro.desktop.core.chat

/**
 * Why a scoped search returned nothing — distinct so an empty query is not
 * mistaken for a search that ran and matched nothing.
 */
enum class ScopedNoResultsReason { EMPTY_QUERY, NO_MATCHING_CONTENT }
