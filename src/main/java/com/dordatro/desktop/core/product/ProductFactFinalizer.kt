/*
 * Turns an exact product question plus runtime facts into one fixed-template answer. Facts are
 * indexed by key, a template is chosen by the question's kind, and every fact the chosen template
 * rests on is registered with the given ProductAuthority under kind "fact". Claim markers are then
 * stripped with ClaimDelimiters, and the plain text is wrapped in an ANSWERED payload alongside
 * the bound ids.
 */
package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.agent.finalize.ClaimDelimiters
import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.settings.ExactProductFactKind

/**
 * Renders a product-fact answer from fixed templates filled with runtime facts.
 *
 * Each rendering maps to exactly one [ExactProductFactKind], and every fact
 * used is registered with the given [ProductAuthority].
 */
public class ProductFactFinalizer(private val metadata: ProductMetadata) {

    public fun render(
        question: ExactProductQuestion,
        facts: List<RuntimeFact>,
        authority: ProductAuthority,
    ): ProductFactAnswer {
        // On duplicate keys the last fact wins, and getValue below throws NoSuchElementException
        // when a required key is absent.
        val byKey = facts.associateBy { it.key }
        // Identical key and value pairs reuse the authority's existing id across calls.
        fun bind(fact: RuntimeFact): String = authority.idFor("fact", fact.key, fact.value)

        val markdown: String
        val ids: List<String>
        when (question.kind) {
            ExactProductFactKind.SUPPORTED_FORMATS -> {
                val families = byKey.getValue("formats.families")
                // Separators are widened without trimming, so "pdf,docx" becomes "pdf, docx".
                val labels = families.value.split(',').joinToString(", ")
                markdown = if (families.value == "cannot confirm")
                    "[[c1|Dordatro cannot confirm its importable formats in this build.]]"
                else "[[c1|Dordatro can import these file families: $labels.]]"
                ids = listOf(bind(families))
            }

            ExactProductFactKind.FORMAT_SUPPORT -> {
                val extensions = byKey.getValue("formats.extensions")
                // A null format becomes an empty string and is checked like any other extension.
                val format = question.format.orEmpty()
                markdown = if (extensions.value == "cannot confirm")
                    "[[c1|Dordatro cannot confirm whether .$format files are supported in this build.]]"
                else {
                    // Both the enum and the runtime list must accept the extension, and matching
                    // is exact: "docx" matches within "pdf,docx" but not within "pdf, docx".
                    val supported = SupportedDocumentType.forExtension(format) != null &&
                        extensions.value.split(',').contains(format)
                    if (supported) "[[c1|Yes, Dordatro can import .$format files.]]"
                    else "[[c1|No, .$format files are not an importable format in this build.]]"
                }
                // Bound even for a "no" answer, because that answer also rests on the extension
                // list.
                ids = listOf(bind(extensions))
            }

            ExactProductFactKind.SUPPORT_CONTACT -> {
                val email = byKey.getValue("support.email")
                val url = byKey.getValue("support.helpUrl")
                // The help link is only shown when it is an allowed link.
                val link = url.value.takeIf { metadata.isAllowedLink(it) }
                val helpLink = if (link != null) " [[c2|Help articles are at $link.]]" else ""
                markdown = "[[c1|You can reach Dordatro support at ${email.value}.]]$helpLink"
                // The help URL is bound only when its link is shown, so this list holds one or two
                // ids.
                ids = listOfNotNull(bind(email), if (link != null) bind(url) else null)
            }

            ExactProductFactKind.APP_VERSION -> {
                val version = byKey.getValue("app.version")
                markdown = if (version.value == "unknown")
                    "[[c1|This is a development build of Dordatro without a stamped version.]]"
                else "[[c1|You are running Dordatro ${version.value}.]]"
                ids = listOf(bind(version))
            }
        }

        // Remove the claim markers before building the payload text.
        val stripped = ClaimDelimiters.strip(markdown)
        // The payload carries only the marker-free text; the ids come from the bind calls, not
        // from parsing markers.
        return ProductFactAnswer(
            payload = AcceptedPayload.Answer(
                stripped.mapped.text,
                emptyList(),
                AnswerCategory.ANSWERED,
            ),
            authorityIds = ids,
        )
    }
}
