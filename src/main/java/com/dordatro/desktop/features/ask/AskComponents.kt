/*
 * Builds the Compose pieces of the Ask screen: the chat-thread sidebar, the start screen, the
 * dialogs, the setup notices and the text for errors and source ranges. State comes in only
 * through parameters, such as the thread list, the dialog state, the error or the provider state.
 * User intent leaves only as AskAction values passed to an onAction callback. The one piece of
 * local state is the sidebar's count of visible chats. Wording that needs arguments is delegated
 * to Strings, while fixed messages are literals here.
 */
package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ChatInvitation
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.JobCardModel
import com.dordatro.desktop.ui.components.JobCards
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.SectionLabel
import com.dordatro.desktop.ui.components.SidebarChatRow
import com.dordatro.desktop.ui.components.SidebarLabel
import com.dordatro.desktop.ui.components.SidebarMoreRow
import com.dordatro.desktop.ui.components.Symbol
import com.dordatro.desktop.ui.design.AppIcons
import com.dordatro.desktop.ui.design.DordatroMetrics
import com.dordatro.desktop.ui.design.DordatroSpacing

/** How many chats the sidebar reveals per "Show more" step. */
private const val RECENT_CHATS_PAGE = 10

/**
 * Picks the singular wording when a range starts and ends on the same unit, and the plural span
 * otherwise. For example, PdfPages(3..3) gives sourceRangePage(kind, 3) and PdfPages(3..5) gives
 * sourceRangePages(kind, 3, 5). Only the PDF branch passes range.kind on. Because this when is
 * used as an expression with no else branch, every SourceRange subtype must have a branch here.
 */
internal fun sourceRangeText(range: SourceRange): String = when (range) {
    is SourceRange.PdfPages -> if (range.firstPage == range.lastPage) {
        Strings.sourceRangePage(range.kind, range.firstPage)
    } else Strings.sourceRangePages(range.kind, range.firstPage, range.lastPage)
    is SourceRange.MarkdownLines -> if (range.firstLine == range.lastLine) {
        Strings.sourceRangeLine(range.firstLine)
    } else Strings.sourceRangeLines(range.firstLine, range.lastLine)
    is SourceRange.Paragraphs -> if (range.firstParagraph == range.lastParagraph) {
        Strings.sourceRangeParagraph(range.firstParagraph)
    } else Strings.sourceRangeParagraphs(range.firstParagraph, range.lastParagraph)
}

/**
 * Shows the first `shown` threads under group labels, and marks the selected row and the running
 * row. Row clicks and menu choices are sent to onAction tagged with the thread id.
 */
@Composable
internal fun AskChatsSidebar(
    threads: List<ThreadListItem>,
    selectedThreadId: ChatThreadId?,
    runningThreadId: ChatThreadId? = null,
    onAction: (AskAction) -> Unit,
) {
    // Starts at RECENT_CHATS_PAGE and grows by one page per "Show more" click. It is remembered
    // without keys, so it keeps its value when the thread list changes and resets only when the
    // sidebar leaves composition. With 25 threads, 10 rows are visible, then 20, then all 25. At
    // that point 25 > 30 is false and the more row disappears.
    var shown by remember { mutableStateOf(RECENT_CHATS_PAGE) }
    Column(
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Keep first-seen recency order while adding date sections.
        for ((group, groupThreads) in threads.take(shown).groupBy { it.group }) {
            SidebarLabel(text = Strings.threadGroupLabel(group))
            for (thread in groupThreads) {
                // Both callbacks are remembered on thread and onAction, so each row gets the same
                // lambda instances across recompositions until one of those inputs changes.
                // menuItems is a factory, so chatMenu is built only when the row asks for it.
                SidebarChatRow(
                    title = thread.title,
                    selected = selectedThreadId != null && thread.id == selectedThreadId,
                    running = runningThreadId != null && thread.id == runningThreadId,
                    onClick = remember(onAction, thread) { { onAction(AskAction.ThreadSelected(thread.id)) } },
                    moreDescription = Strings.moreActionsLabel(thread.title),
                    menuItems = remember(thread, onAction) { { chatMenu(thread, onAction) } },
                )
            }
        }
        // The more row appears only while some threads are still hidden. Each click changes
        // `shown`, which recomposes the list with one more page.
        if (threads.size > shown) {
            SidebarMoreRow(
                label = "Show more",
                onClick = remember { { shown += RECENT_CHATS_PAGE } },
            )
        }
    }
}

