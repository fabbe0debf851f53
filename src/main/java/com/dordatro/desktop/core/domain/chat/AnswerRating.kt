/*
 * Defines a two-valued rating, UP or DOWN.
 */
package com.dordatro.desktop.core.domain.chat

enum class AnswerRating { UP, DOWN }
