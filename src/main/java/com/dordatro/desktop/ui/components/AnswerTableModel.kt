package com.dordatro.desktop.ui.components

import java.text.Collator

internal fun tableTextCollator(): Collator = Collator.getInstance().apply {
    // Secondary strength ignores case but keeps accents distinct.
    strength = Collator.SECONDARY
    // Precomposed and combining accent forms compare equal.
    decomposition = Collator.CANONICAL_DECOMPOSITION
}
