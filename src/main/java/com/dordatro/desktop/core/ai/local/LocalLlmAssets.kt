/*
 * Pins the prebuilt engine files for each supported platform and maps a platform to those files
 * and to the executable among them. Each platform has a fixed list of AssetFile entries, each
 * holding a file name, a sha-256 hex digest and a byte size. engineFiles and engineBinaryName
 * switch on the same three AssetPlatform cases, so for any platform they either both return a
 * value or both return null. The name each one returns for a platform appears as the first entry
 * of that platform's list. Both lists end with the same LICENSE entry, which has the same digest
 * and size in each.
 */
package com.dordatro.desktop.core.ai.local

import com.dordatro.desktop.core.assets.AssetFile
import com.dordatro.desktop.core.assets.AssetPlatform

/**
 * Manifest of the prebuilt `llama-server` engine files per platform. Every file is pinned by
 * name, sha-256 and size.
 */
object LocalLlmAssets {

    /** Build tag of the pinned engine assets. */
    const val ENGINE_BUILD = "b10752"
    /** Directory prefix holding the model files. */
    const val MODEL_DIRECTORY_PREFIX = "models/llm"
    /** Directory prefix holding the engine files. */
    const val ENGINE_DIRECTORY_PREFIX = "natives/llama-server"
    /** Revision tag of the model assets. */
    const val MODEL_REVISION = "q4km-v1"
    /**
     * This must stay equal to the first AssetFile name in engineMacOs; the macOS executable has no
     * file extension. Renaming only one of the two would point engineBinaryName at a file that is
     * not in the pinned list.
     */
    const val ENGINE_BINARY_MACOS = "llama-server"
    /**
     * This must stay equal to the first AssetFile name in engineWindows. Renaming only one of the
     * two would point engineBinaryName at a file that is not in the pinned list.
     */
    const val ENGINE_BINARY_WINDOWS = "llama-server.exe"

    // macOS: engine binary and its dylibs.
    val engineMacOs: List<AssetFile> = listOf(
        AssetFile("llama-server", "c32a2010dec561243448447599b7c13789022052ed59a336005758fbacf03639", 33_472L),
        AssetFile("libllama-server-impl.dylib", "62db5a0f5da7cfd07846817dc4e6929f9208b458a81c9c7e4709fb49b35f0799", 8_940_456L),
        AssetFile("libllama.0.dylib", "583ccc284b2acecccbe3da19f0d127d3a2912d54a9625d3d789fb8b2b557150a", 3_069_312L),
        AssetFile("libllama-common.0.dylib", "2bc00b30e2de713ec0a0ac141f6679e0e0350f4f1f8739eb1d923dc1aeca0118", 7_614_808L),
        AssetFile("libmtmd.0.dylib", "cb2279e79f05fc08d2ef4795d8903fc2a520e0bd3ec6f50cf71f16272e03f690", 1_357_792L),
        AssetFile("libggml.0.dylib", "516b66377e2ad7b4c89095a8c04394f3182f2957c976a9f2c478525b12c8bba0", 59_872L),
        AssetFile("libggml-base.0.dylib", "e34128f1cc3061c8825adfa19a0df8f08c5a556fc18ea9d8a6188183c9f4896c", 732_600L),
        AssetFile("libggml-cpu.0.dylib", "b28b45517b5eb7163f689335438970d41e8f4cb66281e4293b0c6fb973a83aa8", 968_688L),
        AssetFile("libggml-metal.0.dylib", "1e0689e91530f358e850304edac7fba2423cabb18ff6d595a963248ec11e48a6", 2_111_928L),
        AssetFile("libggml-blas.0.dylib", "48927629b7e15fe9661599ffe290058ff3d7b36b2eff7d05c002a8b37232254f", 58_776L),
        AssetFile("libggml-rpc.0.dylib", "2474d0a173841882e4be993776af9689946b01067fb2f2ba4af268a053a52624", 191_824L),
        AssetFile("ggml-metal-tuning", "5656a82b114452d094ab05e36a5ddd01fba08495001d10d75b783c0c8717c54b", 87_712L),
        AssetFile("LICENSE", "94f29bbed6a22c35b992c5c6ebf0e7c92f13b836b90f36f461c9cf2f0f1d010d", 1_078L)
    )

