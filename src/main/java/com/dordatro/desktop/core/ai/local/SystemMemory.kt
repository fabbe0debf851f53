package com.dordatro.desktop.core.ai.local

/**
 * The machine's memory, sampled once.
 *
 * Two numbers, because conflating them is what goes wrong:
 * - [totalMb] is *physical* RAM. It bounds which models can be permitted at all.
 * - [availableMb] is what is currently usable. It drives fit-on-load and how far the
 *   recommender steps down under memory pressure, but it must never decide whether a model is
 *   *eligible*, only which model below the eligibility ceiling is used.
 */
data class SystemMemory(val totalMb: Long, val availableMb: Long?)
