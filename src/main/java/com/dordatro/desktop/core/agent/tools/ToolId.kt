/*
 * Wraps a tool id string and rejects, at construction, any value not matching the pattern below.
 */
package com.dordatro.desktop.core.agent.tools

import kotlin.jvm.JvmInline

/** `<namespace>.<operation>`, lower_snake_case. */
@JvmInline
value class ToolId(val value: String) {
    init {
        require(PATTERN.matches(value)) { "tool ids are namespaced lower_snake identifiers" }
    }

    val namespace: String get() = value.substringBefore('.')

    companion object {
        /**
         * "fs.read_file" passes; "fs.read.all" and "Fs.read" fail, since exactly one dot and
         * lowercase-first segments are required.
         */
        private val PATTERN = Regex("^[a-z][a-z0-9_]*\\.[a-z][a-z0-9_]*$")
    }
}
