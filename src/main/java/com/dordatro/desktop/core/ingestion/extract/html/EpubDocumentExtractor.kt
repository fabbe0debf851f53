package com.dordatro.desktop.core.ingestion.extract.html

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.settings.IngestionConfig
import java.nio.file.Files
import java.nio.file.Path

/**
 * An EPUB — an EPUB zip contains ordinary HTML/XHTML content
 * documents in spine order. Read the zip, walk the OPF spine with
 * [EpubReader], and run each chapter through the shared
 * [HtmlBlockBuilder]. A chapter takes its table-of-contents title;
 * without one, the first heading found in the chapter, and failing
 * that its file name, so every block carries a heading path. The
 * `encryption.xml` check lives in [EpubReader].
 */
class EpubDocumentExtractor(
    private val config: IngestionConfig,
) : DocumentExtractor {
    override val id = "epub"
    override val version = 1
    override val supportedTypes = setOf(SupportedDocumentType.EPUB)

    /**
     * A missing file is reported as FileUnavailable here, before the zip open could fail and be
     * reported as ExtractionFailed.
     */
    override fun extract(source: Path): CanonicalDocument {
        if (!Files.exists(source)) throw DocumentException(DocumentError.FileUnavailable)

        val chapters = EpubReader(config).read(source)

        var indexedBlocks = 0
        val blocks = mutableListOf<SourceBlock>()
        for (chapter in chapters) {
            // A first pass without a document title, used only to find the chapter's first
            // heading. Its blocks are discarded, so each chapter is built twice.
            val header =
                HtmlBlockBuilder(firstOrdinal = indexedBlocks + 1)
                    .build(chapter.html)
            // Fallback example: "OEBPS/text/ch01.xhtml" gives "ch01".
            val title =
                chapter.title
                    ?: header.blocks
                        .firstOrNull { it.headingPath.isNotEmpty() }
                        ?.headingPath
                        ?.first()
                    ?: chapter.href.substringAfterLast('/').substringBeforeLast('.')

            // Indices run on across chapters. If chapter one yields 5 blocks, chapter two starts
            // at 6.
            val chapterBlocks =
                HtmlBlockBuilder(
                    basePath = listOf(title),
                    firstOrdinal = indexedBlocks + 1,
                ).build(chapter.html).blocks
            indexedBlocks += chapterBlocks.size
            blocks += chapterBlocks
        }

        // Also true when there are no blocks at all, such as an empty spine.
        if (blocks.all { it.text.isBlank() }) {
            throw DocumentException(DocumentError.NoExtractableText)
        }
        return CanonicalDocument(blocks)
    }
}
