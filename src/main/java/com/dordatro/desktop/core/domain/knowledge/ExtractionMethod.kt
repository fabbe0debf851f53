/*
 * Records how a unit's text was obtained; AddressableUnit.isReadable accepts only NATIVE and OCR.
 */
package com.dordatro.desktop.core.domain.knowledge

enum class ExtractionMethod { NATIVE, OCR, EMPTY, FAILED }
