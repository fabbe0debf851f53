/*
 * Declares a serializable choice between INT8 and FP32 model variants.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name by default, so renaming an entry changes stored values.
 */
@Serializable
enum class PiiModelVariant {
    INT8,
    FP32,
}
