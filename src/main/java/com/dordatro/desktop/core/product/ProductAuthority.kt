package com.dordatro.desktop.core.product

import java.security.MessageDigest

/**
 * Allocates stable ids for the facts the product may state about itself.
 *
 * The same kind, key and value always map to the same id within one instance;
 * ids are handed out in order as `p_1`, `p_2`, and so on.
 */
public class ProductAuthority(
    // Upper bound on distinct ids; allocating beyond it throws.
    private val maxItems: Int = Int.MAX_VALUE,
) {
    private val ids = LinkedHashMap<String, String>()
    private val items = LinkedHashMap<String, ProductAuthorityItem>()

    @Synchronized
    public fun idFor(kind: String, key: String, value: String): String {
        // The value is hashed, so long values still give a short identity key; the same value
        // under another kind or key gets its own id.
        val identity = "$kind|$key|${sha256(value)}"
        ids[identity]?.let { return it }
        // Only new identities hit this check, so lookups of existing facts still succeed at the
        // limit.
        if (items.size >= maxItems) throw ProductAuthorityFullException(maxItems)
        // Ids follow insertion count: the third new fact becomes p_3.
        val id = "p_${items.size + 1}"
        ids[identity] = id
        items[id] = ProductAuthorityItem(id, kind, key, value)
        return id
    }

    @Synchronized
    public fun item(id: String): ProductAuthorityItem? = items[id]

    @get:Synchronized
    public val size: Int get() = items.size

    @get:Synchronized
    public val allIds: List<String> get() = items.keys.toList()

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
}
