package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Stable conversion aliases, e.g. `[PERSON-3f7a2c]`: the category plus a short hash of the
 * normalized surface, scoped to one brain. The brain id is hashed in, so the same surface
 * ("Stan", "stan  ") maps to the same alias within that brain and aliases of different brains
 * do not coincide by construction.
 */
object PiiAliases {

  /** Categories that converge to the shared `NAME` label; the rest use their own name. */
  val NAME_CATEGORIES = setOf(PiiCategory.PERSON, PiiCategory.ORGANIZATION,
      PiiCategory.LOCATION,
  )

  /** Shared `NAME` label for PERSON/ORG/LOCATION; otherwise the category's own name. */
  fun labelOf(category: PiiCategory): String =
      if (category in NAME_CATEGORIES) NAME_LABEL else category.name

  /**
   * The `[CATEGORY-hex]` alias for one detected surface. The hex is the first 3 bytes of a
   * SHA-256 digest over the brain id, the category name and the normalized surface.
   */
  fun alias(brainId: String, category: PiiCategory, surface: String): String {
    // Normalizing first makes "Stan" and "stan  " hash to the same hex within one brain.
    val hex = digest(brainId, category, normalizeSurface(surface))
    // The bracket carries the category name, not labelOf, so PERSON and LOCATION aliases stay
    // distinct here.
    return "[${category.name}-${hex}]"
  }

  /**
   * One keyed alias: `[LABEL-<8 hex>]` where the hex is the first 4 bytes of HMAC-SHA256 under
   * [secret], and LABEL is the shared `NAME` label for PERSON/LOCATION/ORG (so the type is not
   * exposed) or the category name otherwise.
   *
   * A positive [attempt] yields a different code for the same surface, for retrying after a
   * collision.
   */
  fun keyedAlias(
    secret: ByteArray,
    brainId: String,
    category: PiiCategory,
    surface: String,
    attempt: Int = 0,
  ): String {
    val label = labelOf(category)
    // A fresh Mac per call, because Mac instances are stateful and not safe to share across
    // threads.
    val mac = Mac.getInstance(HMAC).apply { init(SecretKeySpec(secret, HMAC)) }
    // Attempt 0 adds nothing to the input; retries append a " #n" marker.
    val macInput = "$brainId $label ${normalizeSurface(surface)}" +
        if (attempt > 0) " #$attempt" else ""
    // Keeps 8 / 2 = 4 bytes, so bytes 3f 7a 2c 01 give "3f7a2c01".
    val hex = mac.doFinal(macInput.encodeToByteArray())
        .take(KEYED_HEX_LENGTH / 2).joinToString("") { "%02x".format(it) }
    return "[${label}-${hex}]"
  }

  /** One random 32-byte secret per process from [SecureRandom], created on first use and never persisted. */
  val processSecret: ByteArray by lazy { ByteArray(SECRET_BYTES).also { SecureRandom().nextBytes(it) } }

  private const val HMAC = "HmacSHA256"
  private const val SECRET_BYTES = 32

  /** Matches a `[LABEL-hex]` alias with a 6-hex or 8-hex code. */
  val PLACEHOLDER = Regex("\\[([A-Z_]+)-([0-9a-f]{$HEX_LENGTH}(?:[0-9a-f]{2})?)]")

  /** Shared conversion-alias label for the PERSON/ORG/LOCATION bucket ([NAME_CATEGORIES]). */
  const val NAME_LABEL = "NAME"

  /** Hex width of [alias] codes. */
  private const val HEX_LENGTH = 6
  /** Hex width of [keyedAlias] codes. */
  private const val KEYED_HEX_LENGTH = 8

  /** Collapse case and whitespace so trivially different renderings share an alias. */
  fun normalizeSurface(surface: String): String {
    val nfkc = Normalizer.normalize(surface, Normalizer.Form.NFKC)
    // NFKC folds compatibility forms before lowercasing, and Locale.ROOT keeps the result
    // independent of the default locale. "  Stan\t Lee " becomes "stan lee".
    return WHITESPACE.replace(nfkc.lowercase(Locale.ROOT), " ").trim()
  }

  private fun digest(brainId: String, category: PiiCategory, normalized: String): String {
    // NUL separators keep field boundaries unambiguous, so shifting characters between brain id
    // and surface changes the input.
    val input = "$brainId\u0000${category.name}\u0000$normalized".encodeToByteArray()
    val hash = MessageDigest.getInstance("SHA-256").digest(input)
    // 6 / 2 = 3 bytes, giving six hex characters such as "3f7a2c".
    return hash.take(HEX_LENGTH / 2).joinToString("") { "%02x".format(it) }
  }

  private val WHITESPACE = Regex("\\s+")
}
