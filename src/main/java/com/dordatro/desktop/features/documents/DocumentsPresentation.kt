package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.ingestion.ImportStage
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType
import com.dordatro.desktop.ui.Strings
import java.text.NumberFormat

// ---------------------------------------------------------------------------
// Pure presentation helpers — the row text mapping, unit-testable as plain
// calls. Every string a person reads lives here, next to the type it names;
// the composables only choose states, they never translate.
// ---------------------------------------------------------------------------

private const val BYTES_PER_KILOBYTE = 1024.0
private const val MIN_DISPLAYED_KILOBYTES = 0.1
private const val SIZE_FRACTION_DIGITS = 1

/**
 * "PDF · 2.1 MB" — the secondary row line. The type label is omitted when it
 * is empty, and the size is omitted when the byte count is not known.
 */
internal fun metadataLine(item: DocumentListItem): String {
    // Copied to a local so the null check below can smart-cast it; a property of another class
    // cannot be smart-cast.
    val fileSizeBytes = item.fileSizeBytes
    val size = if (fileSizeBytes != null) formatFileSize(fileSizeBytes) else null
    val typeLabel = item.typeLabel
    // An empty type label is dropped like a missing size, so the line may hold one part or be
    // empty with no stray separator.
    val parts = listOfNotNull(if (typeLabel.isNotEmpty()) typeLabel else null, size)
    // Two spaces around the dot on each side, e.g. "PDF  ·  2.1 MB".
    return parts.joinToString(separator = "  ·  ")
}

/**
 * Byte sizes in B, KB or MB (1024-based) with at most one decimal; kilobyte
 * values never show below 0.1 KB.
 */
internal fun formatFileSize(bytes: Long): String {
    // A fresh default-locale format on each call, so the decimal and grouping marks follow the
    // user's locale, e.g. "2,1 MB". One fraction digit, rounded half-even.
    val format = NumberFormat.getNumberInstance().apply { maximumFractionDigits = SIZE_FRACTION_DIGITS }
    return when {
        // The Long is widened to compare against the Double bounds. Anything under 1024, including
        // negative counts, is shown in whole bytes, e.g. "512 B".
        bytes < BYTES_PER_KILOBYTE -> "$bytes B"
        // 1024 up to 1,048,575 bytes are shown in KB, e.g. 1536 → "1.5 KB" and 1100 → "1.1 KB".
        bytes < BYTES_PER_KILOBYTE * BYTES_PER_KILOBYTE ->
            "${format.format(maxOf(bytes / BYTES_PER_KILOBYTE, MIN_DISPLAYED_KILOBYTES))} KB"
        else -> "${format.format(bytes / (BYTES_PER_KILOBYTE * BYTES_PER_KILOBYTE))} MB"
    }
}

/** In-flight rows show a progress indicator; others never do. */
internal fun isBusy(status: DocumentItemStatus): Boolean =
    status is DocumentItemStatus.InProgress ||
        status == DocumentItemStatus.ImportingUnowned ||
        status == DocumentItemStatus.RemoteSyncing ||
        status == DocumentItemStatus.RemoteIndexing

/** The user-facing status label for a library row's progress. */
internal fun statusLabel(status: DocumentItemStatus): String = when (status) {
    is DocumentItemStatus.InProgress -> stageLabel(status.stage)
    DocumentItemStatus.ImportingUnowned -> "Importing\u2026"
    DocumentItemStatus.RemoteSyncing -> "Syncing\u2026"
    DocumentItemStatus.RemoteIndexing -> "Indexing\u2026"
    DocumentItemStatus.Ready -> "Ready"
    is DocumentItemStatus.Failed -> failureMessage(status.errorCode)
    DocumentItemStatus.MissingAtSource -> "Deleted from Auto Sync"
}

/** Readable progress copy for a pipeline stage. */
internal fun stageLabel(stage: ImportStage): String = when (stage) {
    ImportStage.Queued -> "Queued\u2026"
    ImportStage.Copying -> "Copying\u2026"
    ImportStage.Extracting -> "Extracting\u2026"
    ImportStage.Chunking -> "Processing\u2026"
    ImportStage.Embedding -> "Indexing meaning\u2026"
    ImportStage.Indexing -> "Indexing\u2026"
    ImportStage.Fetching -> "Fetching\u2026"
    // A linked document reads the same as a finished import.
    ImportStage.Ready -> "Ready"
    is ImportStage.Linked -> "Ready"
    is ImportStage.Failed -> failureMessage(stage.error.code)
}

/**
 * A note about a document: what extraction could not read, or which
 * background job is running on it.
 */
