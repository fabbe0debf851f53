/*
 * Names three block kinds: definitions, signature and clinical lab panel.
 */
package com.dordatro.desktop.core.domain.knowledge

enum class UnitSubclass { DEFINITIONS_BLOCK, SIGNATURE_BLOCK, CLINICAL_LAB_PANEL }
