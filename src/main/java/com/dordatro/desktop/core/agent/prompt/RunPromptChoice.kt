package com.dordatro.desktop.core.agent.prompt

/** One offered answer — a short code with the kind's shape, not free text. */
@JvmInline
value class RunPromptChoice(val code: String) {
    init {
        // Shares the kind's pattern, so choices follow the same lower_snake, 2 to 41 character
        // rule.
        require(RunPromptKind.CODE.matches(code)) { "a run-prompt choice is a short lower_snake code" }
    }
}
