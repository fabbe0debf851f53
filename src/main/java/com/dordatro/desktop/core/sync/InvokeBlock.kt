package com.dordatro.desktop.core.sync

/** Runs [block] and returns its result. */
internal inline fun <R> invokeBlock(block: () -> R): R = block()
