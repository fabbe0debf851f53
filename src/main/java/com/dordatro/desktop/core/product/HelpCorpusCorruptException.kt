/*
 * Wraps an underlying failure in an IllegalStateException with a fixed message.
 */
package com.dordatro.desktop.core.product

class HelpCorpusCorruptException(cause: Throwable) : IllegalStateException("help corpus corrupt", cause)
