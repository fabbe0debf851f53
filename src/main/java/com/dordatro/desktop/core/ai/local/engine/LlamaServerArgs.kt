package com.dordatro.desktop.core.ai.local.engine

import com.dordatro.desktop.core.settings.LocalLlmConfig
import java.nio.file.Path

/**
 * Pure construction of the `llama-server` command line. No I/O, no
 * clock, no platform branches — [build] is deterministic for a given
 * set of inputs.
 */
object LlamaServerArgs {
    /** Loopback only: the server must never be reachable from a
     * non-loopback address, regardless of the configured port. */
    const val HOST = "127.0.0.1"

    /** Environment variable name for the per-session API key. */
    const val API_KEY_ENV = "LLAMA_API_KEY"

    /**
     * Returns argv with the binary first and each value as its own element, so paths with spaces
     * need no quoting. No API key appears here; API_KEY_ENV names its environment variable.
     */
    fun build(
        binary: Path,
        config: LocalLlmConfig,
        modelPath: Path,
        port: Int,
    ): List<String> =
        buildList {
            // Must stay at index 0: it is the program to run.
            add(binary.toString())
            add("--model")
            add(modelPath.toString())
            add("--host")
            // Fixed here and never taken from config.
            add(HOST)
            add("--port")
            add(port.toString())
            // One request slot at a time.
            add("--parallel")
            add("1")
            // llama-server's own web UI is not exposed.
            add("--no-webui")
            add("--ctx-size")
            add(config.contextTokens.toString())
            add("--n-gpu-layers")
            add(config.gpuLayers.toString())
            // No thoughts channel.
            add("--reasoning")
            add("off")
            add("--temp")
            add(config.sampling.temperature.toString())
            add("--top-p")
            add(config.sampling.topP.toString())
            add("--top-k")
            add(config.sampling.topK.toString())
            add("--min-p")
            add(config.sampling.minP.toString())
            add("--presence-penalty")
            add(config.sampling.presencePenalty.toString())
        }

    /**
     * Cheap, fixed-argument warm-up: a near-instant subprocess round
     * trip with no model involved.
     */
    fun warmUp(binary: Path): List<String> = listOf(binary.toString(), "--version")
}
