package com.dordatro.desktop.core.pii

/** Labeled units of one tokenized text together with their tokenizer word ids. */
class TokenLabels(val units: List<LabeledUnit>, val wordIds: LongArray)
