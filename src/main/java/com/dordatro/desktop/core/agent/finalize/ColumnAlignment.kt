/*
 * Lists a column's alignment choices, including no alignment.
 */
package com.dordatro.desktop.core.agent.finalize

enum class ColumnAlignment { NONE, LEFT, CENTER, RIGHT }
