/*
 * Declares the engine process contract: start launches the engine on a model, reports elapsed time
 * through onElapsed and returns the endpoint; stop ends the process.
 */
package com.dordatro.desktop.core.ai.local.engine

import com.dordatro.desktop.core.ai.local.EngineEndpoint
import java.nio.file.Path

/** The low-level process boundary. */
interface EngineProcess {
    val endpoint: EngineEndpoint?
    val pid: Long?
    val isAlive: Boolean
    val lastLoadMillis: Long?

    suspend fun start(
        modelPath: Path,
        onElapsed: (Long) -> Unit = {},
    ): EngineEndpoint

    suspend fun stop()
}
