/*
 * Kinds of outline entry; OutlineEntry.render picks each kind's prefix.
 */
package com.dordatro.desktop.core.agent.plan

enum class OutlineEntryKind { HEADING, ITEM, BOLD }