    // Windows: engine binary, its DLLs, the CPU backend variants and libomp with its licence file.
    val engineWindows: List<AssetFile> = listOf(
        AssetFile("llama-server.exe", "333226d3c8e303800d92c5e8e13f38c28a7eecc08b10af2a640eb970c6bbaa0c", 9_216L),
        AssetFile("llama-server-impl.dll", "e20daae31cdc5e3837bcafd9fd79187c7683adcc85f051adf22e2952dbb80ca8", 8_870_912L),
        AssetFile("llama.dll", "ce913462dc13ebe455fe4216b88c426578d3e928111a8007c9b5c0aadc6efb30", 3_107_840L),
        AssetFile("llama-common.dll", "41e624de338aab8840f09c0591b804815bee816e43aa43f4c6ecd2d079da2dc4", 7_771_648L),
        AssetFile("mtmd.dll", "8e401ae99246e2d576910db504a17883fe3adc7c587077bc46c454c9e2ec72bc", 1_744_384L),
        AssetFile("ggml.dll", "be169eb895987f0fe6e76af61a57c3126dc45f70a70af0f0cdccdd28f7304065", 86_016L),
        AssetFile("ggml-base.dll", "71c974a684779ec1ab6efef468c8d2050ffdac0c6e5eae472c1351683c05afbd", 795_136L),
        AssetFile("ggml-cpu-alderlake.dll", "ce680eed40decb3ddc00b8267c2413106406f6f9ba9e9e0a6538529fc2492cda", 1_230_336L),
        AssetFile("ggml-cpu-cannonlake.dll", "32980139449be47eb65d47ee29b759afd4744d7a548aa31f91b59651ce9de3d4", 1_448_448L),
        AssetFile("ggml-cpu-cascadelake.dll", "4c66c03fd26a612c1d0a73b423debe32908fd0ed7280592a87782106a7b27c0a", 1_434_112L),
        AssetFile("ggml-cpu-cooperlake.dll", "26d06783ce9568e995ef1141424e20147d7e374c91fef50e9e61571fced143f0", 1_434_624L),
        AssetFile("ggml-cpu-haswell.dll", "81a7a91dbb5a32127a9ac23fd2484b22db04a210fdfad4f46a4aa063687a62c1", 1_235_968L),
        AssetFile("ggml-cpu-icelake.dll", "6925d1cfcc6fb66ddab2c0650d893de53e357381f2bb1f80b7894177efa961cc", 1_440_768L),
        AssetFile("ggml-cpu-ivybridge.dll", "e4a9a6467e1095d10e38b6755493f699d2b23dacbdb570040ab76367dfc47cd1", 1_127_424L),
        AssetFile("ggml-cpu-piledriver.dll", "e13cb9f2264fc56edc9ac534cdebf29ee4ba4130aece8e939bd4a2a91c1d6f30", 1_131_520L),
        AssetFile("ggml-cpu-sandybridge.dll", "c789ba5a7a08c0ffeb2e3d582aa42c76029e6700549b1faf9609328f01f9c152", 1_107_968L),
        AssetFile("ggml-cpu-sapphirerapids.dll", "3d5ad18e74347b0ce6be9782e273d32b8fc7a5d929e30890820c107d371f5aae", 1_711_616L),
        AssetFile("ggml-cpu-skylakex.dll", "fc2dcfe101ab7e34fd57e3600396d20bf531554ee43c5ef3b36f419f9973d23d", 1_441_792L),
        AssetFile("ggml-cpu-sse42.dll", "49f64174464c42bf8f5c986268e53e4dbb58c4c4c7bb8d82205896c8203783ad", 932_352L),
        AssetFile("ggml-cpu-x64.dll", "f11b88ec2e11c22f7e027103c668d7b254a33e7ed6c7e34899aaed60a920039a", 924_160L),
        AssetFile("ggml-cpu-zen4.dll", "1d3906ef1936ce63db9e9c11d2759216324bacb210008646e340d37128a8aa13", 1_441_280L),
        AssetFile("libomp.dll", "a12116ba72d1d6820407cf30be23da04ce79d6bb8a71a5ee71759c5a1faa6f1c", 768_000L),
        AssetFile("LICENSE-LLVM-OpenMP", "fdad1758a9e1f9d5a81e18879b3406772115edc92c24bfa36b70c654f325e8e4", 19_741L),
        AssetFile("LICENSE", "94f29bbed6a22c35b992c5c6ebf0e7c92f13b836b90f36f461c9cf2f0f1d010d", 1_078L)
    )

    /** The engine files for the platform; null for the any-platform. */
    fun engineFiles(platform: AssetPlatform): List<AssetFile>? = when (platform) {
        // Returns the same engineMacOs list instance on every call, typed as a read-only List, so
        // callers all see one shared manifest.
        AssetPlatform.MACOS -> engineMacOs
        // Returns the same engineWindows list instance on every call. It holds 24 entries,
        // including the CPU backend variant DLLs, compared with 13 entries for macOS.
        AssetPlatform.WINDOWS -> engineWindows
        // ANY has no engine build, so callers must handle null here before reading names, digests
        // or sizes. For example, engineFiles(AssetPlatform.ANY) yields null rather than an empty
        // list.
        AssetPlatform.ANY -> null
    }

    /**
     * Gives the file name to launch out of engineFiles for the same platform. For MACOS, for
     * example, it returns "llama-server", the first entry of engineMacOs.
     */
    fun engineBinaryName(platform: AssetPlatform): String? = when (platform) {
        // Gives the file name without an extension, matching the first entry of engineMacOs.
        AssetPlatform.MACOS -> ENGINE_BINARY_MACOS
        // Gives the name with the .exe suffix, matching the first entry of engineWindows.
        AssetPlatform.WINDOWS -> ENGINE_BINARY_WINDOWS
        // Returns null for ANY, just as engineFiles does, so a caller that checks only one of the
        // two results still stays consistent with the other.
        AssetPlatform.ANY -> null
    }
}
