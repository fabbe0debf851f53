/*
 * Operator invoke lets instances be called like functions; the call does nothing.
 */
package com.dordatro.desktop.core.sync

internal class SnapshotBootstrap1 {
    suspend operator fun invoke() = Unit
}
