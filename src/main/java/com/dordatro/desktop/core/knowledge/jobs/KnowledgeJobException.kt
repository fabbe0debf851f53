/*
 * Failure that carries a short code and optional cause; the message is built from that code.
 */
package com.dordatro.desktop.core.knowledge.jobs

class KnowledgeJobException(val code: String, cause: Throwable? = null) : Exception("job failed: $code", cause)
