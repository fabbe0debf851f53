/*
 * Builds the text people read from counts, instants, enums and error codes, and holds fixed lines
 * shared across screens. Composed lines lean on a few private helpers: count for a localized
 * number with a singular or plural noun, number for grouped digits alone, dateOf and dateTimeOf
 * for instants in the system zone and format locale, tokenWords for upper-case codes, and names
 * for joining lists. Formatters are built per call from the JVM defaults, so a changed locale or
 * zone shows on the next call. Enum mappings are exhaustive whens, except syncErrorText, which has
 * a fallback.
 */
package com.dordatro.desktop.ui

import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.ProviderProblem
import com.dordatro.desktop.core.ai.agent.IneligibilityReason
import com.dordatro.desktop.core.ai.dordatro.UsageWarning
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.assets.AssetPurpose
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.billing.PlanTier
import com.dordatro.desktop.core.domain.chat.ChatDayGroup
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.search.assemble.PageKind
import com.dordatro.desktop.core.search.evidence.RetrievalStatus
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import com.dordatro.desktop.core.update.UpdateError
import com.dordatro.desktop.ui.components.ColumnKind
import com.dordatro.desktop.ui.components.StepState
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The app's person-facing sentences that take values, in one place: counts with their plurals,
 * dates and times in the machine's own zone and locale, and the lines that name a code or a state.
 * Fixed one-off lines stay literal at their call sites; what is here is shared, counted or
 * composed.
 */
object Strings {

    // ---- Fixed lines used from more than one place or named by the callers ----

    const val Loading: String = "Loading\u2026"
    /**
     * const values are inlined into their call sites at compile time, so changing one means
     * rebuilding every caller.
     */
    const val ASK_OPEN_DOCUMENT: String = "Open Document"
    const val DOCUMENTS_EMPTY_BODY: String =
        "Add files or a web page. Dordatro reads them on this computer and makes them searchable."
    const val OPERATION_ERROR: String = "That didn't work. Nothing was changed. Try again."
    const val TEAM_DEVICES_SCOPE_NOTICE: String =
        "These are the computers registered to this Team. Devices on your personal account are listed in Settings \u203a Plan & Billing."
    const val localAiConfirmBody: String =
        "The model is downloaded once and runs on this computer. Your questions and documents stay here."
    const val teamRemoveConfirmBody: String =
        "They lose access to this Team's Brains on every computer. Their seat is freed. You can invite them again later."

    /**
     * A plain val, because const holds only primitives and String; callers get the file kinds in
     * this order.
     */
    val ONBOARDING_FILE_KINDS: List<String> =
        listOf("PDF", "Word", "PowerPoint", "Excel", "Markdown", "Text", "CSV", "HTML", "EPUB", "Images")
    const val OnboardingAddDocumentsTitle: String = "Add a few documents"
    const val OnboardingAddDocumentsBody: String =
        "Choose files or a folder you want to ask about. Dordatro reads them on this computer."
    const val OnboardingChooseFolder: String = "Choose Folder\u2026"
    const val OnboardingSafeNote: String =
        "Your files stay where they are. Dordatro keeps its own copy to search and never changes the originals."

    // ---- Counts, times and dates ----

    private fun count(n: Number, one: String, many: String = one + "s"): String =
        "${NumberFormat.getIntegerInstance().format(n)} ${if (n.toLong() == 1L) one else many}"

    /**
     * count, just above, prints the grouped number and picks the noun by n.toLong() == 1L, with
     * the plural defaulting to the noun plus s: count(1, "Brain") gives "1 Brain", and count(1200,
     * "file") gives "1,200 files" in English. number gives only the grouped digits, with no noun.
     */
    private fun number(n: Number): String = NumberFormat.getIntegerInstance().format(n)

    /**
     * Medium date in the system zone and the format locale, which may differ from the display
     * locale. The zone decides the day: 23:30 UTC reads as the next day in a zone two hours ahead.
     */
    private fun dateOf(at: Instant): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(Locale.getDefault(Locale.Category.FORMAT))
            .format(at.atZone(ZoneId.systemDefault()))

