package com.dordatro.desktop.core.agent.prompt

/**
 * What a mid-run prompt is *about* — a short stable code, not prose, so the code names the
 * question (`save_scope`, `scroll_policy`), never the wording of one.
 */
@JvmInline
value class RunPromptKind(val code: String) {
    init {
        // For example, "save_scope" passes; "x" is too short, and "Save" or "2d" fail on their
        // first character.
        require(code.matches(CODE)) { "a run-prompt kind is a short lower_snake code" }
    }

    companion object {
        /** `lower_snake`, starting with a letter, 2..41 characters. */
        val CODE: Regex = Regex("^[a-z][a-z0-9_]{1,40}$")
    }
}
