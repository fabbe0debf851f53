/*
 * Measures strings by their UTF-8 encoded size for this package.
 */
@file:JvmName("WorkingFindingsKt")

package com.dordatro.desktop.core.agent.ledger

/**
 * Counts encoded bytes, not chars: "é" yields 2.
 */
internal fun String.utf8(): Int = encodeToByteArray().size
