package com.dordatro.desktop.core.product

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Product metadata: product-level facts plus the prefixes a UI link may use.
 */
@Serializable
data class ProductMetadata(
    val metadataVersion: Int,
    val productName: String,
    val supportEmail: String,
    /** Anchor the help links point at. */
    val helpUrl: String,
    /** The only prefixes a metadata-driven link may use. */
    val allowedLinkPrefixes: List<String>,
) {
    /**
     * These checks also run when JSON is decoded, so a bad resource fails inside loadResource
     * rather than later.
     */
    init {
        require(metadataVersion >= 1) { "metadata version starts at 1" }
        require(EMAIL.matches(supportEmail)) { "support email must be a plain address" }
        require(helpUrl.startsWith("https://")) { "help URL must be https" }
        // An empty list is rejected here; with no prefixes, every link would fail the allow-list.
        require(allowedLinkPrefixes.isNotEmpty() && allowedLinkPrefixes.all { it.startsWith("https://") }) {
            "link prefixes must be https"
        }
        // The help URL itself must pass the link allow-list.
        require(allowedLinkPrefixes.any { helpUrl.startsWith(it) }) {
            "the help URL must be allow-listed"
        }
    }

    /**
     * Whether [url] may be opened from a metadata-driven link.
     *
     * Prefix match plus a rejection of any `@`, so a URL carrying a user-info part followed by
     * another host cannot pass the prefix check.
     */
    fun isAllowedLink(url: String): Boolean =
        allowedLinkPrefixes.any { url.startsWith(it) } && !url.contains('@')

    companion object {
        /** Classpath location of the bundled metadata. */
        const val RESOURCE_PATH = "/product/metadata.json"

        private val EMAIL = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

        /**
         * The metadata for this release, baked into the code.
         */
        val CURRENT: ProductMetadata = ProductMetadata(
            metadataVersion = 1,
            productName = "Quillmark",
            supportEmail = "support@quillmark.example",
            helpUrl = "https://quillmark.example/docs",
            allowedLinkPrefixes = listOf("https://quillmark.example/", "https://www.quillmark.example/"),
        )

        /**
         * The bundled resource, or `null` if no resource is found at [path].
         */
        fun loadResource(path: String = RESOURCE_PATH): ProductMetadata? {
            // The leading slash resolves from the classpath root. Only a missing resource yields
            // null.
            val stream = ProductMetadata::class.java.getResourceAsStream(path) ?: return null
            val text = stream.use { it.readBytes().decodeToString() }
            // Unknown keys throw instead of being dropped, so a present but invalid file throws
            // rather than returning null.
            return Json { ignoreUnknownKeys = false }.decodeFromString(serializer(), text)
        }
    }
}
