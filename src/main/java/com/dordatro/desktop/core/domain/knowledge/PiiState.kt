/*
 * Three states for personal-data detection, kept as plain values with no transition rules.
 */
package com.dordatro.desktop.core.domain.knowledge

enum class PiiState { PENDING, DONE, UNSUPPORTED_LANGUAGE }
