/*
 * Builds an ordered list of key/value facts about the running app, covering build, formats,
 * capabilities, AI route, workspace, support and limitations, and tags each fact with a source id
 * supplied by the caller. facts runs a fixed sequence of add calls into one list, so the output
 * order follows the code order. Format facts come from SupportedImportCatalog unless a parity
 * report is present and inconsistent. Missing inputs become "unknown" or "cannot confirm" rather
 * than being dropped, except for the team role.
 */
package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration

/**
 * Assembles the source-tagged [RuntimeFact] set from the product metadata, the import catalog and the
 * given [RuntimeFactInputs].
 */
class RuntimeFactsProvider(private val metadata: ProductMetadata) {

    fun facts(inputs: RuntimeFactInputs, authorityIdFor: (String) -> String): List<RuntimeFact> {
        val out = ArrayList<RuntimeFact>()
        // add calls authorityIdFor once per fact, so the callback must handle every key produced
        // here, including dynamic ones such as capabilities.unavailable.<tool> and
        // limitations.<i>.
        fun add(key: String, category: FactCategory, value: String) {
            out += RuntimeFact(key, category, value, authorityIdFor(key))
        }
        // Build/channel facts.
        add("app.name", FactCategory.BUILD, metadata.productName)
        add("app.version", FactCategory.BUILD, inputs.appVersion?.toString() ?: UNKNOWN)
        add("app.channel", FactCategory.BUILD, if (inputs.packaged) "packaged" else "development")
        add("app.platform", FactCategory.BUILD, inputs.platform)
        // Format/capability facts — fail closed to CANNOT_CONFIRM if the catalog parity report is inconsistent.
        if (inputs.catalogParity != null && !inputs.catalogParity.consistent) {
            // This branch emits no formats.mediaTypes or formats.ocr keys and adds
            // formats.driftReason instead. A null report takes the catalog branch.
            add("formats.families", FactCategory.FORMATS, CANNOT_CONFIRM)
            add("formats.extensions", FactCategory.FORMATS, CANNOT_CONFIRM)
            add("formats.driftReason", FactCategory.LIMITATIONS, "IMPORT_CATALOG_PARITY_FAILED")
        } else {
            add("formats.families", FactCategory.FORMATS, SupportedImportCatalog.familyKeys.joinToString(","))
            // Extensions are sorted, while media types keep catalog order with duplicates removed.
            // For example, two entries that share one media type list it only once.
            val extensions = SupportedImportCatalog.extensions.sorted().joinToString(",")
            val mediaTypes = SupportedImportCatalog.entries.map { it.mediaType }.distinct().joinToString(",")
            val ocr = SupportedImportCatalog.entries.filter { it.readMethod == ReadMethod.OCR }
            add("formats.extensions", FactCategory.FORMATS, extensions)
            add("formats.mediaTypes", FactCategory.FORMATS, mediaTypes)
            add("formats.ocr", FactCategory.FORMATS, ocr.joinToString(",") { it.type.name })
        }
        add("capabilities.available", FactCategory.CAPABILITIES, inputs.availableTools.sorted().joinToString(","))
        // toSortedMap emits the unavailable tools in key order, whatever the iteration order of
        // the map that was passed in.
        for ((tool, reason) in inputs.unavailableTools.toSortedMap()) {
            add("capabilities.unavailable.$tool", FactCategory.CAPABILITIES, reason)
        }
        // AI route + disclosure from the workspace AI configuration.
        val (route, disclosure) = routeDisclosure(inputs.aiConfiguration)
        add("ai.route", FactCategory.AI_ROUTE, route)
        add("ai.disclosure", FactCategory.AI_ROUTE, disclosure)
        add("workspace.type", FactCategory.WORKSPACE, inputs.workspaceType?.name ?: UNKNOWN)
        // A null role omits the fact entirely, unlike workspace.type, which falls back to
        // "unknown".
        inputs.teamRole?.let { add("workspace.role", FactCategory.WORKSPACE, it.name) }
        add("support.email", FactCategory.SUPPORT, metadata.supportEmail)
        add("support.helpUrl", FactCategory.SUPPORT, metadata.helpUrl)
        // Keys are index-based, so limitations ["a","b"] become limitations.0 = a and
        // limitations.1 = b.
        inputs.limitations.forEachIndexed { i, l -> add("limitations.$i", FactCategory.LIMITATIONS, l) }
        return out
    }

    /**
     * Each configuration kind maps to a route key paired with a fixed user-facing disclosure
     * sentence.
     */
    private fun routeDisclosure(configuration: WorkspaceAiConfiguration?): Pair<String, String> = when (configuration) {
        is WorkspaceAiConfiguration.DordatroAi -> "DORDATRO_AI" to "Questions and the passages needed to answer them are sent to the Dordatro AI service, which relays them to the model; your files stay on this device and nothing is used to train models."
        is WorkspaceAiConfiguration.OwnKey -> "OWN_KEY" to "Questions and the passages needed to answer them go directly to the model provider you configured with your own key; Dordatro servers never see them, except help-docs searches you allowed."
        is WorkspaceAiConfiguration.Local -> "LOCAL" to "Questions and the passages needed to answer them are answered by a model running on this device; nothing is sent to a server."
        is WorkspaceAiConfiguration.Unavailable -> "UNAVAILABLE" to "No AI route is configured; only local answers work."
        // An unknown configuration reports neither a route nor a disclosure claim.
        null -> UNKNOWN to CANNOT_CONFIRM
    }

    /**
     * These are public placeholder values, so callers can compare fact values against them to spot
     * unconfirmed facts.
     */
    companion object {
        const val UNKNOWN = "unknown"
        const val CANNOT_CONFIRM = "cannot confirm"
    }
}
