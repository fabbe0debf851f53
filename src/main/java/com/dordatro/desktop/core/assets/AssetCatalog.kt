/*
 * Defines the fixed model and data bundles as AssetGroup values, and builds more groups on demand
 * for OCR languages, local language models and the llama-server engine. Each group ties a
 * directory and a revision to files with expected SHA-256 hashes and byte sizes, most of them read
 * from each feature's asset object. urlPathOf turns a group and a file into a relative path, and
 * required, all and localAi pick the groups to fetch.
 */
package com.dordatro.desktop.core.assets

import com.dordatro.desktop.core.ai.local.LocalLlmAssets
import com.dordatro.desktop.core.ai.local.LocalModelCatalog
import com.dordatro.desktop.core.ai.local.LocalModelEntry
import com.dordatro.desktop.core.embedding.ModelAssets
import com.dordatro.desktop.core.ocr.OcrAssets
import com.dordatro.desktop.core.pii.PiiModelAssets

object AssetCatalog {
    /**
     * Hashes come from PiiModelAssets through getValue, so a file name missing from that map fails
     * when this object is first initialised.
     */
    private val piiModel = AssetGroup(
        id = "pii-nym-small",
        purpose = AssetPurpose.PII_PROTECTION,
        platform = AssetPlatform.ANY,
        directory = "models/pii/nym-small",
        revision = "4348999c",
        files = listOf(
            AssetFile("model_int8.onnx", PiiModelAssets.EXPECTED_SHA256.getValue("model_int8.onnx"), 138_730_982),
            AssetFile("tokenizer.json", PiiModelAssets.EXPECTED_SHA256.getValue("tokenizer.json"), 12_389_891),
            AssetFile("config.json", PiiModelAssets.EXPECTED_SHA256.getValue("config.json"), 5_688),
        ),
    )

    private val embeddingModel = AssetGroup(
        id = "potion-multilingual-128m",
        purpose = AssetPurpose.SEARCH,
        platform = AssetPlatform.ANY,
        directory = "models/potion-multilingual-128m",
        revision = "73908c34",
        files = listOf(
            AssetFile("model.safetensors", ModelAssets.EXPECTED_SHA256.getValue("model.safetensors"), 128_090_456),
            AssetFile("tokenizer.json", ModelAssets.EXPECTED_SHA256.getValue("tokenizer.json"), 18_616_131),
            AssetFile("config.json", ModelAssets.EXPECTED_SHA256.getValue("config.json"), 311),
        ),
    )

    private val languageDetection = AssetGroup(
        id = "opennlp-langdetect",
        purpose = AssetPurpose.LANGUAGE_DETECTION,
        platform = AssetPlatform.ANY,
        directory = "models/opennlp-langdetect",
        revision = "1.8.3",
        files = listOf(
            AssetFile("langdetect-183.bin", "2ddf585fac2e02a9dcfb9a4a9cc9417562eaac351be2efb506a2eaa87f19e9d4", 10_568_188),
        ),
    )

    const val DEFAULT_OCR_LANGUAGE = "eng"
    /**
     * Byte sizes per OCR code; each code with a hash in OcrAssets.EXPECTED_SHA256 needs an entry
     * here, because ocrLanguage reads it with getValue.
     */
    private val OCR_LANGUAGE_BYTES = mapOf("eng" to 4_113_088L)

    private const val ENGINE_PUBLISHED_PREFIX = "https://assets.vendor.example/natives/llama-server"

    /**
     * Pairs older directories with the group that replaces them; for example, the former embedding
     * folder maps to embeddingModel.
     */
    private val retiredDirectories = listOf(
        RetiredAssetDirectory(
            directory = "models/potion-mxbai-256d-v2",
            replacedBy = embeddingModel,
        ),
        RetiredAssetDirectory(
            directory = "models/pii/gravitee-bert-small",
            replacedBy = piiModel,
        ),
    )

