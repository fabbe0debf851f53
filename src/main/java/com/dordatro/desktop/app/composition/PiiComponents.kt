package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.assets.ReloadableAsset
import com.dordatro.desktop.core.data.knowledge.PiiDictionaryRepository
import com.dordatro.desktop.core.data.knowledge.PiiSpanRepository
import com.dordatro.desktop.core.pii.LanguageRouter
import com.dordatro.desktop.core.pii.OnnxTokenClassifier
import com.dordatro.desktop.core.pii.PiiDetectJob
import com.dordatro.desktop.core.pii.PiiDetector
import com.dordatro.desktop.core.pii.PiiDetectorStack
import com.dordatro.desktop.core.pii.ProtectedNamesService

/**
 * PII detection wiring: the detector stack, the carved spans and dictionary, the language router, the background
 * detect job, the protected-names service and the reloadable model assets behind them.
 */
class PiiComponents(
    val stack: PiiDetectorStack,
    val spans: PiiSpanRepository,
    val dictionary: PiiDictionaryRepository,
    val languageRouter: LanguageRouter,
    val detectJob: PiiDetectJob,
    val protectedNames: ProtectedNamesService,
    // Held so the host can check, warm, reload and free the model runtimes.
    private val model: ReloadableAsset<out PiiDetector>,
    private val languageModel: ReloadableAsset<out LanguageRouter>,
) : AutoCloseable {
    /**
     * This is read on every access, so it follows the stack's current detector version rather than
     * a value captured at construction.
     */
    val detectorVersion: String get() = stack.detectorVersion

    /** Whether the PII model is present and loadable. */
    val modelAvailable: Boolean get() = model.available

    /** Whether the general per-language detection model is present and loadable. */
    val languageDetectionAvailable: Boolean get() = languageModel.available

    /**
     * Loads the ONNX detection runtime now, so the first detection doesn't pay for it. Does nothing when the current
     * detector isn't ONNX-backed.
     */
    fun warmDetector() {
        (model.current as? OnnxTokenClassifier)?.warm()
    }

    /**
     * Reloads both model assets. Returns true when either model reloaded.
     */
    fun reloadAssets(): Boolean {
        // Both reloads run before the results are combined. Writing `model.reload() ||
        // languageModel.reload()` would skip the language reload whenever the detection reload
        // succeeds.
        val detectionModelLoaded = model.reload()
        val languageModelLoaded = languageModel.reload()
        return detectionModelLoaded || languageModelLoaded
    }

    override fun close() = model.close()
}
