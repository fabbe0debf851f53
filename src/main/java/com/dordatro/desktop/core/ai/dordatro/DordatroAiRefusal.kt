package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.ai.AIError

/** A fail-closed refusal raised while preparing an Dordatro gateway request, carrying the stable [AIError] to surface. */
public class DordatroAiRefusal(public val error: AIError) : Exception(error.code)