/**
 * Builds the per-chat menu with Rename and Delete items, with Delete flagged destructive. Each
 * item only sends the matching click action with the thread id and does not rename or delete
 * anything itself.
 */
internal fun chatMenu(thread: ThreadListItem, onAction: (AskAction) -> Unit): List<MenuItem> = listOf(
    MenuItem("Rename", { onAction(AskAction.RenameThreadClicked(thread.id)) }),
    MenuItem("Delete", { onAction(AskAction.DeleteThreadClicked(thread.id)) }, destructive = true),
)

/**
 * Tips and job cards never appear together. When jobs is non-empty, the tips list is replaced by
 * an empty list and the "Start with" section is supplied. When jobs is empty, the jobs slot is
 * null and the tips show. The subtext switches to the empty-scope wording when scopeHoldsNothing
 * is true.
 */
@Composable
internal fun AskStartScreen(
    scopeNames: List<String>,
    modifier: Modifier = Modifier,
    scopeHoldsNothing: Boolean = false,
    tips: List<String> = emptyList(),
    jobs: List<JobCardModel> = emptyList(),
) {
    ChatInvitation(
        prompt = "What do you want to know?",
        subtext = if (scopeHoldsNothing) Strings.askStartScopeEmpty(scopeNames)
        else Strings.askStartScope(scopeNames),
        modifier = modifier,
        art = { Symbol(name = AppIcons.Ask, size = DordatroMetrics.largeIcon) },
        tips = if (jobs.isEmpty()) tips else emptyList(),
        tipsTitle = "Tips",
        jobs = if (jobs.isEmpty()) null else {
            {
                SectionLabel(title = "Start with")
                JobCards(cards = jobs)
            }
        },
    )
}

/** Renders every Ask dialog state. */
@Composable
internal fun AskDialogs(dialog: AskDialogState, onAction: (AskAction) -> Unit) {
    // Picks the dialog for the current AskDialogState. Every cancel or dismiss path sends
    // AskAction.DialogDismissed, and each confirm sends an action carrying the dialog's threadId.
    when (dialog) {
        is AskDialogState.SaveDocument -> SaveDocumentDialog(dialog, onAction)
        is AskDialogState.RenameThread -> {
            // The draft title is keyed on the dialog state, so a new RenameThread value resets the
            // field to that thread's currentTitle. Typing only changes this local draft until the
            // user confirms.
            var title by remember(dialog) { mutableStateOf(dialog.currentTitle) }
            // Left unremembered so it always reads the latest draft. The value is trimmed before
            // it is sent, so "  Notes " is sent as "Notes".
            val confirm = { onAction(AskAction.RenameThreadConfirmed(dialog.threadId, title.trim())) }
            val dismiss = remember(onAction) { { onAction(AskAction.DialogDismissed) } }
            AppDialog(
                title = "Rename Chat",
                onDismiss = dismiss,
                confirm = DialogAction(
                    label = "Rename",
                    onClick = confirm,
                    enabled = title.isNotBlank(),
                ),
                dismiss = DialogAction(label = "Cancel", onClick = dismiss),
            ) {
                // onSubmit repeats the isNotBlank check that disables the Rename button. This way
                // pressing Enter in the field cannot confirm a blank or whitespace-only title
                // either.
                AppTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = "Title",
                    singleLine = true,
                    onSubmit = { if (title.isNotBlank()) confirm() },
                )
            }
        }
        is AskDialogState.ConfirmDeleteThread -> {
            val dismiss = remember(onAction) { { onAction(AskAction.DialogDismissed) } }
            // Keyed on the dialog as well as onAction, so the remembered lambda captures the
            // threadId of the dialog currently shown.
            val confirm = remember(onAction, dialog) { { onAction(AskAction.DeleteThreadConfirmed(dialog.threadId)) } }
            AppDialog(
                title = "Delete Chat?",
                onDismiss = dismiss,
                destructive = true,
                confirm = DialogAction(label = "Delete", onClick = confirm),
                dismiss = DialogAction(label = "Cancel", onClick = dismiss),
            ) {
                // The confirmation text is built from the title stored in the dialog state.
                AppText(text = Strings.askDeleteThreadConfirmation(dialog.title))
            }
        }
        is AskDialogState.Hidden -> HiddenDetailsDialog(
            details = dialog.details,
            onDismiss = remember(onAction) { { onAction(AskAction.DialogDismissed) } },
        )
    }
}

