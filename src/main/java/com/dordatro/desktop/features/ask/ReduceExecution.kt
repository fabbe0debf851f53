/*
 * Just invokes the supplied refresh callback and touches nothing else on the view model.
 */
package com.dordatro.desktop.features.ask

internal suspend fun AskViewModel.reduceExecution(refresh: suspend () -> Unit) = refresh()
