/*
 * Defines three plain modes, ALWAYS, UNLESS_ANAPHOR and NEVER, carrying no data.
 */
package com.dordatro.desktop.core.settings

enum class LiteralSeedInThread { ALWAYS, UNLESS_ANAPHOR, NEVER }