/**
 * Maps each AskUiError to the message shown to the user. Fixed cases return literal text. Cases
 * that carry data (sizes, retry delays, reset times, reasons, codes) pass it on to Strings or
 * routeDeniedText. The when has no else branch, so every new error case needs its own entry here.
 */
@Composable
internal fun askErrorText(error: AskUiError): String = when (error) {
    AskUiError.QuestionBlank -> "Enter a question."
    AskUiError.NoAnswerToSave -> "There is no answer to save yet."
    AskUiError.QuestionTooLong -> "Questions can be at most 8,000 characters."
    AskUiError.ScopeEmpty -> "Select at least one Brain to ask."
    is AskUiError.ScopeTooLarge -> if (error.documents) {
        // The documents flag chooses between two messages. The count-based one reports both the
        // current size and the maximum, while the scope message reports only the maximum.
        Strings.errorAskDocumentsTooMany(error.size, error.maximum)
    } else Strings.errorAskScopeTooLarge(error.maximum)
    AskUiError.ScopeBrainMissing -> "A Brain in this question's scope is no longer available."
    AskUiError.SourceFileMissing -> "That file is no longer where it was added from. The answer still quotes it correctly."
    AskUiError.SourceFileUnopenable -> "Your computer would not show that file."
    AskUiError.SourceNotOnThisComputer -> "This source isn't a file on this computer, so there is nothing to show."
    AskUiError.CrossWorkspaceScope -> "All Brains in a chat must belong to the current workspace."
    AskUiError.ProviderNotConfigured ->
        "Dordatro is not set up to answer yet. Choose how it answers in Settings › AI."
    AskUiError.AuthenticationFailed ->
        "Your AI provider refused your API key, or your account can't use this model. Check the key in Settings › AI, and your account settings on the provider's website."
    AskUiError.DeviceNotAllowed ->
        "This device can no longer use Dordatro AI here. Contact your Team administrator if this is unexpected."
    AskUiError.ModelUnavailable ->
        "That model isn't available any more. Pick a model again in Settings."
    AskUiError.ProviderOutOfCredit ->
        "Your AI provider account is out of credit. Add credit on the provider's website, then try again."
    AskUiError.ProviderTooLargeForPlan ->
        "This question is too big for your AI provider's current plan. Some free plans, such as Groq's, allow only a little text each minute. Upgrade your plan with the provider, or pick another provider in Settings › AI."
    is AskUiError.RateLimited -> Strings.errorAiRateLimited(error.retryAfterSeconds)
    AskUiError.NetworkUnavailable ->
        "Dordatro could not reach the AI provider. Your local content remains available."
    AskUiError.Timeout -> "The AI request timed out. Try again."
    AskUiError.StreamInterrupted ->
        "The connection dropped before the answer finished. You can retry."
    AskUiError.SearchFailed ->
        "Searching your Brains failed. Your content is safe. Try again."
    AskUiError.OperationFailed ->
        "Something went wrong. Your existing data is safe. Please try again."
    AskUiError.TeamAiDisabled ->
        "Your Team's policy has cloud AI turned off, so this request was not sent."
    AskUiError.TeamRedactionUnavailable ->
        "Your Team's policy requires redaction before cloud AI, and no redaction engine is available on this device, so nothing was sent."
    AskUiError.TeamPolicyChanged -> "Your Team's AI policy just changed. Please try again."
    AskUiError.TeamGatewayUnavailable ->
        "The Team AI gateway session is not ready. Open the Team Workspace sync connection and try again."
    AskUiError.RedactionUnsupportedLanguage ->
        "Some of the selected sources are in a language Dordatro can't protect yet, so nothing was sent."
    AskUiError.RedactionModelUnavailable ->
        "Dordatro can't protect personal information until it finishes downloading. Nothing was sent. Open Settings to finish setting up, or turn the protection off."
    AskUiError.AiNotEntitled -> "Dordatro AI isn't active on this account right now."
    is AskUiError.PersonalRouteNotEligible -> routeDeniedText(error.reason)
    is AskUiError.AiQuotaExhausted -> Strings.errorDordatroAiQuotaExhausted(error.resetsAt)
    is AskUiError.AiMemberCapExhausted -> Strings.errorDordatroAiMemberCapExhausted(error.resetsAt)
    AskUiError.AiRequestTooLarge ->
        "This question and its context are too large for Dordatro AI. Narrow the scope and try again."
    AskUiError.AiRunLimitReached ->
        "This question reached the limit for one answer, so it stopped here. " +
            "Try asking again, or ask something narrower."
    is AskUiError.AiTrialDayLimit -> Strings.errorAiTrialDayLimit(error.resetsAt)
    AskUiError.AiTrialUnavailable ->
        "Trial AI is paused right now. Your own key and the on-device model still work."
    AskUiError.AiRunConcurrent ->
        "Another question is still being answered on your trial. Wait for it to finish, then ask again."
    AskUiError.AgentProtocolUnsupported ->
        "Dordatro AI does not support Agent tools for this version of the app yet. Try again after the next update."
    AskUiError.AgentModelIneligible ->
        "The selected model does not support Agent tools. Choose an Agent tools model in Settings."
    AskUiError.AgentProtocolFailed ->
        "Dordatro could not complete this answer because of a tool-protocol error. Try again; if it keeps happening, choose another model."
    AskUiError.AgentRequestAmbiguous ->
        "Dordatro could not confirm whether the last step reached the model. Your sources are unchanged. Ask again to retry."
    AskUiError.AgentUsageOverrun ->
        "This run used more AI allowance than was reserved and was stopped. Check usage in Settings before asking again."
    is AskUiError.RunLimitReached -> {
        // error.limit is a string and is compared exactly against AgentErrorCode entry names,
        // including case. A matching name uses that code's Strings.agentRunError text. Any other
        // string, such as a name with different case, gets the generic hard-limit message below.
        val code = AgentErrorCode.entries.firstOrNull { it.name == error.limit }
        code?.let(Strings::agentRunError)
            ?: "This answer hit a hard limit before it could finish. Retry, narrow the scope, or choose another model."
    }
    is AskUiError.AgentRunFailed -> Strings.agentRunError(error.code)
    is AskUiError.AgentModelNotEligible -> Strings.askModelIneligible(error.reason)
    AskUiError.RunInProgress -> {
        "Another answer is still in progress. Stop it or wait for it to finish."
    }
    AskUiError.SourcesChangedDuringRun -> {
        "Your sources or access changed while this answer was being prepared. Retry to use the current state."
    }
    // Local-model gate and engine failures.
    AskUiError.LocalModelNotReady ->
        "Local AI isn't ready yet. Check Settings."
    AskUiError.LocalEngineFailed ->
        "Local AI stopped unexpectedly. Try again."
    AskUiError.LocalPromptTooLarge ->
        "Too much context for the local model. Try a shorter question or fewer Brains."
}