    /**
     * Adds a short time to the medium date; used where the hour matters, as in
     * errorAiTrialDayLimit, aiTrialDayMeter and aiOwnKeyVerified.
     */
    private fun dateTimeOf(at: Instant): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.getDefault(Locale.Category.FORMAT))
            .format(at.atZone(ZoneId.systemDefault()))

    /** An upper-case token such as `PAYMENT_PAST_DUE` read as words: "Payment past due". */
    private fun tokenWords(token: String): String =
        token.trim().lowercase().replace('_', ' ').replace('-', ' ')
            .replaceFirstChar { it.titlecase() }
            .ifEmpty { "Unknown" }

    /** A list of names read as a sentence: "A", "A and B", "A, B and C". */
    private fun names(items: List<String>): String = when (items.size) {
        // Zero items give an empty string; two items join with "and" and no comma.
        0 -> ""
        1 -> items[0]
        else -> items.dropLast(1).joinToString(", ") + " and " + items.last()
    }

    /** How long ago [at] was, from [now], in words: "just now", "5 minutes ago", "yesterday". */
    fun relativeTime(at: Instant, now: Instant): String {
        val elapsed = Duration.between(at, now)
        // A negative span, meaning an instant after now, also reads "just now": 59 seconds back is
        // "just now", and 61 seconds is "1 minute ago".
        if (elapsed.isNegative || elapsed.toMinutes() < 1) return "just now"
        if (elapsed.toMinutes() < 60) return "${count(elapsed.toMinutes(), "minute")} ago"
        // Units truncate: 119 minutes back gives "1 hour ago", and 23 hours 59 minutes gives "23
        // hours ago".
        if (elapsed.toHours() < 24) return "${count(elapsed.toHours(), "hour")} ago"
        // From 24 hours on, the count switches to local calendar days between the two dates in the
        // system zone. Example: at 10:00 on a Wednesday, 22:00 on Monday is 36 hours back but two
        // local days apart, so it reads "2 days ago"; 25 hours back, on the previous date, reads
        // "yesterday".
        val zone = ZoneId.systemDefault()
        val days = Duration.between(
            LocalDate.ofInstant(at, zone).atStartOfDay(zone),
            LocalDate.ofInstant(now, zone).atStartOfDay(zone),
        ).toDays()
        return when {
            days <= 1 -> "yesterday"
            // Two to six calendar days read "N days ago"; seven or more switch to "on" plus the
            // medium date from dateOf.
            days < 7 -> "$days days ago"
            else -> "on ${dateOf(at)}"
        }
    }

    /** A short stamp for lists: "now", "12m", "3h", "2d", then the date. */
    fun compactWhen(at: Instant, now: Instant): String {
        val elapsed = Duration.between(at, now)
        // Unlike relativeTime, days here are whole 24-hour blocks, not calendar days, and every
        // unit truncates: 90 minutes is "1h", 47 hours is "1d", and 6 days 23 hours is "6d". From
        // seven days on, the stamp is the day and abbreviated month with no year, in the format
        // locale and system zone.
        return when {
            elapsed.isNegative || elapsed.toMinutes() < 1 -> "now"
            elapsed.toMinutes() < 60 -> "${elapsed.toMinutes()}m"
            elapsed.toHours() < 24 -> "${elapsed.toHours()}h"
            elapsed.toDays() < 7 -> "${elapsed.toDays()}d"
            else -> DateTimeFormatter.ofPattern("d MMM", Locale.getDefault(Locale.Category.FORMAT))
                .format(at.atZone(ZoneId.systemDefault()))
        }
    }

    /**
     * Thresholds step by powers of 1024. Sizes below 1024 bytes go through count, so 1 gives "1
     * byte" and 1023 gives "1,023 bytes"; 1,572,864 bytes gives "1.5 MB", and 3,221,225,472 gives
     * "3.00 GB".
     */
    fun fileSize(bytes: Long): String = when {
        bytes < 1024L -> count(bytes, "byte")
        // Adding 1023 before the division rounds up: 1025 bytes is 2 KB, and 1,048,575 bytes stays
        // at 1024 KB rather than moving to MB.
        bytes < 1024L * 1024L -> "${(bytes + 1023L) / 1024L} KB"
        // MB and GB round to one and two decimals using the default locale's separator, so a comma
        // appears in locales that use one.
        bytes < 1024L * 1024L * 1024L -> String.format(Locale.getDefault(), "%.1f MB", bytes / 1_048_576.0)
        else -> String.format(Locale.getDefault(), "%.2f GB", bytes / 1_073_741_824.0)
    }

    // ---- Document dates ----

    fun dateDated(value: String): String = "dated $value"
    /**
     * The document-date lines wrap a date the caller has already formatted; only the wording about
     * where it came from is added here.
     */
    fun dateFileDate(value: String): String = "file date $value"
    fun dateFromFilename(value: String): String = "$value, from the filename"
    fun dateFileModified(value: String): String = "file modified $value"
    fun dateSetByYou(value: String): String = "$value, set by you"
    /**
     * Quarter and year are printed as plain ints, bypassing NumberFormat, so a year never gets a
     * grouping separator; no range is checked.
     */
    fun dateQuarter(quarter: Int, year: Int): String = "Q$quarter $year"
    fun dateWithImported(label: String, importedOn: String): String = "$label \u00b7 imported $importedOn"
    fun setDateCurrent(label: String): String = "Now: $label"

    // ---- Home, Brains and the library ----

    fun brainCount(brains: Int): String = count(brains, "Brain")
    fun documentCount(documents: Int): String = count(documents, "document")
    /**
     * Brains and documents always show, even at zero; volumes and unreadable show only when
     * positive. Example: (2, 1, 3, 0) gives "2 Brains · 1 document · 3 unreadable". The unreadable
     * figure is printed raw, without grouping.
     */
    fun libraryHoldings(brains: Int, documents: Int, unreadable: Int = 0, volumes: Int = 0): String =
        listOfNotNull(
            count(brains, "Brain"),
            count(documents, "document"),
            count(volumes, "volume").takeIf { volumes > 0 },
            "$unreadable unreadable".takeIf { unreadable > 0 },
        ).joinToString(" \u00b7 ")
    fun homeLibraryLine(brains: Int, documents: Int, lastOpened: String): String =
        "${count(brains, "Brain")} \u00b7 ${count(documents, "document")} \u00b7 last opened $lastOpened"
    /**
     * Unreadable is appended only when positive: (10, 2) gives "10 documents · 2 unreadable", and
     * (10, 0) gives "10 documents".
     */
    fun brainHoldings(total: Int, unreadable: Int): String =
        if (unreadable > 0) "${count(total, "document")} \u00b7 $unreadable unreadable" else count(total, "document")
    fun homeHoldingsOpened(total: Int, opened: String): String = "${count(total, "document")} \u00b7 opened $opened"
    /**
     * Reads Instant.now() on every call, so the wording moves on only when this is called again.
     */
    fun brainOpened(at: Instant): String = "Opened ${relativeTime(at, Instant.now())}"
    fun homeUnreadableMark(unreadable: Int): String = "$unreadable unreadable"
    /**
     * Counts files rather than documents: (1, "Notes") gives "1 file in Notes could not be read."
     */
    fun homeAttention(unreadable: Int, brain: String): String =
        "${count(unreadable, "file")} in $brain could not be read."
    fun homeAttentionDismiss(brain: String): String = "Dismiss the notice about $brain"
    fun brainCardOpen(brain: String): String = "Open $brain"
    fun brainDeleted(brain: String): String = "$brain was deleted."
    fun deleteConfirmation(brain: String): String =
        "Delete \u201c$brain\u201d? Its documents and chats are removed from this computer. This can't be undone."
    /**
     * A null or zero count drops the clause, so an unknown size never reads as zero documents:
     * ("Notes", 3) gives "Deleting Notes and its 3 documents…".
     */
    fun deletingBrain(brain: String, documents: Int?): String =
        if (documents != null && documents > 0) "Deleting $brain and its ${count(documents, "document")}\u2026"
        else "Deleting $brain\u2026"
    /**
     * Known family keys get reader-facing names, any other key goes through tokenWords, and names
     * joins the result. Example: ["PDF", "DELIMITED", "NEW_KIND"] gives "Reads PDF, CSV and TSV
     * and New kind."
     */
    fun brainFormats(familyKeys: List<String>): String =
        "Reads " + names(familyKeys.map { key ->
            when (key) {
                "PDF" -> "PDF"
                "MARKDOWN" -> "Markdown"
                "TEXT" -> "plain text"
                "DELIMITED" -> "CSV and TSV"
                "RTF" -> "RTF"
                "WORD" -> "Word"
                "POWERPOINT" -> "PowerPoint"
                "EXCEL" -> "Excel"
                "HTML" -> "web pages"
                "EPUB" -> "EPUB"
                "IMAGE" -> "images"
                else -> tokenWords(key)
            }
        }) + "."
    /**
     * Counts pinned chats, not Brains: 1 gives "1 chat", and 3 gives "3 chats".
     */
    fun brainPinnedTop(pinned: Int): String = count(pinned, "chat")
    /**
     * An empty updated string leaves just "Pinned", with no trailing separator.
     */
    fun brainPinnedKicker(updated: String): String = if (updated.isEmpty()) "Pinned" else "Pinned \u00b7 $updated"
    fun brainReading(position: Int, total: Int, name: String): String = "Reading file $position of $total: $name"
    /**
     * A null updated drops the clause: (4, null) gives "4 documents".
     */
    fun brainUpdated(documents: Int, updated: String?): String =
        if (updated == null) count(documents, "document") else "${count(documents, "document")} \u00b7 updated $updated"
    fun chatPinLabel(title: String, pinned: Boolean): String = if (pinned) "Unpin $title" else "Pin $title"
    fun sortButtonLabel(order: String): String = "Sort: $order"
    fun dropToAddTo(brain: String): String = "Drop to add to $brain"
    fun dropNotAllowed(brain: String): String = "Only a manager of $brain can add files to it."
    /**
     * Exhaustive over PiiCategory. hiddenPlaceholderLabel reuses these labels, so a change here
     * also renames the numbered placeholders, such as "Email address 2".
     */
    fun piiCategoryLabel(category: PiiCategory): String = when (category) {
        PiiCategory.PERSON -> "Person"
        PiiCategory.ORGANIZATION -> "Organization"
        PiiCategory.LOCATION -> "Place"
        PiiCategory.ADDRESS -> "Address"
        PiiCategory.EMAIL -> "Email address"
        PiiCategory.PHONE -> "Phone number"
        PiiCategory.CREDIT_CARD -> "Card number"
        PiiCategory.IBAN -> "IBAN"
        PiiCategory.IP_ADDRESS -> "IP address"
        PiiCategory.URL -> "Web address"
        PiiCategory.DATE -> "Date"
        PiiCategory.AGE -> "Age"
        PiiCategory.PASSWORD -> "Password"
        PiiCategory.USERNAME -> "User name"
        PiiCategory.SSN -> "Social Security number"
        PiiCategory.AADHAAR -> "Aadhaar number"
        PiiCategory.PAN -> "PAN"
        PiiCategory.IFSC -> "IFSC code"
        PiiCategory.UPI -> "UPI ID"
        PiiCategory.FINANCIAL -> "Financial detail"
        PiiCategory.OTHER -> "Other"
    }
    fun protectedNameRemoveDescription(term: String): String = "Remove $term from protected names"

    // ---- Documents ----

    fun filesSearchPlaceholder(files: Int): String = "Search ${count(files, "file")}"
    fun filesNoMatch(query: String): String = "No file matches \u201c$query\u201d."
    fun documentDeleteConfirmation(name: String): String =
        "Delete \u201c$name\u201d from this Brain? The original file on your computer is not touched."
    fun moreActionsLabel(name: String): String = "More actions for $name"
    fun duplicateNotice(name: String): String = "$name is already in this Brain."
    fun rejectedNotice(name: String, reason: String): String = "$name wasn't added. $reason"
    /**
     * The Int parameter named count does not block the call count(count, "file"): an Int has no
     * invoke, so the call still reaches the private function. (3, reason) gives "3 files weren't
     * added." followed by the reason.
     */
    fun rejectedSummary(count: Int, reason: String): String = "${count(count, "file")} weren't added. $reason"
    fun rejectedSummaryMixed(count: Int): String =
        "${count(count, "file")} weren't added. Open each for the reason."
    /**
     * Three page notes for different causes, each pluralizing page through count: 2 gives "2 pages
     * could not be read."
     */
    fun pagesUnreadableNote(pages: Int): String = "${count(pages, "page")} could not be read."
    fun pagesFailedNote(pages: Int): String = "${count(pages, "page")} failed to read."
    fun pagesWithoutTextNote(pages: Int): String = "${count(pages, "page")} had no text to read."
    /**
     * With failures, (4, 1) gives "4 documents ready, 1 could not be read."; with none, the line
     * says the ready documents can be asked about.
     */
    fun indexingFinished(ready: Int, failed: Int): String =
        if (failed > 0) "${count(ready, "document")} ready, $failed could not be read."
        else "${count(ready, "document")} ready to ask about."

    // ---- Auto-sync and classic import ----

    fun autoSyncAdding(done: Int, total: Int): String = "adding $done of $total"
    /**
     * The counts here and in autoSyncAdding are printed raw, with no noun and no grouping; the
     * file lines below go through count.
     */
    fun autoSyncAlreadyHere(count: Int): String = "$count already here"
    fun autoSyncChecked(whenText: String): String = "Checked $whenText"
    fun autoSyncCheckedWith(whenText: String, summary: String): String = "Checked $whenText \u00b7 $summary"
    fun autoSyncFilesAdded(count: Int): String = "${count(count, "file")} added"
    fun autoSyncFilesUpdated(count: Int): String = "${count(count, "file")} updated"
    fun autoSyncFilesDeleted(count: Int): String = "${count(count, "file")} gone from the folder"
    fun autoSyncUnlinkConfirmation(folder: String): String =
        "Stop syncing \u201c$folder\u201d? Documents already added stay in this Brain."
    /**
     * (2, 10, 8, 2) gives "2 Brains with 10 files: 8 found on this computer, 2 missing."; with
     * none missing, the line ends after "computer".
     */
    fun classicImportPreview(brains: Int, files: Int, found: Int, missing: Int): String =
        "${count(brains, "Brain")} with ${count(files, "file")}: $found found on this computer" +
            if (missing > 0) ", $missing missing." else "."
    fun classicImportBrainRow(files: Int, found: Int): String = "${count(files, "file")}, $found found"
    fun classicImportIgnoredLines(lines: Int): String = "${count(lines, "line")} could not be read and will be skipped."

    // ---- Ask ----

    fun askRouteBadge(route: String): String = "Answering with $route"
    /**
     * Exhaustive over AiRoute, so a new route needs its short name here before the code compiles.
     */
    fun aiRouteShortName(route: AiRoute): String = when (route) {
        AiRoute.DORDATRO_AI -> "Dordatro AI"
        AiRoute.OWN_KEY -> "My Own AI Account"
        AiRoute.LOCAL -> "On This Computer"
    }
    fun askOwnKeyBadge(provider: String, model: String): String = "$provider \u00b7 $model"
    /**
     * names joins the scope: ["A", "B", "C"] gives "Ask about A, B and C."
     */
    fun askStartScope(scope: List<String>): String = "Ask about ${names(scope)}."
    /**
     * An empty scope gives the generic line; otherwise the scope is named, as in "Nothing in A and
     * B is searchable yet."
     */
    fun askStartScopeEmpty(scope: List<String>): String =
        if (scope.isEmpty()) "Nothing is searchable yet. Add documents to ask about them."
        else "Nothing in ${names(scope)} is searchable yet. Add documents to ask about them."
    fun askScopeRemove(name: String): String = "Remove $name from this question"
    fun askScopeDocumentMissing(name: String): String = "$name (no longer here)"
    fun askScopeDocumentNotReady(name: String): String = "$name (still reading)"
    fun askDeleteThreadConfirmation(title: String): String = "Delete \u201c$title\u201d? This can't be undone."
    fun askChoiceReply(number: Int, choice: String): String = "$number. $choice"
    /**
     * Only the scoped total carries a noun: (2, 5) gives "Quoted 2 of 5 files".
     */
    fun askSourcesUsed(citedFiles: Int, scopedFiles: Int): String = "Quoted $citedFiles of ${count(scopedFiles, "file")}"
    fun askSourceInBrain(brain: String, range: String): String = "$brain \u00b7 $range"
    fun askPassageOpen(source: String): String = "Open source $source"
    fun askPassagesShowAll(count: Int): String = "Show all $count passages"
    fun askActivitySourcesChanged(lost: Int): String =
        "${count(lost, "source")} changed while this answer was written. Quotes from them may be out of date."
    /**
     * The unreadable part is joined with a middle dot only when positive: (2, 6, 1) gives "Quoted
     * 2 of 6 files · 1 unreadable".
     */
    fun askCoverageLine(cited: Int, total: Int, unreadable: Int): String =
        "Quoted $cited of ${count(total, "file")}" + if (unreadable > 0) " \u00b7 $unreadable unreadable" else ""
    /**
     * The longer form of the coverage line: (2, 6, 1) gives "The answer quotes 2 of the 6 files it
     * could search. 1 file could not be read."
     */
    fun askCoverageDescription(cited: Int, total: Int, unreadable: Int): String =
        "The answer quotes $cited of the ${count(total, "file")} it could search." +
            if (unreadable > 0) " ${count(unreadable, "file")} could not be read." else ""
    /**
     * Locale.ROOT fixes a dot as the decimal separator whatever the user's locale, while the
     * request count still follows that locale. (1534, 3) gives "Answer shown after 1.5 s · 3 model
     * requests"; a null count drops the second part.
     */
    fun askDebugAnswerTime(sendToVisibleMs: Long, modelRequests: Long?): String =
        String.format(Locale.ROOT, "Answer shown after %.1f s", sendToVisibleMs / 1000.0) +
            (modelRequests?.let { " \u00b7 ${count(it, "model request")}" } ?: "")
    fun askRateNoteCount(count: Int, limit: Int): String = "$count / $limit"
    /**
     * Chooses the file manager wording from the lowercased os.name property, testing "mac" before
     * "win"; an absent property reads as empty and gets the generic label.
     */
    fun askSaveDocumentReveal(): String {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.contains("mac") -> "Show in Finder"
            os.contains("win") -> "Show in Explorer"
            else -> "Show in Folder"
        }
    }
    /**
     * Four bullets are placed in front of the kept ending, so only that tail shows.
     */
    fun askHiddenMaskedEnding(ending: String): String = "\u2022\u2022\u2022\u2022 $ending"
    fun askHiddenNotListed(count: Int): String = "${count(count, "more detail")} hidden but not listed here."
    fun hiddenCountLine(total: Int): String = "${count(total, "detail")} hidden"
    fun hiddenMarkerDescription(total: Int): String = "Review the ${count(total, "detail")} hidden from the cloud AI"
    fun hiddenPlaceholderLabel(category: PiiCategory, n: Int): String = "${piiCategoryLabel(category)} $n"
    fun hiddenSentAs(placeholder: String): String = "Sent as $placeholder"
    fun hiddenFilterLabel(group: String, count: Int): String = "$group ($count)"
    /**
     * The two attestation states share a line, so both send the user to test the connection again.
     */
    fun askModelIneligible(reason: IneligibilityReason): String = when (reason) {
        IneligibilityReason.NO_NATIVE_TOOL_USE ->
            "This model can't read your documents step by step. Choose another model in Settings \u203a AI."
        IneligibilityReason.RELAY_PROTOCOL_UNSUPPORTED ->
            "This provider's connection can't carry the steps Dordatro needs. Choose another provider or model in Settings \u203a AI."
        IneligibilityReason.NOT_ATTESTED ->
            "This model hasn't been checked yet. Test the connection in Settings \u203a AI, then ask again."
        IneligibilityReason.ATTESTATION_EXPIRED, IneligibilityReason.ATTESTATION_STALE ->
            "This model's last check is out of date. Test the connection again in Settings \u203a AI."
    }
    /**
     * Used and allowance go through number, so 8000 of 10000 reads "8,000 of 10,000" in English;
     * the reset shows as a medium date.
     */
    fun askUsageAt80(used: Long, allowance: Long, resetsAt: Instant): String =
        "You've used ${number(used)} of ${number(allowance)} this period. It resets on ${dateOf(resetsAt)}."
    fun askUsageExhausted(resetsAt: Instant): String =
        "You've used all the AI included this period. It resets on ${dateOf(resetsAt)}."
    fun threadGroupLabel(group: ChatDayGroup): String = when (group) {
        ChatDayGroup.TODAY -> "Today"
        ChatDayGroup.YESTERDAY -> "Yesterday"
        ChatDayGroup.PREVIOUS_7_DAYS -> "Previous 7 Days"
        ChatDayGroup.EARLIER -> "Earlier"
    }
    fun citationMarkerLabel(label: String): String = "Source $label"
    /**
     * One line per retrieval status. UNIT_UNREADABLE joins an optional document name and an
     * optional page count: name "Report" with 2 unreadable pages gives "That part of Report could
     * not be read (2 pages without text)".
     */
    fun retrievalStatusLine(summary: RetrievalSummary): String = when (summary.status) {
        RetrievalStatus.OK ->
            "Found ${count(summary.passageCount, "passage")} in ${count(summary.documentCount, "document")}"
        RetrievalStatus.NO_INDEXED_MATCH -> "No passage in the searchable files matched"
        RetrievalStatus.UNIT_UNREADABLE ->
            (summary.documentDisplayName?.let { "That part of $it could not be read" } ?: "That part could not be read") +
                if (summary.unreadablePages > 0) " (${count(summary.unreadablePages, "page")} without text)" else ""
        // (3) gives "3 documents match that name; say which one you mean".
        RetrievalStatus.NOT_UNIQUELY_IDENTIFIED ->
            "${count(summary.ambiguousCandidates, "document")} match that name; say which one you mean"
        RetrievalStatus.NOT_AVAILABLE_UNDER_ACCESS -> "That document isn't available to you here"
    }
    internal fun sourceRangePage(kind: PageKind, page: Int): String = "${pageWord(kind)} $page"
    /**
     * The plural just adds s to pageWord: PAGE with 3 and 5 gives "Pages 3–5", and SLIDE gives
     * "Slides 3–5".
     */
    internal fun sourceRangePages(kind: PageKind, first: Int, last: Int): String = "${pageWord(kind)}s $first\u2013$last"
    fun sourceRangeLine(line: Int): String = "Line $line"
    fun sourceRangeLines(first: Int, last: Int): String = "Lines $first\u2013$last"
    fun sourceRangeParagraph(paragraph: Int): String = "Paragraph $paragraph"
    fun sourceRangeParagraphs(first: Int, last: Int): String = "Paragraphs $first\u2013$last"
    /**
     * Only PAGE abbreviates, as "p. 4" and "pp. 4–6"; slides and sheets keep the lowercase word.
     */
    internal fun sourceRangeShortPage(kind: PageKind, page: Int): String = when (kind) {
        PageKind.PAGE -> "p. $page"
        PageKind.SLIDE -> "slide $page"
        PageKind.SHEET -> "sheet $page"
    }
    internal fun sourceRangeShortPages(kind: PageKind, first: Int, last: Int): String = when (kind) {
        PageKind.PAGE -> "pp. $first\u2013$last"
        PageKind.SLIDE -> "slides $first\u2013$last"
        PageKind.SHEET -> "sheets $first\u2013$last"
    }
    fun sourceRangeShortLine(line: Int): String = "l. $line"
    fun sourceRangeShortLines(first: Int, last: Int): String = "ll. $first\u2013$last"
    /**
     * Paragraph references use the pilcrow sign instead of a word.
     */
    fun sourceRangeShortParagraph(paragraph: Int): String = "\u00b6 $paragraph"
    fun sourceRangeShortParagraphs(first: Int, last: Int): String = "\u00b6 $first\u2013$last"
    /**
     * Shared by sourceRangePage and sourceRangePages; the plural there is this word plus s.
     */
    private fun pageWord(kind: PageKind): String = when (kind) {
        PageKind.PAGE -> "Page"
        PageKind.SLIDE -> "Slide"
        PageKind.SHEET -> "Sheet"
    }

    // ---- The answer's progress rail ----

    fun railAnswered(citedFiles: Int): String = "Answered from ${count(citedFiles, "file")}"
    fun railStepOf(step: Int, total: Int): String = "Step $step of $total"
    /**
     * A null read drops the second clause: (12, 3) gives "Looked through 12 files, read 3
     * closely", and (12, null) gives "Looked through 12 files".
     */
    fun railSummary(touched: Int, read: Int?): String =
        if (read == null) "Looked through ${count(touched, "file")}"
        else "Looked through ${count(touched, "file")}, read $read closely"
    fun railStepFiles(files: Int): String = count(files, "file")
    fun railStepRead(files: Int): String = "$files read"
    fun railActReading(file: String): String = "Reading $file"
    fun railActInspecting(file: String): String = "Looking through $file"
    fun railActSearchingIn(file: String): String = "Searching $file"
    /**
     * Zero or fewer sources drop the count: (2) gives "Writing the answer from 2 sources".
     */
    fun railActWriting(sources: Int): String =
        if (sources > 0) "Writing the answer from ${count(sources, "source")}" else "Writing the answer"
    /**
     * A null file leaves only the tool: ("Search", null) gives "Search stopped".
     */
    fun railTokenStopped(tool: String, file: String?): String =
        if (file == null) "$tool stopped" else "$tool stopped at $file"
    /**
     * Whole seconds printed raw, with no grouping: 75 gives "75s".
     */
    fun railSeconds(seconds: Long): String = "${seconds}s"
    fun railMoreFiles(count: Int): String = "and ${count(count, "more file")}"
    fun railCitedAt(places: String): String = "Cited at $places"
    fun railCitedPlaces(places: Int): String = "Cited in ${count(places, "place")}"
    fun railPlacesMore(shown: String, hidden: Int): String = "$shown and $hidden more"
    fun railSourceLabel(name: String, places: String): String = "$name, $places"

    // ---- Answer tables and charts ----

    fun tableColumn(number: Int): String = "Column $number"
    fun tableSortBy(column: String): String = "Sort by $column"
    /**
     * The direction wording follows the column kind: a descending PERIOD column named Date gives
     * "Sorted by Date, latest first".
     */
    fun tableSortedLine(column: String, kind: ColumnKind, descending: Boolean): String =
        "Sorted by $column, " + when (kind) {
            ColumnKind.NUMBER -> if (descending) "largest first" else "smallest first"
            ColumnKind.PERIOD -> if (descending) "latest first" else "earliest first"
            ColumnKind.TEXT -> if (descending) "Z to A" else "A to Z"
        }
    fun tableShowingRows(shown: Int, total: Int): String = "Showing $shown of ${count(total, "row")}"
    fun tableOpenSource(column: String, value: String): String = "$column: $value. Open its source"
    fun tableSourcesOf(column: String, value: String): String = "$column: $value. Choose one of its sources"
    /**
     * An empty label or series is dropped along with its comma: ("", "Sales", "12") gives "Sales:
     * 12".
     */
    fun chartPoint(label: String, series: String, value: String): String =
        listOf(label, series).filter { it.isNotEmpty() }.joinToString(", ") + ": $value"
    fun chartSeries(name: String): String = "Series $name"
    /**
     * Names are joined with plain commas, not through names, so there is no final "and".
     */
    fun chartLeftOut(names: List<String>): String = "Not drawn, no number to plot: ${names.joinToString(", ")}"
    fun groupToggle(title: String): String = "$title, show or hide"
    /**
     * Only the localized digits, with no noun.
     */
    fun evidenceFigure(n: Int): String = number(n)

    // ---- Errors in Ask ----

    fun agentRunError(code: AgentErrorCode): String = when (code) {
        // After the when, every message gets the code's name in brackets, so codes that share a
        // sentence still read apart: AGENT_STEP_LIMIT ends with "(AGENT_STEP_LIMIT)" and
        // AGENT_NO_PROGRESS with "(AGENT_NO_PROGRESS)". The when is exhaustive, so a new code
        // needs a line here.
        AgentErrorCode.AGENT_MODEL_TOOL_USE_UNSUPPORTED ->
            "This model can't read your documents step by step. Choose another model in Settings \u203a AI."
        AgentErrorCode.AGENT_STEP_LIMIT, AgentErrorCode.AGENT_NO_PROGRESS ->
            "This answer took too many steps and stopped. Try asking something narrower."
        AgentErrorCode.AGENT_CONTEXT_LIMIT, AgentErrorCode.AGENT_RUN_STATE_LIMIT ->
            "This answer needed more reading than one question allows. Narrow the scope and ask again."
        AgentErrorCode.AGENT_RUN_TIMEOUT -> "This answer took too long and stopped. Try again."
        AgentErrorCode.AGENT_FINALIZATION_BUDGET ->
            "There wasn't room left to finish the answer. Try asking something narrower."
        AgentErrorCode.AGENT_QUOTA_EXHAUSTED -> "Your AI allowance ran out during this answer."
        AgentErrorCode.AGENT_NO_SOURCE_SCOPE -> "There are no documents to search for this question."
        AgentErrorCode.AGENT_SOURCE_REVISION_CHANGED, AgentErrorCode.AGENT_SOURCE_MATERIALIZATION_CHANGED ->
            "A document changed while the answer was written. Ask again to use the new version."
        AgentErrorCode.AGENT_HELP_UNAVAILABLE -> "The Dordatro help docs couldn't be searched right now."
        AgentErrorCode.AGENT_PROVIDER_FAILED -> "The AI provider didn't answer. Try again in a moment."
        AgentErrorCode.AGENT_REDACTION_FAILED ->
            "Dordatro couldn't hide private details before sending, so nothing was sent."
        AgentErrorCode.AGENT_FAITHFULNESS_FAILED, AgentErrorCode.AGENT_FINAL_ANSWER_INVALID ->
            "The answer didn't hold up against its sources, so it wasn't shown. Try again."
        AgentErrorCode.AGENT_UNKNOWN_TOOL, AgentErrorCode.AGENT_TOOL_ARGUMENT_INVALID,
        AgentErrorCode.AGENT_MALFORMED_MODEL_RESPONSE ->
            "The model answered in a way Dordatro couldn't follow. Try again, or choose another model."
        AgentErrorCode.AGENT_TOOL_UNAVAILABLE, AgentErrorCode.AGENT_TOOL_DENIED,
        AgentErrorCode.AGENT_TOOL_TIMEOUT, AgentErrorCode.AGENT_TOOL_FAILED ->
            "Reading your documents failed partway. Try again."
        AgentErrorCode.AGENT_INTERNAL -> "Something went wrong while answering. Try again."
    } + " (${code.name})"
    /**
     * A known wait is counted in seconds: 1 gives "Try again in 1 second.", and 30 gives "in 30
     * seconds"; null gives "in a moment".
     */
    fun errorAiRateLimited(retryAfterSeconds: Int?): String =
        retryAfterSeconds?.let { "The AI provider is busy. Try again in ${count(it, "second")}." }
            ?: "The AI provider is busy. Try again in a moment."
    /**
     * With a reset time, the line uses dateTimeOf, so the hour shows; without one, it speaks of
     * the whole trial.
     */
    fun errorAiTrialDayLimit(resetsAt: Instant?): String =
        resetsAt?.let { "You've used today's AI in your free trial. More is available ${dateTimeOf(it)}." }
            ?: "You've used the AI included in your free trial."
    /**
     * The sentence closes either with the reset date or with a bare full stop.
     */
    fun errorDordatroAiQuotaExhausted(resetsAt: Instant?): String =
        "You've used all the Dordatro AI included in your plan" +
            (resetsAt?.let { ". It resets on ${dateOf(it)}." } ?: ".")
    /**
     * Without a reset date, the member is sent to a Team admin instead.
     */
    fun errorDordatroAiMemberCapExhausted(resetsAt: Instant?): String =
        "You've reached the AI limit your Team set for you" +
            (resetsAt?.let { ". It resets on ${dateOf(it)}." } ?: ". Ask a Team admin.")
    fun errorAskDocumentsTooMany(selected: Int, maximum: Int): String =
        "You picked $selected documents. Ask about at most $maximum at once."
    /**
     * (1) gives "Ask about at most 1 Brain at once."
     */
    fun errorAskScopeTooLarge(maximum: Int): String = "Ask about at most ${count(maximum, "Brain")} at once."
    fun personalRouteDenied(reason: RouteDenial): String = when (reason) {
        RouteDenial.NOT_SIGNED_IN -> "Sign in to Dordatro to use AI on this computer."
        RouteDenial.PLAN_REQUIRED -> "AI needs a plan or a free trial. Open Settings \u203a Plan & Billing."
        RouteDenial.PLAN_ENDED -> "Your plan has ended. Renew it in Settings \u203a Plan & Billing to keep asking."
        RouteDenial.TRIAL_ENDED -> "Your free trial has ended. Choose a plan in Settings \u203a Plan & Billing to keep asking."
        RouteDenial.REVOKED -> "This device was removed from your Dordatro account, so AI is off here."
        RouteDenial.DEVICE_CONFLICT -> "Your account is in use on another device. Open Plan & Billing to use this one instead."
        RouteDenial.DEVICE_NO_PLACE ->
            "This device does not have a place on your Dordatro account right now. Open Plan & Billing to use it instead."
        RouteDenial.VERIFICATION_UNAVAILABLE -> "Dordatro couldn't check your plan just now. Try again in a moment."
    }
    /**
     * REGISTERED and UNKNOWN share the cannot-confirm reminder, so a registered standing still
     * points to Plan & Billing.
     */
    fun deviceStandingReminder(standing: DeviceStanding): String = when (standing) {
        DeviceStanding.REGISTERED, DeviceStanding.UNKNOWN ->
            "Dordatro couldn't confirm this device's place on your account. Open Plan & Billing to check."
        DeviceStanding.FREE_PLACE -> "Your plan has a free place for this device. Open Plan & Billing to use it."
        DeviceStanding.LIMIT_REACHED ->
            "Your account is already in use on as many devices as your plan allows, so AI is off here. Open Plan & Billing to use this device instead."
        DeviceStanding.REPLACED -> "Another device took this one's place on your account, so AI is off here."
        DeviceStanding.REMOVED -> "This device was removed from your account, so AI is off here."
        DeviceStanding.OTHER_ACCOUNT ->
            "This computer is signed in to a different Dordatro account, so AI is off here."
    }

    // ---- AI settings and usage ----

    fun aiUsagePercent(percent: Int): String = "$percent%"
    /**
     * Grouped figures and a medium reset date: (1200, 5000, t) gives "1,200 of 5,000 used · resets
     * " followed by the date of t.
     */
    fun aiUsageMeter(used: Long, allowance: Long, resetsAt: Instant): String =
        "${number(used)} of ${number(allowance)} used \u00b7 resets ${dateOf(resetsAt)}"
    fun aiIncludedUsageMeter(percent: Int, resetsAt: Instant): String =
        "$percent% of your included AI used \u00b7 resets ${dateOf(resetsAt)}"
    /**
     * Both trial meters take a ready-made percentage. This one names only the date the trial ends,
     * while aiTrialDayMeter gives the date and time when more arrives.
     */
    fun aiTrialUsageMeter(percent: Int, resetsAt: Instant): String =
        "$percent% of your free trial's AI used \u00b7 the trial ends ${dateOf(resetsAt)}"
    fun aiTrialDayMeter(percent: Int, endsAt: Instant): String =
        "$percent% of today's trial AI used \u00b7 more from ${dateTimeOf(endsAt)}"
    /**
     * NONE gives null, as in aiUsageWarning below.
     */
    fun aiTrialDayWarning(warning: UsageWarning): String? = when (warning) {
        UsageWarning.NONE -> null
        UsageWarning.AT_80 -> "You've used most of today's trial AI."
        UsageWarning.EXHAUSTED -> "You've used today's trial AI. Paid plans have no daily limit."
    }
    /**
     * The reserved note attaches only to a non-null warning and only when reserved is positive:
     * (AT_80, 1200) gives "More than 80% is used. 1,200 is held for answers in progress.", while
     * (NONE, 1200) stays null.
     */
    fun aiUsageWarning(warning: UsageWarning, reserved: Long): String? = when (warning) {
        UsageWarning.NONE -> null
        UsageWarning.AT_80 -> "More than 80% is used."
        UsageWarning.EXHAUSTED -> "All of it is used."
    }?.let { line -> if (reserved > 0) "$line ${number(reserved)} is held for answers in progress." else line }
    fun aiUsageCredits(balance: Long): String = "Credit balance: ${number(balance)}"
    fun aiUsageMemberCap(used: Long, cap: Long): String = "Your Team limit: ${number(used)} of ${number(cap)} used"
    fun aiUsageLastKnown(at: Instant): String = "Last known ${dateTimeOf(at)}; Dordatro couldn't refresh these figures."
    fun aiOwnKeyVerified(expiresAt: Instant): String = "Checked. Good until ${dateTimeOf(expiresAt)}."
    fun aiOwnKeyInconclusive(errorCode: String): String = "The check didn't give a clear answer ($errorCode). Try again."
    fun errorAiActivationFailed(code: String): String = "Dordatro AI couldn't be turned on ($code). Try again."
    fun needApiKey(provider: String): String = "Add your $provider API key to use it."
    /**
     * A null provider reads as "AI provider".
     */
    fun ownKeyDisclosure(provider: String?): String =
        "Use your own ${provider ?: "AI provider"} account. Your questions and the passages they quote go to it directly, and it bills you."
    /**
     * Both present gives "provider · model", a provider alone gives the provider, and a model
     * without a provider gives null.
     */
    fun ownKeyCardSummary(provider: String?, model: String?): String? = when {
        provider != null && model != null -> "$provider \u00b7 $model"
        provider != null -> provider
        else -> null
    }
    /**
     * The key status always shows; the model and In use show only when present: (null, true, true)
     * gives "Key saved · In use".
     */
    fun ownKeyAccountMeta(model: String?, keySaved: Boolean, inUse: Boolean): String =
        listOfNotNull(
            model,
            if (keySaved) "Key saved" else "No key",
            "In use".takeIf { inUse },
        ).joinToString(" \u00b7 ")
    fun ownKeyProviderItem(provider: String, keySaved: Boolean): String =
        if (keySaved) "$provider (key saved)" else provider
    fun ownKeyPrefixWarning(provider: String): String = "That doesn't look like a $provider key. Check you copied all of it."
    fun ownKeyRejected(provider: String): String = "$provider didn't accept this key. Check it and paste it again."
    fun ownKeyNotCheckedBusy(provider: String): String = "$provider is busy. Your key is saved and will be checked later."
    fun ownKeyNotCheckedUnreachable(provider: String): String =
        "$provider didn't answer. Your key is saved and will be checked later."
    fun ownKeyNoChatModels(provider: String): String = "This $provider account has no chat models Dordatro can use."
    fun ownKeyModelMissing(model: String, provider: String): String = "$model is no longer offered by $provider. Pick another model."
    fun ownKeyModelChecking(model: String): String = "Checking $model\u2026"
    fun ownKeyModelReady(model: String): String = "$model is ready to answer."
    fun ownKeyModelIneligible(model: String): String = "$model can't read your documents step by step. Pick another model."
    fun ownKeyModelInconclusive(model: String, errorCode: String): String =
        "The check of $model didn't give a clear answer ($errorCode). Try again."
    fun ownKeyProviderProblem(problem: ProviderProblem): String = when (problem) {
        ProviderProblem.OUT_OF_CREDIT -> "Your provider account is out of credit. Add credit with the provider, then try again."
        ProviderProblem.TOO_LARGE_FOR_PLAN ->
            "Your provider's current plan allows too little text at once. Upgrade with the provider or pick another."
        ProviderProblem.RATE_LIMITED -> "Your provider is limiting requests right now. Try again in a minute."
        ProviderProblem.KEY_REFUSED -> "Your provider refused this key. Check it and paste it again."
    }
    /**
     * Megabytes are grouped by number: 1500 gives "(1,500 MB)".
     */
    fun localAiConfirmTitle(model: String, megabytes: Long): String = "Download $model (${number(megabytes)} MB)?"
    fun localAiModelLabel(model: String, megabytes: Long): String = "$model \u00b7 ${number(megabytes)} MB"
    /**
     * Parts after the summary are optional: ("Small", true, true) gives "Small · Recommended for
     * this computer", and comfortable false adds the slow note.
     */
    fun localAiModelDescription(summary: String, recommended: Boolean, comfortable: Boolean): String =
        listOfNotNull(
            summary,
            "Recommended for this computer".takeIf { recommended },
            "May be slow on this computer".takeIf { !comfortable },
        ).joinToString(" \u00b7 ")
    fun localAiDownloading(megabytesDone: Long, megabytesTotal: Long): String =
        "Downloading\u2026 ${number(megabytesDone)} of ${number(megabytesTotal)} MB"
    fun localAiDownloadModel(model: String, megabytes: Long): String = "Download $model (${number(megabytes)} MB)"
    /**
     * Under one second shows no timer; 3 gives "Starting the model… 3s".
     */
    fun localAiStarting(elapsedSeconds: Long): String =
        if (elapsedSeconds < 1) "Starting the model\u2026" else "Starting the model\u2026 ${elapsedSeconds}s"
    fun localAiReady(model: String): String = "$model is ready on this computer."
    fun localAiPendingChoice(model: String): String = "$model is waiting to be downloaded."
    fun localAiDiskFull(megabytesMissing: Long): String =
        "There isn't enough free space. Free up ${number(megabytesMissing)} MB and try again."
    /**
     * Each measure is dropped when null, so all null gives an empty string. Decimals use the
     * default locale, unlike askDebugAnswerTime: a load time of 12.34 gives "Loaded in 12.3 s" in
     * English.
     */
    fun localAiDetails(
        modelLoadSeconds: Double?,
        firstTokenSeconds: Double?,
        tokensPerSecond: Double?,
        peakRssMb: Long?,
    ): String = listOfNotNull(
        modelLoadSeconds?.let { String.format(Locale.getDefault(), "Loaded in %.1f s", it) },
        firstTokenSeconds?.let { String.format(Locale.getDefault(), "first words after %.1f s", it) },
        tokensPerSecond?.let { String.format(Locale.getDefault(), "%.1f tokens a second", it) },
        peakRssMb?.let { "up to ${number(it)} MB of memory" },
    ).joinToString(" \u00b7 ")

    // ---- Plan, billing and devices ----

    fun planAccountSignedInAs(email: String): String = "Signed in as $email."
    fun planTierName(tier: PlanTier): String = when (tier) {
        PlanTier.PERSONAL -> "Personal"
        PlanTier.PROFESSIONAL -> "Professional"
        PlanTier.TEAM -> "Team"
    }
    /**
     * The billing cadence follows yearly; tier and paidThrough arrive already formatted: ("Team",
     * true, d) gives "Team, yearly. Paid through " followed by d.
     */
    fun planActiveThrough(tier: String, yearly: Boolean, paidThrough: String): String =
        "$tier, ${if (yearly) "yearly" else "monthly"}. Paid through $paidThrough."
    fun planTrialUntil(endsAt: String): String = "Free trial until $endsAt."
    fun planStatusAsOf(at: String): String = "As of $at"
    fun planOfferLabel(tier: PlanTier, yearly: Boolean): String =
        "${planTierName(tier)} \u00b7 ${if (yearly) "Yearly" else "Monthly"}"
    /**
     * The yearly form adds the monthly equivalent in brackets; the monthly form shows the price
     * alone.
     */
    fun planOfferPrice(price: String, yearly: Boolean, monthlyEquivalent: String): String =
        if (yearly) "$price a year ($monthlyEquivalent a month)" else "$price a month"
    fun planOfferIncludedUsage(credits: String): String = "$credits AI credits included each month"
    fun planOfferDevices(tier: PlanTier): String = when (tier) {
        PlanTier.PERSONAL -> "For one person on their own computers"
        PlanTier.PROFESSIONAL -> "For one person, with more AI each month"
        PlanTier.TEAM -> "For a team, with shared Brains"
    }
    fun planOfferDetail(price: String, usage: String, devices: String): String = "$price \u00b7 $usage \u00b7 $devices"
    /**
     * Matches the lowercased name: "Darwin" and "Mac OS X" read as Mac, an empty string reads
     * "Unknown computer", and any other value comes back with its original casing.
     */
    fun devicePlatform(platform: String): String = when (platform.lowercase()) {
        "macos", "mac", "darwin", "mac os x" -> "Mac"
        "windows", "win" -> "Windows"
        "linux" -> "Linux"
        "" -> "Unknown computer"
        else -> platform
    }
    fun deviceRowDetail(platform: String, registeredAt: String): String = "$platform \u00b7 added $registeredAt"
    /**
     * Only the limit carries the noun: (1, 2) gives "1 of 2 devices in use".
     */
    fun devicesCount(used: Int, limit: Int): String = "$used of ${count(limit, "device")} in use"
    /**
     * An active plan wins when both flags are true; with neither, the account's own limit is
     * named.
     */
    fun devicesLimitSentence(limit: Int, hasActivePlan: Boolean, hasTrial: Boolean): String = when {
        hasActivePlan -> "Your plan allows ${count(limit, "device")}."
        hasTrial -> "Your free trial allows ${count(limit, "device")}."
        else -> "Your account allows ${count(limit, "device")}."
    }
    fun devicesInUseOn(name: String, platform: String, registeredAt: String): String =
        "It is in use on $name ($platform, added $registeredAt). If you continue, AI stops working there. Brains and files on it are not deleted."
    /**
     * A null name and time fall back: (null, null) gives "Your account moved to another device.",
     * and a time adds " on " before it.
     */
    fun devicesMovedTitle(toName: String?, at: String?): String =
        "Your account moved to ${toName ?: "another device"}" + (at?.let { " on $it." } ?: ".")
    /**
     * (2, 30, d) gives "You have moved your account 2 times in the last 30 days." followed by the
     * sentence naming d.
     */
    fun devicesMoveLimit(count: Int, windowDays: Int, availableAt: String): String =
        "You have moved your account ${count(count, "time")} in the last ${count(windowDays, "day")}. You can move it again on $availableAt."
    fun devicesConfirmBody(name: String): String = "AI stops working on $name. Brains and files on it are not deleted."
    /**
     * (1) gives "Upgrade · 1 day left".
     */
    fun sidebarUpgradeDaysLeft(days: Int): String = "Upgrade \u00b7 ${count(days, "day")} left"
    /**
     * Exhaustive over AccountErrorCode, with no code appended, unlike agentRunError and
     * syncErrorText.
     */
    fun accountErrorText(code: AccountErrorCode): String = when (code) {
        AccountErrorCode.NOT_SIGNED_IN -> "You're signed out. Sign in and try again."
        AccountErrorCode.NETWORK_UNAVAILABLE -> "Dordatro couldn't reach its server. Check your connection and try again."
        AccountErrorCode.SERVER_UNAVAILABLE -> "Dordatro's server is busy. Try again in a minute."
        AccountErrorCode.ACCOUNT_STATE_INVALID -> "Your account can't do that right now."
        AccountErrorCode.ACCOUNT_DEVICE_CONFLICT -> "This account is in use on another device."
        AccountErrorCode.DEVICE_LIMIT_REACHED -> "Your account is already in use on as many devices as your plan allows."
        AccountErrorCode.DEVICE_REVOKED -> "This device was removed from your account."
        AccountErrorCode.DEVICE_NOT_REPLACEABLE -> "That device can't be replaced."
        AccountErrorCode.DEVICE_SWITCH_LIMIT_REACHED -> "You have moved your account as often as your plan allows for now."
        AccountErrorCode.PLAN_UPGRADE_REQUIRED -> "This needs a different plan."
        AccountErrorCode.PLAN_NOT_AVAILABLE -> "That plan isn't available."
        AccountErrorCode.PURCHASE_PENDING -> "Your purchase is still being processed."
        AccountErrorCode.ALREADY_SUBSCRIBED -> "You already have this plan."
        AccountErrorCode.TRIAL_NOT_ELIGIBLE -> "This account can't start a free trial."
        AccountErrorCode.TRIAL_UNAVAILABLE -> "Free trials aren't available right now."
        AccountErrorCode.DEVICE_NOT_REGISTERED -> "This device isn't registered to your account yet."
        AccountErrorCode.NOT_FOUND -> "That wasn't found."
        AccountErrorCode.PROOF_REJECTED -> "Dordatro couldn't confirm this device. Sign in again."
        AccountErrorCode.RESPONSE_INVALID -> "Dordatro's server sent an answer it couldn't read. Try again."
        AccountErrorCode.UNKNOWN -> "Something went wrong. Try again."
    }
    fun contactSubject(code: String, place: String): String = "Dordatro help: $code ($place)"
    fun contactSubjectNoCode(place: String): String = "Dordatro help ($place)"
    /**
     * An empty platform drops the separator, leaving only the app name and version.
     */
    fun supportVersionLine(version: String, platform: String): String =
        if (platform.isEmpty()) "Dordatro $version" else "Dordatro $version \u00b7 $platform"
    fun supportResetLabel(onWindows: Boolean): String =
        if (onWindows) "Reset Dordatro on This PC" else "Reset Dordatro on This Computer"
    fun supportResetTitle(onWindows: Boolean): String =
        if (onWindows) "Reset Dordatro on this PC?" else "Reset Dordatro on this computer?"
    fun textScaleLabel(percent: Int): String = "$percent%"

    // ---- Sync ----

    fun syncErrorText(code: SyncErrorCode): String = when (code) {
        // Codes that share a line are told apart by the name appended after the when. The else
        // branch lets a SyncErrorCode with no line of its own compile and read "Sync hit a
        // problem." followed by its name.
        SyncErrorCode.NETWORK_UNAVAILABLE -> "Dordatro couldn't reach its server. Sync carries on when you're back online."
        SyncErrorCode.SERVER_UNAVAILABLE, SyncErrorCode.RATE_LIMITED -> "The sync server is busy. Dordatro tries again shortly."
        SyncErrorCode.TOKEN_INVALID, SyncErrorCode.TOKEN_EXPIRED, SyncErrorCode.ACCOUNT_SIGNED_OUT ->
            "You're signed out. Sign in to keep syncing."
        SyncErrorCode.SYNC_CAPABILITY_INVALID, SyncErrorCode.SYNC_CAPABILITY_EXPIRED, SyncErrorCode.AUTHZ_VERSION_STALE ->
            "Sync needs to check your account again. Try again."
        SyncErrorCode.DEVICE_REVOKED -> "This device was removed from sync."
        SyncErrorCode.DEVICE_NOT_APPROVED -> "This device is waiting to be approved from another of your devices."
        SyncErrorCode.DEVICE_IDENTITY_COPIED ->
            "This computer's sync identity was copied from another computer. Start sync over on this one."
        SyncErrorCode.BLOB_TOO_LARGE -> "A document is too large to sync."
        SyncErrorCode.ENTITLEMENT_INACTIVE, SyncErrorCode.PLAN_UPGRADE_REQUIRED -> "Sync isn't part of your current plan."
        SyncErrorCode.SYNC_ALREADY_ENABLED -> "Sync is already on for this account."
        SyncErrorCode.PROTOCOL_TOO_OLD -> "This version of Dordatro is too old to sync. Update it."
        SyncErrorCode.PROTOCOL_TOO_NEW -> "Another device uses a newer Dordatro. Update this one."
        SyncErrorCode.DECRYPT_FAILED, SyncErrorCode.KEY_WRAP_MISSING, SyncErrorCode.KEY_WRAP_INVALID ->
            "Dordatro couldn't unlock synced data on this device."
        SyncErrorCode.LOCAL_DATABASE_FAILURE -> "Dordatro couldn't save synced changes on this computer."
        SyncErrorCode.SECRET_STORE_FAILURE -> "Dordatro couldn't reach this computer's keychain."
        SyncErrorCode.EMBEDDING_MODEL_UNAVAILABLE -> "The search model isn't here yet, so synced documents wait."
        SyncErrorCode.LAST_DEVICE_REVOCATION_BLOCKED -> "The last device on sync can't be removed."
        SyncErrorCode.BRAIN_ACCESS_PENDING -> "Access to a shared Brain is still being set up."
        SyncErrorCode.BRAIN_ACCESS_ENDED -> "Your access to a shared Brain has ended."
        else -> "Sync hit a problem."
    } + " (${code.name})"
    /**
     * Takes a Long, which count groups and pluralizes the same way: 1 gives "1 change waiting to
     * leave this computer."
     */
    fun syncOutboxPending(pending: Long): String = "${count(pending, "change")} waiting to leave this computer."
    fun syncDocumentsTooLarge(documents: Long): String = "${count(documents, "document")} too large to sync."
    /**
     * Each part shows only when positive: (3, 1) gives "Waiting for another device: 3 chat changes
     * and 1 document".
     */
    fun syncWaitingForOtherDevice(chatChanges: Long, documents: Long): String =
        "Waiting for another device: " + listOfNotNull(
            count(chatChanges, "chat change").takeIf { chatChanges > 0 },
            count(documents, "document").takeIf { documents > 0 },
        ).joinToString(" and ")
    fun syncUpToDateAt(time: String): String = "Up to date as of $time"
    /**
     * Zero gets its own sentence instead of "0 changes sent again".
     */
    fun syncRepairSent(sent: Long): String =
        if (sent == 0L) "Repair finished. Nothing needed sending again." else "Repair finished. ${count(sent, "change")} sent again."
    fun syncStartOverRefused(reason: String): String = "Sync couldn't start over. $reason"
    fun syncStartOverDeviceLine(name: String, registeredAt: String): String = "$name, since $registeredAt"
    fun syncDeviceNameLine(name: String): String = "This computer is called \u201c$name\u201d."
    fun syncConflictLine(what: String, losingValue: String): String = "$what: \u201c$losingValue\u201d was replaced"
    fun signOutDisconnectsCloudData(): String =
        "Your Brains and documents stay on this computer. Synced data is no longer updated here."

    // ---- First run and updates ----

    fun assetName(purpose: AssetPurpose): String = when (purpose) {
        // These names label the rows of the Downloads settings page, which passes each item's
        // purpose here; the when is exhaustive over AssetPurpose.
        AssetPurpose.PII_PROTECTION -> "Privacy protection"
        AssetPurpose.SEARCH -> "Search"
        AssetPurpose.LANGUAGE_DETECTION -> "Language detection"
        AssetPurpose.OCR -> "Reading scanned pages"
        AssetPurpose.AI_RUNTIME -> "On-device AI"
    }
    /**
     * Takes whole megabytes; DownloadsSettingsScreen divides bytes by 1,048,576 before calling, so
     * the division and its rounding down happen there.
     */
    fun assetSize(megabytes: Long): String = "${number(megabytes)} MB"
    fun assetsProgress(doneMegabytes: Long, totalMegabytes: Long): String =
        "${number(doneMegabytes)} of ${number(totalMegabytes)} MB"
    fun assetsItemDownloading(percent: Int): String = "Downloading\u2026 $percent%"
    fun assetsErrorWithCode(reason: String, code: String): String = "$reason ($code)"
    fun onboardingStep(step: Int, of: Int): String = "Step $step of $of"
    /**
     * Only the total carries a noun: (3, 5) gives "3 of 5 documents ready".
     */
    fun onboardingReadyCount(ready: Int, total: Int): String = "$ready of ${count(total, "document")} ready"
    fun onboardingSetupPercent(percent: Int): String = "Setting up\u2026 $percent%"
    /**
     * Same wording as railMoreFiles: (1) gives "and 1 more file".
     */
    fun onboardingMoreFiles(count: Int): String = "and ${count(count, "more file")}"
    fun onboardingFolderFiles(files: Int): String = count(files, "file")
    fun onboardingRemove(name: String): String = "Remove $name"
    fun settingsCurrentVersion(version: String): String = "Dordatro $version"
    fun updateAvailable(version: String): String = "Dordatro $version is available."
    fun updateAvailableInStore(version: String): String = "Dordatro $version is available from the store you installed it from."
    fun updateReady(version: String): String = "Dordatro $version is ready. Restart to finish."
    /**
     * A total of zero or less counts as unknown, and only the bytes so far show. Megabytes round
     * down: 1,500,000 bytes shows as 1 MB.
     */
    fun updateDownloading(bytesDone: Long, bytesTotal: Long): String =
        if (bytesTotal > 0) "Downloading update\u2026 ${number(bytesDone / 1_048_576L)} of ${number(bytesTotal / 1_048_576L)} MB"
        else "Downloading update\u2026 ${number(bytesDone / 1_048_576L)} MB"
    fun updateDownloadedSoFar(megabytes: Long): String = "${number(megabytes)} MB so far"
    /**
     * Every line ends with error.code in brackets, and the when is exhaustive over UpdateError's
     * cases.
     */
    fun updateError(error: UpdateError): String = when (error) {
        UpdateError.Offline -> "Dordatro couldn't check for updates. Check your connection."
        UpdateError.ManifestInvalid -> "The update information couldn't be read."
        UpdateError.SignatureInvalid, UpdateError.NativeSignatureInvalid ->
            "The update wasn't signed correctly, so it wasn't installed."
        // The two branches after this one read fields of their error. DownloadFailed adds the HTTP
        // status when present. DiskFull adds one after dividing, so 500,000 missing bytes asks for
        // 1 MB and exactly 1,048,576 asks for 2.
        UpdateError.ChecksumMismatch -> "The update download was damaged, so it wasn't installed."
        is UpdateError.DownloadFailed -> "The update couldn't be downloaded." + (error.status?.let { " (HTTP $it)" } ?: "")
        is UpdateError.DiskFull -> "There isn't enough free space for the update. Free up ${number(error.missingBytes / 1_048_576L + 1)} MB."
        UpdateError.InstallFailed -> "The update couldn't be installed."
        UpdateError.UnsupportedInstall -> "This copy of Dordatro can't update itself. Download the new version to update."
        UpdateError.StoreManaged -> "Updates for this copy come from the store you installed it from."
    } + " (${error.code})"

    // ---- Team ----

    fun stepPosition(step: Int, total: Int): String = "Step $step of $total"
    /**
     * (2, 4, "Invite", StepState.Ahead) gives "Step 2 of 4, Invite, not started".
     */
    fun stepDescription(step: Int, total: Int, label: String, state: StepState): String =
        "Step $step of $total, $label, " + when (state) {
            StepState.Done -> "done"
            StepState.Current -> "current"
            StepState.Ahead -> "not started"
        }
    fun teamflowStepOf(step: Int, total: Int, label: String): String = "Step $step of $total: $label"
    fun teamflowTrackDescription(current: Int, total: Int, label: String): String =
        "You are on step $current of $total, $label."
    /**
     * Hours truncate: 119 minutes gives "Asked 1 hour ago". Under one minute, including negative
     * values, reads "Asked just now".
     */
    fun teamflowAsked(minutes: Long): String = when {
        minutes < 1 -> "Asked just now"
        minutes < 60 -> "Asked ${count(minutes, "minute")} ago"
        else -> "Asked ${count(minutes / 60, "hour")} ago"
    }
    fun teamflowComputerNameHint(): String = "For example, \u201cAnna's laptop\u201d"
    fun teamflowWorkspaceNameHint(): String = "How this Team appears in your sidebar"
    fun teamflowConfirmTitle(team: String): String = "Set up $team on this computer?"
    fun teamflowConfirmBody(): String =
        "This computer becomes the Team's **first approved device**. It approves everyone who joins after you, so keep it somewhere safe."
    fun teamflowInvitedAs(role: String): String = "Invited as $role"
    fun teamflowJoinIntro2(): String = "Wait for approval"
    /**
     * A null team leaves the title as "You've joined".
     */
    fun teamflowJoinedTitle(team: String?): String = if (team == null) "You've joined" else "You've joined $team"
    fun teamflowJoining(team: String): String = "Joining $team"
    fun teamflowKitFileSaved(): String = "Saved. Keep it somewhere other than this computer."
    fun teamflowOwnerIntro2(): String = "Set up this computer"
    fun teamflowOwnerIntro3Detail(): String = "It lets you get back in if this computer is lost."
    fun teamflowPreparingTitle(team: String): String = "Preparing $team"
    fun teamflowPreparingWork(): String = "Creating the Team's keys\u2026"
    fun teamflowReadyTitle(team: String): String = "$team is ready"
    fun teamflowUnlocking(): String = "Unlocking the Team workspace\u2026"
    fun teamflowWaitingTitle(): String = "Waiting for approval"
    /**
     * The reason token goes through tokenWords and is then lowercased: "KEYS_PENDING" reads "(keys
     * pending)", and a blank token reads "(unknown)".
     */
    fun teamJoinActivationWaiting(reason: String): String = "Waiting for the Team to be ready (${tokenWords(reason).lowercase()})."
    fun teamJoinMembershipNotActive(state: String): String =
        "Your membership in this Team is ${tokenWords(state).lowercase()}. Ask a Team admin."
    /**
     * Unlike teamJoinMembershipNotActive above, the state is shown as given, without tokenWords.
     */
    fun teamJoinRowNotActive(state: String): String = "Membership $state"
    fun teamLockedAwaitingBody(): String = "A Team admin needs to approve this computer. Nothing from the Team arrives until they do."
    fun teamLockedBlockedTitle(): String = "This computer is blocked"
    fun teamLockedBlockedBody(): String = "A Team admin blocked this computer. Ask them to unblock it."
    fun teamLockedUnavailableBody(): String = "Dordatro couldn't open this Team right now. Check your connection and try again."
    /**
     * Members and free seats always show; reserved shows only when positive: (5, 2, 1) gives "5
     * members · 2 seats free · 1 reserved".
     */
    fun teamOverviewLine(members: Long, seatsAvailable: Long, seatsReserved: Long): String =
        listOfNotNull(
            count(members, "member"),
            "${count(seatsAvailable, "seat")} free",
            "${number(seatsReserved)} reserved".takeIf { seatsReserved > 0 },
        ).joinToString(" \u00b7 ")
    /**
     * Same shape as the devices and Brains lines below: the total always shows, and each extra
     * part shows only above zero, joined with middle dots. (8, 0, 2) gives "8 members · 2 open
     * invitations".
     */
    fun teamMembersLine(members: Int, needsAttention: Int, pendingInvites: Int): String =
        listOfNotNull(
            count(members, "member"),
            "$needsAttention need attention".takeIf { needsAttention > 0 },
            count(pendingInvites, "open invitation").takeIf { pendingInvites > 0 },
        ).joinToString(" \u00b7 ")
    fun teamDevicesLine(devices: Int, awaitingApproval: Int, blocked: Int): String =
        listOfNotNull(
            count(devices, "device"),
            "$awaitingApproval awaiting approval".takeIf { awaitingApproval > 0 },
            "$blocked blocked".takeIf { blocked > 0 },
        ).joinToString(" \u00b7 ")
    fun teamBrainsLine(brains: Int, awaitingKeys: Int, archived: Int): String =
        listOfNotNull(
            count(brains, "Brain"),
            "$awaitingKeys awaiting keys".takeIf { awaitingKeys > 0 },
            "$archived archived".takeIf { archived > 0 },
        ).joinToString(" \u00b7 ")
    /**
     * (40, 3) gives "40 events · 3 serious"; zero serious drops that part.
     */
    fun teamAuditLine(events: Int, seriousCount: Int): String =
        count(events, "event") + if (seriousCount > 0) " \u00b7 $seriousCount serious" else ""
    fun teamAuditActor(principal: String): String = "By $principal"
    fun teamAuditTarget(target: String): String = "On $target"
    fun teamAuditReason(reason: String): String = "Reason: ${tokenWords(reason).lowercase()}"
    /**
     * Dots become spaces before tokenWords, so "member.role_changed" reads "Member role changed".
     */
    fun teamAuditEventLabel(eventType: String): String = tokenWords(eventType.replace('.', ' '))
    fun teamAuditSeverityLabel(severity: String): String = tokenWords(severity)
    /**
     * A timestamp that Instant.parse can't read is returned as given instead of failing.
     */
    fun teamAuditOccurred(occurredAt: String): String =
        runCatching { dateTimeOf(Instant.parse(occurredAt)) }.getOrDefault(occurredAt)
    fun teamSecuritySeverityLabel(severity: String): String = tokenWords(severity)
    /**
     * ("RATE_LIMIT", 3) gives "Rate limit: 3 times".
     */
    fun teamSecurityNotificationText(reason: String, count: Int): String =
        "${tokenWords(reason)}: ${count(count, "time")}"
    fun teamBillingStateLabel(state: String): String = tokenWords(state)
    fun teamSetupStateLabel(state: String): String = tokenWords(state)
    /**
     * The code token reads as lowercased words, like the other bracketed tokens here: "NO_NETWORK"
     * gives "(no network)".
     */
    fun teamSetupDetectBlocked(code: String): String = "Setup can't continue here (${tokenWords(code).lowercase()})."
    fun teamSetupFailed(code: String): String = "Setup didn't finish (${tokenWords(code).lowercase()}). Try again."
    fun teamAiPolicyLine(mode: TeamAiPolicyMode): String = when (mode) {
        TeamAiPolicyMode.DISABLED -> "Cloud AI is off for this Team."
        TeamAiPolicyMode.ALLOWED -> "Cloud AI is allowed for this Team."
        TeamAiPolicyMode.REDACTION_REQUIRED -> "Cloud AI is allowed with private details hidden."
    }
    fun teamAiPolicyVersion(version: Long): String = "Policy version $version"
    /**
     * Only the limit carries a noun: (3, 5) gives "3 of 5 seats in use".
     */
    fun teamSeatSummary(used: Int, limit: Int): String = "$used of ${count(limit, "seat")} in use"
    fun teamSeatReserved(reserved: Int): String = "$reserved reserved for open invitations"
    /**
     * There are two overloads: the Int one prints raw digits, and the Long one groups through
     * number. So 1500 of 2000 reads "1500 of 2000" or "1,500 of 2,000" depending on the argument
     * type.
     */
    fun teamSeatsMeterValue(used: Int, limit: Int): String = "$used of $limit"
    fun teamSeatsMeterValue(used: Long, limit: Long): String = "${number(used)} of ${number(limit)}"
    fun teamSeatsReservedCaption(reserved: Long): String = "${number(reserved)} reserved for open invitations"
    fun teamMemberDeviceCount(devices: Int): String = count(devices, "device")
    fun teamMemberRemoved(email: String): String = "$email was removed from the Team."
    fun teamRemoveConfirmTitle(email: String): String = "Remove $email?"
    /**
     * The Brains are joined by names: two give "A and B".
     */
    fun teamRemoveLastManager(email: String, brains: List<String>): String =
        "$email is the last manager of ${names(brains)}. Make someone else a manager first."
    fun teamRemoveLastScreenAuthority(email: String): String =
        "$email is the last person who can approve devices. Give someone else that role first."
    fun teamRoleChanged(email: String, role: String): String = "$email is now $role."
    fun teamInviteSent(email: String): String = "Invitation sent to $email."
    fun teamInvitationExpires(date: String): String = "Expires $date"
    fun teamInvitationsOpen(open: Int): String = "$open open"
    fun teamInvitationRevokeConfirmBody(email: String): String =
        "The invitation to $email stops working. Its seat is freed."
    /**
     * The role token reads as lowercased words through tokenWords: "EDITOR" gives "shared as
     * editor."
     */
    fun teamBrainSharedNotice(brain: String, role: String): String = "$brain shared as ${tokenWords(role).lowercase()}."
    fun teamBrainRoleChangedNotice(member: String, brain: String): String = "$member's role in $brain changed."
    fun teamBrainAccessRemovedNotice(member: String, brain: String): String = "$member no longer has access to $brain."
    fun teamBrainRemoveAccessTitle(member: String, brain: String): String = "Remove $member's access to $brain?"
    fun teamBrainAccessRemoved(brain: String): String = "Your access to $brain was removed."
    fun teamBrainDeletedForTeam(brain: String): String = "$brain was deleted for the whole Team."
    /**
     * Zero gets its own sentence; otherwise (1) gives "Tried 1 Brain again."
     */
    fun teamRetryProvisioningResult(total: Int): String =
        if (total == 0) "Nothing was waiting." else "Tried ${count(total, "Brain")} again."
    fun teamProviderFailedDetail(code: String): String = "The sign-in provider couldn't be updated ($code)."
    fun teamRecoveryAuthorityRefused(reason: String): String = "That change was refused (${tokenWords(reason).lowercase()})."
    fun teamRecoveryCurrentPrincipal(principal: String): String = "Signed in as $principal"
    fun teamRecoveryReviewDevice(device: String): String = "This device: $device"
    fun teamRecoveryReviewRegistration(name: String): String = "Registration: ${tokenWords(name).lowercase()}"
    fun teamRecoveryReviewDevicesTab(): String = "Devices"
    fun teamRecoveryReviewPlatformTab(): String = "Platform"
    fun teamRecoveryReviewBrainTab(): String = "Brains"
    /**
     * (4, 1) gives "4 members using AI · 1 at their cap"; zero at cap drops that part.
     */
    fun teamUsageRosterLine(usingAi: Int, atCap: Int): String =
        "${count(usingAi, "member")} using AI" + if (atCap > 0) " \u00b7 $atCap at their cap" else ""
    fun teamUsageMemberCapValue(used: Long, cap: Long): String = "${number(used)} of ${number(cap)}"
    /**
     * A null cap drops the limit: (1200, null, 1) gives "1,200 tokens · 1 request".
     */
    fun teamUsageMemberLine(used: Long, cap: Long?, requests: Int): String =
        (if (cap != null) "${number(used)} of ${number(cap)} tokens" else "${number(used)} tokens") +
            " \u00b7 ${count(requests, "request")}"
    /**
     * Shows at most the first 8 characters of the principal's value; a shorter value shows whole.
     */
    fun teamUsageUnknownMember(principal: PrincipalId): String = "Member ${principal.value.take(8)}"
    /**
     * The capped and pooled lines both end with the period's reset as a medium date from dateOf.
     */
    fun teamOwnUsageCapped(used: Long, cap: Long, periodEndsAt: Instant): String =
        "You've used ${number(used)} of your ${number(cap)} cap. It resets on ${dateOf(periodEndsAt)}."
    fun teamOwnUsagePooled(used: Long, allowance: Long, periodEndsAt: Instant): String =
        "${number(used)} of the Team's ${number(allowance)} used. It resets on ${dateOf(periodEndsAt)}."
    fun runPromptHelpDocsBody(): String =
        "Dordatro can search its own help docs to answer this. Only your question is sent, not your documents."
}
