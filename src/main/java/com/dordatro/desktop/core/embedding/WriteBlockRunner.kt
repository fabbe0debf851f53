/*
 * Wraps a plain blocking lambda as a suspend callable that returns the block's result unchanged.
 */
package com.dordatro.desktop.core.embedding

internal class WriteBlockRunner(private val block: () -> Any?) { suspend operator fun invoke(): Any? = block() }