/**
 * Points to Settings → AI when no model is configured; the keychain note is shown
 * when the secret store cannot be read.
 */
@Composable
internal fun ConfigureAiNotice(providerState: AskProviderState, onOpenSettings: () -> Unit) {
    // Only SecretStoreUnavailable gets the keychain message. Every other provider state that
    // reaches this notice gets the Settings setup text. Both variants share the same "Open
    // Settings" button.
    val unavailable = providerState is AskProviderState.SecretStoreUnavailable
    EmptyState(
        title = "Configure AI to start asking",
        body = if (unavailable) {
            "Dordatro could not access the system keychain to read your AI key. Restart the app and try again."
        } else {
            "Choose how Dordatro answers in Settings › AI. Your documents stay stored on this computer; only your question and the matching passages are sent to get the answer."
        },
        ctaLabel = "Open Settings",
        onCta = onOpenSettings,
        mark = { Symbol(name = AppIcons.Settings, size = DordatroMetrics.largeIcon) },
    )
}

/**
 * Shows an empty state whose only action is the onGoToBrains callback.
 */
@Composable
internal fun NoBrainsNotice(onGoToBrains: () -> Unit) {
    EmptyState(
        title = "No Brains to ask yet",
        body = "Create a Brain and add documents first.",
        ctaLabel = "Go to Brains",
        onCta = onGoToBrains,
        mark = { Symbol(name = AppIcons.Brains, size = DordatroMetrics.largeIcon) },
    )
}

/**
 * NOT_SIGNED_IN gets its own sign-in prompt here. Every other RouteDenial is worded by
 * Strings.personalRouteDenied.
 */
private fun routeDeniedText(reason: RouteDenial): String =
    if (reason == RouteDenial.NOT_SIGNED_IN) {
        "You're signed out of Dordatro. Sign in to keep asking."
    } else Strings.personalRouteDenied(reason)
