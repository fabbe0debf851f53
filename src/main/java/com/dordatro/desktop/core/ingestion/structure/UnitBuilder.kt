/*
 * Turns a canonical document's blocks into an ordered list of built units: page units, a section
 * tree taken from heading paths, and one paragraph per block. The top-level build walks the blocks
 * in order. Before a block's paragraph it emits any pending pages up to that block's page and
 * creates missing sections for its heading path, then emits the trailing pages. Assembler keeps
 * drafts whose list index is their sequence, so parent links are stored as sequences and turned
 * into deterministic ids only at the end. Paragraphs add their character counts and text-kind
 * flags to their page draft, and these decide the page's extraction method.
 */
package com.dordatro.desktop.core.ingestion.structure

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.PageExtraction
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.UnitType
import java.security.MessageDigest

object UnitBuilder {

    // Page numbers are 1-based; every page up to the highest known page gets a PAGE unit.
    internal fun build(
        canonical: CanonicalDocument,
        identity: StructureIdentity,
    ): List<BuiltUnit> {
        val body = canonical.blocks
        // Blocks without a PDF anchor count as page 0, and an empty block list also gives 0.
        val maxAnchorPage = body.maxOfOrNull { (it.anchor as? SourceAnchor.PdfAnchor)?.pageNumber ?: 0 } ?: 0
        val hasPages = canonical.pages != null || maxAnchorPage > 0
        // Example: the report lists 3 pages and a block is anchored to page 5, so totalPages is 5.
        // A document with no report and no PDF anchors gets 0, so no page units.
        val totalPages = if (hasPages) maxOf(canonical.pages?.size ?: 0, maxAnchorPage) else 0
        val reportByNumber = canonical.pages?.associateBy { it.pageNumber }
        val assembler = Assembler(identity, reportByNumber)
        var nextPage = 1

        body.forEachIndexed { blockIndex, block ->
            val page = (block.anchor as? SourceAnchor.PdfAnchor)?.pageNumber
            if (page != null) {
                // Pages are emitted lazily, so each page unit comes before the first paragraph on
                // it. Example: blocks on pages 1 and 3 yield page 1, a paragraph, page 2, page 3,
                // a paragraph. A block on an already emitted page adds no pages.
                while (nextPage <= page) {
                    assembler.page(nextPage)
                    nextPage++
                }
            }
            // This must come before paragraph, which looks up the full heading path with getValue
            // and would throw if the section did not exist.
            assembler.ensureSections(block.headingPath)
            assembler.paragraph(blockIndex, block, page)
        }
        // Pages after the last anchored block, such as trailing blank pages, still get units.
        while (nextPage <= totalPages) {
            assembler.page(nextPage)
            nextPage++
        }
        return assembler.build()
    }