internal fun noteLabel(note: DocumentNote): String = when (note) {
    is DocumentNote.Extraction ->
        if (note.pagesFailed > 0 && note.pagesWithoutText > 0) {
            // When both kinds of page trouble occur, their counts are summed into one combined
            // note rather than two.
            Strings.pagesUnreadableNote(note.pagesWithoutText + note.pagesFailed)
        } else if (note.pagesFailed > 0) {
            Strings.pagesFailedNote(note.pagesFailed)
        } else {
            // Also reached when both counts are zero.
            Strings.pagesWithoutTextNote(note.pagesWithoutText)
        }
    is DocumentNote.Job -> when (note.type) {
        // The when over the job type has no else branch, so every job type must have a label here
        // or this will not compile.
        ProcessingJobType.STRUCTURE_UPGRADE -> "Upgrading\u2026"
        ProcessingJobType.PII_DETECT -> "Protecting\u2026"
        ProcessingJobType.SUMMARIZE -> "Summarising\u2026"
        ProcessingJobType.OCR_UNIT -> "Recognising text\u2026"
        ProcessingJobType.DOCUMENT_DATES -> "Reading dates\u2026"
    }
}

/** Factual, specific copy for a non-success import outcome. */
internal fun noticeMessage(notice: ImportNotice): String = when (notice) {
    is ImportNotice.Duplicate -> Strings.duplicateNotice(notice.displayName)
    is ImportNotice.Rejected ->
        Strings.rejectedNotice(notice.displayName, failureMessage(notice.error.code))
    // A failure code keeps the specific reason in the aggregate line instead
    // of the generic one.
    is ImportNotice.Summary -> notice.errorCode
        ?.let { code -> Strings.rejectedSummary(notice.rejectedCount, failureMessage(code)) }
        ?: Strings.rejectedSummaryMixed(notice.rejectedCount)
}

/** Type labels of image files, in upper case. */
private val IMAGE_TYPE_LABELS = setOf("PNG", "JPG", "JPEG", "TIF", "TIFF")

/**
 * The failure line for one document, knowing what kind of file it was.
 *
 * A "no readable text" failure on an image gets its own explanation; every
 * other case uses the shared failure line.
 */
internal fun failureMessage(errorCode: String, typeLabel: String?): String =
    if (errorCode == DocumentError.NoExtractableText.code &&
        typeLabel?.uppercase() in IMAGE_TYPE_LABELS
    ) {
        "No words were found in this picture. Vantory reads the text inside images, so a photo or a drawing has nothing to read."
    } else {
        // Any other pairing falls back to the shared vocabulary, so a non-image with no text gets
        // the generic no-text line.
        failureMessage(errorCode)
    }

/** A stable error code → user-facing copy; the shared failure vocabulary. */
internal fun failureMessage(errorCode: String): String = when (errorCode) {
    // Codes not listed below fall through to the generic retry-or-delete line.
    DocumentError.UnsupportedFileType.code -> "This file type is not supported yet."
    DocumentError.FileUnavailable.code -> "The file could not be found or opened."
    DocumentError.FilePermissionDenied.code -> "Vantory was not allowed to read this file."
    DocumentError.NoExtractableText.code -> "No readable text was found in this file."
    DocumentError.UnsupportedEncoding.code -> "This file is not valid UTF-8 text."
    DocumentError.ImportInterrupted.code -> "The import was interrupted."
    DocumentError.FileTooLarge.code -> "This file is larger than the import limit."
    DocumentError.FolderEmpty.code -> "This folder holds nothing Vantory can read."
    DocumentError.FolderTooLarge.code ->
        "This folder holds too many files to add at once. Add a smaller folder, or the files you need."
    DocumentError.OcrUnavailable.code ->
        "Text recognition is not installed, so this image could not be read. Install it in Settings \u203a Downloads, then retry."
    DocumentError.PasswordRequired.code -> "This PDF is password-protected. Retry it and enter the password to add it."
    DocumentError.PasswordIncorrect.code -> "That password did not open this PDF. Retry to try another."
    DocumentError.ResourceLimitExceeded.code -> "This file has more content than Vantory can safely read."
    DocumentError.WebOffline.code -> "The page could not be reached. Check your connection and retry."
    DocumentError.WebHttpError.code -> "The website did not return the page."
    DocumentError.WebTooLarge.code -> "This page is larger than the import limit."
    DocumentError.WebTimeout.code -> "The page took too long to load."
    DocumentError.WebTooManyRedirects.code -> "The page redirected too many times."
    // The copy states the accepted form, since the code alone cannot tell the user what was wrong.
    DocumentError.WebInvalidUrl.code -> "Enter a full web address starting with http:// or https://."
    DocumentError.WebPrivateAddress.code ->
        "That address points at a private or local network, which Vantory does not fetch."
    DocumentError.WebUnsupportedContent.code -> "This address is not a web page or a PDF."
    else -> "The import failed. You can retry or delete this document."
}
