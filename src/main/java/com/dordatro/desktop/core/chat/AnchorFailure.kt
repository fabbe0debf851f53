/*
 * Four failure reasons, carried in AnchorCheck.Failed.
 */
package com.dordatro.desktop.core.chat

enum class AnchorFailure { REVISION_MOVED, UNIT_MISSING, OFFSETS, HASH }
