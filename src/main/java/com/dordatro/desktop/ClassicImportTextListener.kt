/*
 * Adapts the view model's onTextChanged into a plain (String) -> Unit callback and forwards every
 * text unchanged.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.classicimport.ClassicImportViewModel

internal class ClassicImportTextListener(
    private val viewModel: ClassicImportViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onTextChanged(text)
    }
}