    /**
     * Example: piiModel with tokenizer.json gives models/pii/nym-small/4348999c/tokenizer.json, so
     * a new revision lands under a new path.
     */
    fun urlPathOf(group: AssetGroup, file: AssetFile): String =
        "${group.directory}/${group.revision}/${file.fileName}"

    fun getPiiModel(): AssetGroup = piiModel

    fun getEmbeddingModel(): AssetGroup = embeddingModel

    fun getLanguageDetection(): AssetGroup = languageDetection

    fun ocrLanguage(code: String): AssetGroup? {
        // Codes without a known hash give null, and only the default code eng is marked required.
        val sha256 = OcrAssets.EXPECTED_SHA256[code] ?: return null
        return AssetGroup(
            id = "tessdata-$code",
            purpose = AssetPurpose.OCR,
            platform = AssetPlatform.ANY,
            directory = "models/tesseract",
            revision = "tessdata_fast-4.1.0",
            files = listOf(AssetFile("$code.traineddata", sha256, OCR_LANGUAGE_BYTES.getValue(code))),
            required = code == DEFAULT_OCR_LANGUAGE,
        )
    }

    fun localModel(model: LocalModelEntry): AssetGroup = AssetGroup(
        id = "local-model-${model.id}",
        purpose = AssetPurpose.AI_RUNTIME,
        platform = AssetPlatform.ANY,
        directory = "models/llm/${model.directoryName}",
        revision = "q4km-v1",
        files = listOf(AssetFile(model.fileName, model.sha256, model.sizeBytes)),
        required = false,
        upstreamPrefixes = listOf(model.source.urlPrefix),
    )

    /**
     * For WINDOWS the lowercase name gives the id llama-server-windows, the directory
     * natives/llama-server/windows and an upstream prefix ending in /windows/b10752; the result is
     * null when LocalLlmAssets has no files for the platform.
     */
    fun llamaEngine(platform: AssetPlatform): AssetGroup? {
        val files = LocalLlmAssets.engineFiles(platform) ?: return null
        val platformDirectory = platform.name.lowercase()
        return AssetGroup(
            id = "llama-server-$platformDirectory",
            purpose = AssetPurpose.AI_RUNTIME,
            platform = platform,
            directory = "natives/llama-server/$platformDirectory",
            revision = "b10752",
            files = files,
            required = false,
            upstreamPrefixes = listOf("$ENGINE_PUBLISHED_PREFIX/$platformDirectory/b10752"),
        )
    }

    /**
     * Puts the engine group first when one exists, then one optional group per catalog model.
     */
    fun localAi(platform: AssetPlatform, catalog: LocalModelCatalog): List<AssetGroup> =
        listOfNotNull(llamaEngine(platform)) + catalog.models.map(::localModel)

    fun getRetiredDirectories(): List<RetiredAssetDirectory> = retiredDirectories

    /**
     * Every fixed group has platform ANY, so the filter keeps them all, and mapNotNull drops the
     * OCR group when eng has no hash.
     */
    fun required(platform: AssetPlatform): List<AssetGroup> = listOf(
        piiModel,
        embeddingModel,
        languageDetection,
        ocrLanguage(DEFAULT_OCR_LANGUAGE),
    ).mapNotNull { group -> group?.takeIf { it.platform == AssetPlatform.ANY || it.platform == platform } }

    /**
     * Lists the fixed groups plus one group per known OCR code, without the engine or local model
     * groups.
     */
    fun all(): List<AssetGroup> = listOf(
        piiModel,
        embeddingModel,
        languageDetection,
    ) + OcrAssets.EXPECTED_SHA256.keys.mapNotNull { ocrLanguage(it) }

    /**
     * Picks MACOS or WINDOWS from the os.name property; Linux, other systems and a missing
     * property map to ANY.
     */
    fun currentPlatform(): AssetPlatform {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("mac") -> AssetPlatform.MACOS
            os.contains("win") -> AssetPlatform.WINDOWS
            else -> AssetPlatform.ANY
        }
    }
}
