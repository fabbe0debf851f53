/*
 * Bundles the brains screen state into one immutable value: listed brains, sort order, totals,
 * open dialog, and operation progress and error.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.ui.components.ContentState

/**
 * Defaults give an empty list sorted by last opened, with no dialog or operation and Unknown
 * content.
 */
data class BrainUiState(
  val brains: List<BrainListItem> = emptyList(),
  val sortOrder: BrainSortOrder = BrainSortOrder.LAST_OPENED,
  val documentTotal: Int? = null,
  val unreadableTotal: Int = 0,
  val dialog: BrainDialogState? = null,
  val operationInProgress: Boolean = false,
  val operationError: BrainUiError? = null,
  val content: ContentState = ContentState.Unknown,
)