    private class Assembler(
        private val identity: StructureIdentity,
        private val pageReport: Map<Int, PageExtraction>?,
    ) {
        private class Draft(
            val type: UnitType,
            val sequence: Int,
            val parentSequence: Int?,
            val pageNumber: Int?,
            val level: Int?,
            val blockIndex: Int?,
            val text: String,
            val headingPath: List<String>,
            val anchor: SourceAnchor?,
            val ocr: Boolean = false,
            val rows: IntRange? = null,
        ) {
            /**
             * This is mutable so that page drafts can sum the text lengths of their paragraphs.
             */
            var charCount: Int = text.length
            var hasNativeTextChildren: Boolean = false
            var hasOcrTextChildren: Boolean = false
        }

        private val drafts = mutableListOf<Draft>()
        /**
         * Maps each heading prefix to its section's sequence, so each distinct prefix yields one
         * section that all later blocks share.
         */
        private val sectionsByPath = linkedMapOf<List<String>, Int>()
        private val pagesByNumber = hashMapOf<Int, Draft>()

        fun page(pageNumber: Int) {
            val draft = Draft(
                type = UnitType.PAGE,
                sequence = drafts.size,
                parentSequence = null,
                pageNumber = pageNumber,
                level = null,
                blockIndex = null,
                text = "",
                headingPath = emptyList(),
                anchor = null,
            )
            draft.charCount = 0
            drafts += draft
            pagesByNumber[pageNumber] = draft
        }

        fun ensureSections(path: List<String>) {
            for (depth in 1..path.size) {
                val prefix = path.subList(0, depth)
                if (prefix in sectionsByPath) continue
                // The shorter prefix was registered by an earlier iteration or call, so getValue
                // finds it. Example: for path [A, B] with [A] present, only [A, B] is created, at
                // level 2 with A's sequence as parent.
                val parent = if (depth == 1) null else sectionsByPath.getValue(path.subList(0, depth - 1))
                sectionsByPath[prefix] = drafts.size
                drafts += Draft(
                    type = UnitType.SECTION,
                    sequence = drafts.size,
                    parentSequence = parent,
                    pageNumber = null,
                    level = depth,
                    blockIndex = null,
                    text = path[depth - 1],
                    headingPath = prefix,
                    anchor = null,
                )
            }
        }

        fun paragraph(blockIndex: Int, block: SourceBlock, pageNumber: Int?) {
            val parent = if (block.headingPath.isNotEmpty()) sectionsByPath.getValue(block.headingPath) else null
            drafts += Draft(
                type = UnitType.PARAGRAPH,
                sequence = drafts.size,
                parentSequence = parent,
                pageNumber = pageNumber,
                level = null,
                blockIndex = blockIndex,
                text = block.text,
                headingPath = block.headingPath,
                anchor = block.anchor,
                ocr = block.ocr,
                rows = block.rows,
            )
            if (pageNumber != null) {
                // The page exists here because build emits pages up to this block's page first.
                pagesByNumber[pageNumber]?.let { page ->
                    page.charCount += block.text.length
                    // Blank text still adds to charCount but does not count as text evidence for
                    // the page.
                    if (block.text.isNotBlank()) {
                        if (block.ocr) page.hasOcrTextChildren = true else page.hasNativeTextChildren = true
                    }
                }
            }
        }

        fun build(): List<BuiltUnit> = drafts.map { draft ->
            val report = draft.pageNumber?.let { pageReport?.get(it) }
            val method = when (draft.type) {
                UnitType.PAGE -> pageMethod(draft, report)
                else -> when {
                    draft.text.isBlank() -> ExtractionMethod.EMPTY
                    draft.ocr -> ExtractionMethod.OCR
                    else -> ExtractionMethod.NATIVE
                }
            }
            // The id depends only on the version, type and sequence, so rebuilding the same
            // version in the same block order reproduces the same ids.
            val unit = AddressableUnit(
                id = UnitId.deterministic(identity.versionId, draft.type, draft.sequence),
                brainId = identity.brainId,
                documentId = identity.documentId,
                documentVersionId = identity.versionId,
                unitType = draft.type,
                unitSubclass = null,
                sequence = draft.sequence,
                parentUnitId = draft.parentSequence?.let { UnitId.deterministic(identity.versionId, UnitType.SECTION, it) },
                pageNumber = draft.pageNumber,
                level = draft.level,
                blockIndex = draft.blockIndex,
                text = draft.text,
                extractionMethod = method,
                hasImages = draft.type == UnitType.PAGE && (report?.hasImages == true),
                charCount = draft.charCount,
                contentHash = sha256Hex(draft.text),
            )
            BuiltUnit(
                unit = unit,
                headingPath = draft.headingPath,
                anchor = draft.anchor,
                pageLabel = if (draft.type == UnitType.PAGE) report?.label else null,
                rows = draft.rows,
            )
        }

        /**
         * The order sets precedence: a failed report wins even if paragraphs hold text, and native
         * evidence beats OCR. Example: the report has hasText false and one non-blank OCR
         * paragraph, so the result is OCR.
         */
        private fun pageMethod(draft: Draft, report: PageExtraction?): ExtractionMethod = when {
            report?.failed == true -> ExtractionMethod.FAILED
            report?.hasText == true || draft.hasNativeTextChildren -> ExtractionMethod.NATIVE
            draft.hasOcrTextChildren -> ExtractionMethod.OCR
            else -> ExtractionMethod.EMPTY
        }
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving a
     * 64-character string.
     */
    internal fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
}
