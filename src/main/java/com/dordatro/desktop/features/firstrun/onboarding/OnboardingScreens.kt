/*
 * Renders the four onboarding steps (welcome, add documents, account and trial, getting ready)
 * from an OnboardingUiState and reports every user choice as an OnboardingAction through one
 * onAction callback, so no screen changes state itself. OnboardingHost records which steps have
 * been shown and turns LocalEntrances on only for a step's first display; onboardingHostContent
 * then picks one screen by state.step. Each screen wraps its content in OnboardingFrame and passes
 * the step number and count, the setup line, an optional skip, the footer slots, and an onReturn
 * lambda that sends the same action as the screen's primary button. Plain helper functions
 * (trialMain, accountStepNotes, trialDocumentsLine, readyLine, gateLine, staggerFor) turn the
 * state into labels, notes and the Enter action, so the keyboard path and the button path stay in
 * step.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.features.documents.failureMessage
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.Arrive
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContactUsButton
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DocumentStackMark
import com.dordatro.desktop.ui.components.ElephantMark
import com.dordatro.desktop.ui.components.InlineIcon
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.LocalEntrances
import com.dordatro.desktop.ui.components.MarkedText
import com.dordatro.desktop.ui.components.PopIn
import com.dordatro.desktop.ui.components.ProgressDial
import com.dordatro.desktop.ui.components.ProgressRing
import com.dordatro.desktop.ui.components.PulseOnce
import com.dordatro.desktop.ui.components.SignInWaitingCard
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.TrialBadge
import com.dordatro.desktop.ui.components.fileDropTarget
import com.dordatro.desktop.ui.components.handCursor
import com.dordatro.desktop.ui.components.raisedCard
import com.dordatro.desktop.ui.components.rememberDropHover
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

/**
 * Fixed pieces of welcome and trial content stored as composable lambdas; this one sets the brand
 * mark beside the product name in the title role.
 */
internal val brandRowLambda: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        ElephantMark(size = DordatroSizes.onboardingBrandMark)
        AppText("Dordatro", role = TextRole.Title)
    }
}

/**
 * The welcome headline carries heading semantics, so assistive tech can jump to it.
 */
internal val askHeadingLambda: @Composable () -> Unit = {
    AppText("Ask your documents anything.", role = TextRole.Display, modifier = Modifier.semantics { heading() })
}

internal val ledeLambda: @Composable () -> Unit = { Lede() }

internal val privacyCardLambda: @Composable () -> Unit = { PrivacyCard() }

internal val welcomeFilmLambda: @Composable () -> Unit = { WelcomeFilm(Modifier.fillMaxWidth()) }

internal val addFolderLambda: @Composable () -> Unit = {
    AppText("Add a folder you work from", role = TextRole.Display, modifier = Modifier.semantics { heading() })
}

internal val readingTextLambda: @Composable () -> Unit = {
    AppText(
        "Dordatro reads it and answers from your own documents, with the source for every answer.",
        role = TextRole.Reading,
        tone = ContentTone.Secondary,
    )
}

internal val privacyRowLambda: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        InlineIcon(DordatroIcon.Ok, tone = ContentTone.Ok)
        AppText("Stays on this computer. Encrypted. Remove any time.", role = TextRole.Caption, tone = ContentTone.Secondary)
    }
}

/**
 * The trial step's heading, shown by TrialScreenContent's "title" arrival. Like the other
 * headlines, it is marked as a heading.
 */
internal val createAccountLambda: @Composable () -> Unit = {
    AppText("Create your free account to start asking", role = TextRole.Display, modifier = Modifier.semantics { heading() })
}

internal val trialTextLambda: @Composable () -> Unit = {
    AppText(
        "7-day free trial, no card. Dordatro needs an account to answer your questions.",
        role = TextRole.Reading,
        tone = ContentTone.Secondary,
    )
}

internal val trialCardLambda: @Composable () -> Unit = { TrialCard() }

internal val trialBadgeLambda: @Composable () -> Unit = { TrialBadge() }

/**
 * Upper bound on the row index that staggerFor uses. With 90 ms per row, row 20 waits 12 * 90 =
 * 1080 ms, the same as row 12, so long lists stop adding delay.
 */
private const val STAGGERED_ROWS = 12
/**
 * Test tag on the folder mark box in FolderRow. It is public, so code outside this file can refer
 * to it.
 */
const val FOLDER_MARK_TAG = "onboarding-folder-mark"
/**
 * The film's layout weight against the text column's 1f, so the film gets about 1.35 / 2.35 ≈ 57%
 * of the row width left after spacing.
 */
private const val FILM_WEIGHT = 1.35f
/**
 * Number of staggers before the Get Started pulse: 420 + 90 * 6 = 960 ms.
 */
private const val PULSE_AFTER_STAGGERS = 6
/**
 * Multiplier for the privacy card's arrival: 90 * 3 = 270 ms, after brand (0), headline (90) and
 * lede (180).
 */
private const val CARD_ENTRANCE = 3
/**
 * Delay of the first check mark in a card. Each later line adds TICK_STEP, so the lines land at
 * 690, 780 and 870 ms.
 */
private const val TICKS_AFTER = 690
private const val TICK_STEP = 90
private const val FILE_KINDS_SEPARATOR = " \u00b7 "

/**
 * The default set is remembered, so it lasts across recompositions of this host. A caller can pass
 * its own set to keep the record beyond the host's lifetime.
 */
@Composable
fun OnboardingHost(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
    entered: MutableSet<OnboardingStep> = remember { mutableSetOf() },
) {
    // Entrances only play the first time a step is shown.
    val firstShow = remember(state.step) { entered.add(state.step) }
    // firstShow is recomputed only when the step changes. MutableSet.add returns true only when
    // the step was not already in the set, so going back to a step gives false and its entrances
    // stay off.
    CompositionLocalProvider(LocalEntrances provides firstShow) {
        onboardingHostContent(state, onAction)
    }
}

/** A warm welcome before the setup work begins. */
@Composable
private fun WelcomeScreen(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    // The primary action takes focus on first display.
    val primaryFocus = remember { FocusRequester() }
    // Runs once when the screen enters composition. requestFocus throws if the requester isn't
    // attached yet, so runCatching turns that into a no-op instead of a crash.
    LaunchedEffect(Unit) { runCatching { primaryFocus.requestFocus() } }
    // The same 90 ms step goes to both the content column and the footer row, so the button pulse
    // is timed against the content arrivals.
    val stagger = 90
    // Positional arguments: step, count, setup, no skip (so the welcome step has no "Not Now"),
    // footer end, no footer start, and Enter mapped to GetStarted, the same action as the primary
    // button.
    OnboardingFrame(
        state.stepNumber,
        state.stepCount,
        state.setup,
        null,
        { welcomeScreenRow(onAction, stagger, primaryFocus) },
        null,
        { onAction(OnboardingAction.GetStarted) },
        contentMaxWidth = DordatroSizes.onboardingWelcomeMaxWidth,
    ) {
        welcomeScreenColumn(stagger = stagger)
    }
}

/**
 * The welcome step's content: brand, headline, lede and privacy card beside the film, each
 * arriving [stagger] ms after the one before.
 */
@Composable
private fun ColumnScope.welcomeScreenColumn(stagger: Int) {
    // The row is capped at the welcome max width, the same value passed as the frame's
    // contentMaxWidth, so content and footer share the same outer edges.
    Row(
        modifier = Modifier.widthIn(max = DordatroSizes.onboardingWelcomeMaxWidth).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xxxl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes weight 1f against the film's FILM_WEIGHT.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xl),
            horizontalAlignment = Alignment.Start,
        ) {
            // Arrivals fall at 0, 90, 180 and 270 ms. The film shares the lede's 180 ms, so it
            // comes in alongside the lede.
            Arrive(key = "brand") { brandRowLambda() }
            Arrive(key = "headline", delayMillis = stagger) { askHeadingLambda() }
            Arrive(key = "lede", delayMillis = stagger * 2) { ledeLambda() }
            Arrive(key = "privacy", delayMillis = stagger * CARD_ENTRANCE) { privacyCardLambda() }
        }
        Arrive(key = "film", modifier = Modifier.weight(FILM_WEIGHT), delayMillis = stagger * 2) { welcomeFilmLambda() }
    }
}

@Composable
internal fun Lede() {
    MarkedText("Get answers that show the exact page they came from.", "exact page")
}

@Composable
private fun PrivacyCard() {
    val c = DordatroTheme.colors
    // Raised card holding the privacy statements.
    Column(
        Modifier.fillMaxWidth()
            .raisedCard(c, DordatroShapes.card, DordatroSizes.cornerCard)
            .padding(DordatroSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        AppText("Private by design", role = TextRole.Locator, tone = ContentTone.Secondary)
        // Each check pops in a little after the previous one.
        PrivacyLine(
            DordatroIcon.Ok,
            "Your documents stay stored on this computer.",
            popAfter = TICKS_AFTER,
        )
        PrivacyLine(
            DordatroIcon.Ok,
            "When cloud AI is used, sensitive details are detected and hidden before they leave this computer.",
            popAfter = TICKS_AFTER + TICK_STEP,
        )
    }
}

/**
 * Only the check icon pops in; the text shows at once. The PopIn key is the line's text, so lines
 * in the same card get distinct keys.
 */
@Composable
private fun PrivacyLine(icon: DordatroIcon, text: String, popAfter: Int = TICKS_AFTER) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        // The line's text keys its PopIn.
        PopIn(text, delayMillis = popAfter) { InlineIcon(icon, tone = ContentTone.Ok) }
        AppText(text)
    }
}

/** Onboarding screen for adding documents: the drop area, or the files and folders chosen so far. */
@Composable
private fun AddDocumentsScreen(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    // Delay in milliseconds between the content's arrivals.
    val stagger = 90
    // onSkip is remembered per onAction, so the lambda keeps the same identity across
    // recompositions. onReturn checks canContinue itself, because Enter doesn't pass through the
    // Continue button, which is disabled when continuing isn't allowed.
    OnboardingFrame(
        state.stepNumber, state.stepCount, state.setup,
        remember(onAction) { { onAction(OnboardingAction.Skip) } },
        {
            // Disabled until state.canContinue is true.
            AppButton(
                "Continue",
                enabled = state.canContinue,
                onClick = { onAction(OnboardingAction.Continue) },
                style = ButtonStyle.Primary,
            )
        },
        {
            AppButton("Back", onClick = { onAction(OnboardingAction.Back) }, style = ButtonStyle.Quiet)
            TrySampleButton(onAction)
        },
        remember(state, onAction) { { if (state.canContinue) onAction(OnboardingAction.Continue) } },
    ) {
        addDocumentsContent(stagger, state, onAction)
    }
}

@Composable
private fun DropArea(onAction: (OnboardingAction) -> Unit) {
    // The drop hover flag is written by fileDropTarget's onHover below and read back here to set
    // the active look.
    val c = DordatroTheme.colors
    val dragOver = rememberDropHover()
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    // A file drag and a plain pointer hover both count as active: either one tints the fill, draws
    // the ink border and lifts the document mark.
    val active = dragOver.value || hovered
    // Hairline ink frame and wash fill while hovered or dragged over.
    val dropShape = DordatroShapes.drop
    // Modifier order matters here. clip comes before background and border so both follow the drop
    // shape, and padding comes last so the whole padded card accepts clicks and drops.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DordatroSizes.onboardingDropMinHeight)
            .clip(dropShape)
            .background(if (active) c.inkWash else c.surfaceRaised)
            .border(DordatroSizes.hairline, if (active) c.ink else Color.Transparent, dropShape)
            .hoverable(interactions)
            .fileDropTarget(onFilesDropped = { files -> onAction(OnboardingAction.FilesDropped(files)) }, onHover = { over -> dragOver.value = over })
            .handCursor()
            // The whole card opens the folder picker too.
            .clickable(role = Role.Button) { onAction(OnboardingAction.ChooseFolder) }
            .semantics { contentDescription = "Drop a folder or files here, or choose a folder" }
            .padding(DordatroSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mark lifts while the area is active, in step with the tint.
        DocumentStackMark(lifted = active)
        AppText("Drop a folder or files here", role = TextRole.Title)
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("or", role = TextRole.Caption, tone = ContentTone.Secondary)
            // Sends ChooseFolder, the same action as clicking the card itself.
            AppButton(
                text = "Choose a Folder",
                onClick = { onAction(OnboardingAction.ChooseFolder) },
                style = ButtonStyle.Primary,
            )
            // Sends ChooseFiles. This is the only way here to pick individual files rather than a
            // folder.
            AppButton(
                text = "Choose Files",
                onClick = { onAction(OnboardingAction.ChooseFiles) },
            )
        }
        // Supported file kinds, separated by middle dots.
        AppText(
            text = Strings.ONBOARDING_FILE_KINDS.joinToString(" · "),
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
    }
}

/**
 * One raised card that lists chosen folders, then loose files, then a count of unlisted files and
 * the add buttons. Drops on the card are accepted, and its empty onHover gives no drag highlight.
 */
@Composable
private fun FileList(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    val colors = DordatroTheme.colors
    val scroll = rememberScrollState()
    // heightIn comes before verticalScroll, so the card stops growing at the cap and its content
    // scrolls inside it. The drop target covers the whole card.
    val cards = Modifier
        .fillMaxWidth()
        .raisedCard(colors, DordatroShapes.drop, DordatroSizes.cornerDrop)
        .fileDropTarget(
            onFilesDropped = { onAction(OnboardingAction.FilesDropped(it)) },
            onHover = { },
        )
        .heightIn(max = DordatroSizes.onboardingReadyListMaxHeight)
        .verticalScroll(scroll)
        .padding(DordatroSpacing.sm)

    Column(
        modifier = cards,
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
    ) {
        // Each folder row arrives by its index. The key is the folder path, so a row's entrance
        // stays tied to that folder.
        state.folders.forEachIndexed { index, folder ->
            Arrive(key = folder.path, delayMillis = staggerFor(index)) {
                FolderLine(folder = folder, onAction = onAction)
            }
        }
        val loose = state.looseFiles
        // Loose files continue the stagger count after the folders. With two folders, file 0 uses
        // staggerFor(2) = 180 ms, so the cascade runs unbroken.
        loose.forEachIndexed { index, file ->
            Arrive(key = file.path, delayMillis = staggerFor(state.folders.size + index)) {
                FileLine(file = file, onAction = onAction)
            }
        }
        // Files counted in the total but not shown in any listed row
        val more = state.total - state.folders.sumOf { it.fileCount } - loose.size
        // Example: a total of 40, folders with 25 and 10 files, and 3 loose files give more = 2.
        // The line is shown only when the result is positive.
        if (more > 0) {
            MoreFilesLine(count = more)
        }

        // The add buttons sit inside the scrolling column, so they scroll with the list rather
        // than staying pinned.
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            AppButton(
                text = "+ Add a Folder",
                onClick = { onAction(OnboardingAction.ChooseFolder) },
                style = ButtonStyle.Quiet,
            )
            AppButton(
                text = "+ Add More",
                onClick = { onAction(OnboardingAction.ChooseFiles) },
                style = ButtonStyle.Quiet,
            )
        }
    }
}

/**
 * Row delay in ms. Index 3 gives 270, and any index from 12 up gives 1080. Only the upper end is
 * clamped.
 */
private fun staggerFor(index: Int): Int = (index.coerceAtMost(STAGGERED_ROWS)) * 90

/** Caption line telling how many more files are not listed. */
@Composable
private fun MoreFilesLine(count: Int) {
    // The padding matches ListRow's horizontal md and vertical sm, so this caption lines up with
    // the row content above it.
    AppText(
        Strings.onboardingMoreFiles(count),
        Modifier.padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.sm),
        TextRole.Caption,
        ContentTone.Secondary,
    )
}

/** Row shell shared by the folder and file lists: a hover-highlighted horizontal strip. */
@Composable
private fun ListRow(content: @Composable RowScope.() -> Unit) {
    // Each row keeps its own interaction source, so only the row under the pointer is highlighted.
    val colors = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // clip comes before background, so the hover fill takes the pane shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DordatroShapes.pane)
            .background(if (hovered) colors.hover else Color.Transparent)
            .hoverable(interaction)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}


/**
 * A fixed-width slot keeps every display name starting at the same x. FolderRow reserves the same
 * width for its folder icon.
 */
@Composable
private fun TypeBadge(label: String) {
    Box(Modifier.width(DordatroSizes.onboardingTypeBadgeWidth), contentAlignment = Alignment.CenterStart) {
        AppText(label, role = TextRole.Locator, tone = ContentTone.Secondary)
    }
}

@Composable
private fun TrialScreen(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    val primaryFocus = remember { FocusRequester() }
    // While a trial start is running, the primary button is disabled (see TrialActions).
    val running = state.trial.running
    // Move focus to the primary action once no trial start is in progress.
    LaunchedEffect(running) {
        // Keyed on running, so this fires on first display when nothing is running, and again each
        // time a running start ends.
        if (!running) runCatching { primaryFocus.requestFocus() }
    }
    // Enter goes through trialMain, which picks the same action as the primary button. A null
    // result (while running) sends nothing. The notes come from accountStepNotes and follow the
    // same replay and settled rules.
    OnboardingFrame(
        step = state.stepNumber,
        of = state.stepCount,
        setup = state.setup,
        onSkip = null,
        footerEnd = { TrialScreenActions(onAction, state, primaryFocus) },
        footerStart = { TrialScreenCaption(state) },
        onReturn = remember(state, onAction) { { trialMain(state)?.let(onAction) } },
        footerNotes = accountStepNotes(state),
    ) {
        TrialScreenContent(state, onAction)
    }
}

@Composable
private fun TrialCard() {
    val colors = DordatroTheme.colors
    // Badge and copy side by side.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .raisedCard(colors, DordatroShapes.card, DordatroSizes.cornerCard)
                .padding(DordatroSpacing.xl),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trial badge pops in.
        PopIn("trial-badge", delayMillis = 600) {
            // A fixed square with an ink fill and control corners holds the two-line badge.
            Column(
                modifier =
                    Modifier
                        .size(DordatroSizes.onboardingTrialBadge)
                        .background(DordatroTheme.colors.ink, DordatroShapes.control),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Both lines sit on the ink fill, so they use the on-ink tone to stay readable
                // against it.
                AppText("14", role = TextRole.Title, tone = ContentTone.OnInk)
                AppText("days", role = TextRole.Locator, tone = ContentTone.OnInk)
            }
        }
        // The copy column takes all the width left beside the fixed badge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Good to know", role = TextRole.Locator, tone = ContentTone.Secondary)
            // Each fact pops in on its own stagger.
            PrivacyLine(DordatroIcon.Ok, "No card needed. Nothing is charged.", popAfter = TICKS_AFTER)
            // Lands at 690 + 90 = 780 ms, after the first fact.
            PrivacyLine(DordatroIcon.Ok, "Use Google, Microsoft or email. One sign-in in your browser, then you come back here.", popAfter = TICKS_AFTER + TICK_STEP)
            // Lands at 690 + 2 * 90 = 870 ms, the last of the three.
            PrivacyLine(DordatroIcon.Ok, "If the trial ends, your documents and chats stay on this computer.", popAfter = TICKS_AFTER + 2 * TICK_STEP)
        }
    }
}

// Draws the status line for each state of the free trial.
@Composable
private fun TrialStatus(trial: OnboardingTrial, onAction: (OnboardingAction) -> Unit) {
    // Shows something for each trial state except Offered. The space stays reserved by the
    // min-height box in TrialScreenContent, so the layout doesn't jump when a status appears.
    when (trial) {
        OnboardingTrial.Offered -> Unit

        // While the browser sign-in is pending, the card lets the user reopen the sign-in or
        // cancel it, each as its own action.
        OnboardingTrial.SigningIn -> {
            SignInWaitingCard(
                onReopen = { onAction(OnboardingAction.ReopenSignIn) },
                onCancel = { onAction(OnboardingAction.CancelSignIn) },
            )
        }

        // A spinner and text show while the trial is being started.
        OnboardingTrial.Starting -> {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                ProgressRing(size = DordatroSizes.iconSizeSmall)
                LiveText("Starting your trial…", tone = ContentTone.Secondary)
            }
        }

        OnboardingTrial.Started -> {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                InlineIcon(DordatroIcon.Ok, tone = ContentTone.Ok)
                LiveText("You're signed in and ready to ask.")
            }
        }

        // The failure states use the warn tone. SignInFailed and Offline also make TrialActions
        // offer a retry and a contact button.
        OnboardingTrial.SignInFailed -> LiveText(
            "Sign-in didn't finish. Try again when you're ready.",
            tone = ContentTone.Warn,
        )

        OnboardingTrial.Offline -> LiveText(
            "Dordatro couldn't reach its server. Check your connection and try again.",
            tone = ContentTone.Warn,
        )

        OnboardingTrial.NeedsPlan -> LiveText(
            "Your free trial has already been used. Choose a plan in Settings › Plan & Billing to keep asking.",
            tone = ContentTone.Warn,
        )

        OnboardingTrial.DeviceHasNoPlace -> LiveText(
            "This device does not have a place on your Dordatro account right now, so AI is off here. " +
                "Open Plan & Billing to see why and to use this device instead.",
            tone = ContentTone.Warn,
        )
    }
}

/**
 * The first matching branch decides the buttons, and each branch returns early. Whichever button
 * gets the primary modifier receives the focus requester from TrialScreen.
 */
@Composable
private fun TrialActions(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit, primary: Modifier) {
    val trial = state.trial
    // Checked first, so outside replay a used-up trial gets Choose a Plan as its primary action,
    // with Continue as a quiet alternative.
    if (trial == OnboardingTrial.NeedsPlan && !state.replay) {
        AppButton("Continue", onClick = { onAction(OnboardingAction.TrialDone) }, style = ButtonStyle.Quiet)
        AppButton(
            "Choose a Plan",
            onClick = { onAction(OnboardingAction.ChoosePlan) },
            modifier = primary,
            style = ButtonStyle.Primary,
        )
        return
    }
    // In replay, or once the trial is settled, only a primary Continue to TrialDone is offered.
    if (state.replay || trial.settled) {
        AppButton(
            "Continue",
            onClick = { onAction(OnboardingAction.TrialDone) },
            modifier = primary,
            style = ButtonStyle.Primary,
        )
        return
    }
    // A failed sign-in or an offline start also offers contacting support.
    when (trial) {
        OnboardingTrial.SignInFailed -> ContactUsButton("Sign In", "SIGN_IN_FAILED")
        OnboardingTrial.Offline -> ContactUsButton("Welcome", "OFFLINE")
        else -> {}
    }
    // Sends TrialDone, the same action as Continue, so the user can move on without an account.
    AppButton("Look Around First", onClick = { onAction(OnboardingAction.TrialDone) }, style = ButtonStyle.Quiet)
    // Failed states relabel the button to "Try Again" but still send StartTrial. The button is
    // disabled while a start is running.
    AppButton(
        if (trial.retries) "Try Again" else "Create Free Account",
        onClick = { onAction(OnboardingAction.StartTrial) },
        modifier = primary,
        style = ButtonStyle.Primary,
        enabled = !trial.running,
    )
}

/** The trial states where the primary action is a retry of a failed start. */
private val OnboardingTrial.retries: Boolean
    get() = this == OnboardingTrial.SignInFailed || this == OnboardingTrial.Offline

/**
 * Empty in replay or once settled. Otherwise there are two notes, and the sign-in note is dropped
 * for retry states: takeUnless yields null and listOfNotNull removes it, so Offline shows only the
 * second note.
 */
fun accountStepNotes(state: OnboardingUiState): List<String> {
    val trial = state.trial
    return if (state.replay || trial.settled) {
        emptyList()
    } else listOfNotNull(
        "Already have an account? This signs you in too.".takeUnless { trial.retries },
        "You can create your account when you ask your first question.",
    )
}

/**
 * Follows TrialActions branch for branch, so Enter does what the focused primary button does:
 * ChoosePlan for a used-up trial, StartTrial while unsettled (null while running, so Enter is
 * ignored), and TrialDone otherwise.
 */
private fun trialMain(state: OnboardingUiState): OnboardingAction? {
    val trial = state.trial
    return when {
        trial == OnboardingTrial.NeedsPlan && !state.replay -> OnboardingAction.ChoosePlan
        !state.replay && !trial.settled ->
            if (trial.running) null else OnboardingAction.StartTrial
        else -> OnboardingAction.TrialDone
    }
}

/**
 * The first matching branch wins. For example, 3 ready, 5 settled and 8 in total falls through to
 * the background line with the count appended. If all 8 are settled but only 6 are ready, the
 * count is shown alone.
 */
private fun trialDocumentsLine(state: OnboardingUiState): String {
    val total = state.total
    val count = Strings.onboardingReadyCount(state.readyCount, total)
    return when {
        state.replay -> ""
        state.waitingForAssets -> "Finishing setup first. Your documents follow straight after."
        state.brainId == null || total == 0 -> ""
        state.readyCount == total -> "Your documents are ready"
        state.settledCount == total -> count
        else -> "Your documents are getting ready in the background · $count"
    }
}

@Composable
private fun GettingReadyScreen(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    val total = state.total
    val ready = state.readyCount
    // ready == 0 is checked before ready >= total, so ready 0 of total 0 still reads "Getting your
    // documents ready" rather than "ready".
    val title = when {
        state.waitingForAssets -> "Getting your documents ready"
        ready == 0 -> "Getting your documents ready"
        ready >= total -> "Your documents are ready"
        else -> "Ready. You can start asking."
    }
    // Attached to the Ask button in gettingReadyActions.
    val primaryFocus = remember { FocusRequester() }
    // Move focus to the primary action as soon as asking becomes possible.
    LaunchedEffect(state.canAsk) {
        // Runs whenever canAsk changes and requests focus only once it is true.
        if (state.canAsk) runCatching { primaryFocus.requestFocus() }
    }
    // Positional arguments: step, count, setup, a remembered skip, the actions as footer end, the
    // gate as footer start, and an Enter handler that asks only when canAsk is true, matching the
    // button's enabled state.
    OnboardingFrame(
        state.stepNumber,
        state.stepCount,
        state.setup,
        remember(onAction) { { onAction(OnboardingAction.Skip) } },
        { gettingReadyActions(onAction, state, primaryFocus) },
        { GettingReadyGate(state) },
        remember(state, onAction) {
            {
                if (state.canAsk) onAction(OnboardingAction.AskFirstQuestion)
            }
        },
    ) {
        gettingReadyContent(state, ready, total, title)
    }
}

/**
 * The getting-ready step's content: the ring and title, the bounded list of files with their
 * status, and where the documents live.
 */
@Composable
private fun ColumnScope.gettingReadyContent(state: OnboardingUiState, ready: Int, total: Int, title: String) {
    OnboardingColumn {
        // The header uses the "head" key, separate from the per-file keys below, which are file
        // paths.
        Arrive("head") { GettingReadyHeader(ready, total, title, state) }
        // Only the inner list scrolls; the height cap comes before verticalScroll so the card
        // stops growing and its content scrolls inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .raisedCard(DordatroTheme.colors, DordatroShapes.drop, DordatroSizes.cornerDrop)
                .heightIn(max = DordatroSizes.onboardingReadyListMaxHeight)
                .verticalScroll(rememberScrollState())
                .padding(DordatroSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
        ) {
            // File rows arrive by index with the same clamped stagger as the add step.
            state.files.forEachIndexed { index, file ->
                Arrive(file.path, delayMillis = staggerFor(index)) { GettingReadyFileRow(file) }
            }
            // Counts files beyond the listed rows. It is shown only when positive.
            if (state.moreTotal > 0) MoreFilesLine(state.moreTotal)
        }
        // Sample runs name the sample documents. Otherwise the text points to the first Brain.
        AppText(
            if (state.sample) {
                "These are sample documents. They work exactly like your own."
            } else {
                "They live in your first Brain, called My Documents. You can rename it later."
            },
            role = TextRole.Reading,
            tone = ContentTone.Secondary,
        )
    }
}

/**
 * The suffix depends on progress. At total 7 the half-way mark is (7 + 1) / 2 = 4, so ready 4
 * reads "almost done". Above 50 files and before completion only the count is shown, so 10 of 60
 * drops the suffix while 10 of 20 gets "about a minute left". Total 0 gives "all done".
 */
internal fun readyLine(state: OnboardingUiState): String {
    val total = state.total
    val ready = state.readyCount
    val eta = when {
        ready >= total -> "all done"
        ready >= (total + 1) / 2 -> "almost done"
        else -> "about a minute left"
    }
    val base = Strings.onboardingReadyCount(ready, total)
    return if (total > 50 && ready < total) base else "$base · $eta"
}

/**
 * With zero ready this always says the first document is almost ready, even when the total is 0.
 * The line is empty once all are ready.
 */
internal fun gateLine(state: OnboardingUiState): String = when {
    state.readyCount == 0 -> "Your first document is almost ready."
    state.readyCount < state.total -> "The rest finish in the background."
    else -> ""
}

/**
 * Maps each file status to a badge, or to a spinner with a caption while the file is being
 * readied.
 */
@Composable
internal fun StatusText(status: OnboardingFileStatus) {
    when (status) {
        OnboardingFileStatus.Waiting -> StatusBadge("Waiting", BadgeTone.Neutral)
        OnboardingFileStatus.GettingReady -> Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProgressRing(DordatroSizes.iconSizeSmall)
            AppText(
                "Getting ready\u2026",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
        OnboardingFileStatus.Ready -> StatusBadge("Ready", BadgeTone.Positive)
        OnboardingFileStatus.Failed -> StatusBadge("Couldn't be read", BadgeTone.Negative)
    }
}

/**
 * Animates the dial toward ready / total, for example 3 of 4 gives 0.75. With reduce motion on, it
 * snaps instead of tweening over 840 ms.
 */
@Composable
internal fun ReadyRing(
    ready: Int,
    total: Int,
) {
    // Guards total 0, where float division would give NaN.
    val target = if (total == 0) 0f else ready.toFloat() / total
    val still = LocalReduceMotion.current
    val fraction by animateFloatAsState(
        target,
        if (still) snap() else tween(durationMillis = 840),
        label = "ready",
    )
    // Marked ok only when every file is ready and there is at least one file.
    ProgressDial(
        fraction = fraction,
        label = ready.toString(),
        ok = ready >= total && total > 0,
    )
}

/**
 * Chooses one screen for each step.
 */
@Composable
private fun onboardingHostContent(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    when (state.step) {
        OnboardingStep.Welcome -> WelcomeScreen(state, onAction)
        OnboardingStep.Add -> AddDocumentsScreen(state, onAction)
        OnboardingStep.Trial -> TrialScreen(state, onAction)
        OnboardingStep.Ready -> GettingReadyScreen(state, onAction)
    }
}

/**
 * The team invite stays quiet, and Get Started carries the focus requester from WelcomeScreen.
 */
@Composable
private fun RowScope.welcomeScreenRow(
    onAction: (OnboardingAction) -> Unit,
    stagger: Int,
    primaryFocus: FocusRequester,
) {
    AppButton("I Was Invited to a Team", { onAction(OnboardingAction.JoinTeam) }, leadingIcon = DordatroIcon.Team, style = ButtonStyle.Quiet)
    // Pulses once, 960 ms after display, when the content arrivals are done.
    PulseOnce(
        trigger = true,
        delayMillis = 420 + stagger * PULSE_AFTER_STAGGERS,
    ) {
        AppButton("Get Started", { onAction(OnboardingAction.GetStarted) }, Modifier.focusRequester(primaryFocus), ButtonStyle.Primary)
    }
}

@Composable
private fun RowScope.TrySampleButton(
    onAction: (OnboardingAction) -> Unit,
) {
    AppButton(
        text = "Try a Sample",
        onClick = { onAction(OnboardingAction.TrySample) },
        style = ButtonStyle.Quiet,
    )
}

/**
 * The add-documents screen's content: the title, the drop zone or the selected list, any drop
 * problem, and the safety note.
 */
@Composable
private fun ColumnScope.addDocumentsContent(
    stagger: Int,
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    // Arrivals fall at 0, 90, 180 and 270 ms. The unsupported-type and folder warnings are not
    // wrapped in Arrive, so they appear as soon as the state sets them.
    OnboardingColumn {
        Arrive("title") {
            BasicText(Strings.OnboardingAddDocumentsTitle)
        }
        Arrive("body", delayMillis = stagger) {
            BasicText(Strings.OnboardingAddDocumentsBody)
        }
        Arrive("drop", delayMillis = stagger * 2) {
            // The drop area shows while no files are chosen. Once any file is listed, the list
            // replaces it and keeps taking drops.
            if (state.files.isEmpty()) {
                DropArea(onAction)
            } else {
                FileList(state, onAction)
            }
        }
        if (state.unsupportedDrop) {
            LiveText(
                "That file type isn't supported yet. PDF, Word, Excel, PowerPoint, notes, web pages and scanned pages all work.",
                tone = ContentTone.Warn,
            )
        }
        // Folder problems are explained quietly as warnings, not thrown as errors.
        when (state.folderProblem) {
            OnboardingFolderProblem.TooLarge -> LiveText(
                "This folder is too large. Choose a smaller folder or pick files.",
                tone = ContentTone.Warn,
            )
            OnboardingFolderProblem.Empty -> LiveText(
                "No supported documents in this folder. Choose another folder or pick files.",
                tone = ContentTone.Warn,
            )
            // A null problem shows nothing.
            null -> Unit
        }
        Arrive("safe", delayMillis = stagger * 3) {
            BasicText(Strings.OnboardingSafeNote)
        }
    }
}

/** A chosen folder's row, with a quiet remove. */
@Composable
private fun FolderLine(folder: OnboardingFolder, onAction: (OnboardingAction) -> Unit) {
    // Removal is by folder path. The accessibility label names the folder, because every row's
    // visible button text is the same "Remove".
    FolderRow(folder) {
        AppButton(
            text = "Remove",
            onClick = { onAction(OnboardingAction.RemoveFolder(folder.path)) },
            style = ButtonStyle.Quiet,
            accessibilityLabel = Strings.onboardingRemove(folder.displayName),
        )
    }
}

/** A chosen file's row, with a quiet remove. */
@Composable
private fun FileLine(file: OnboardingFile, onAction: (OnboardingAction) -> Unit) {
    // Removal is by file path, with the file's name in the accessibility label.
    FileRow(file) {
        AppButton(
            text = "Remove",
            onClick = { onAction(OnboardingAction.RemoveFile(file.path)) },
            style = ButtonStyle.Quiet,
            accessibilityLabel = Strings.onboardingRemove(file.displayName),
        )
    }
}

/**
 * One folder row: folder mark, the folder's display name, its file count, and the trailing
 * action.
 */
@Composable
private fun FolderRow(
    folder: OnboardingFolder,
    trailing: @Composable () -> Unit,
) =
    ListRow {
        // Type badge column for alignment with file rows.
        Box(
            Modifier.width(DordatroSizes.onboardingTypeBadgeWidth).testTag(FOLDER_MARK_TAG),
            contentAlignment = Alignment.CenterStart,
        ) { InlineIcon(DordatroIcon.Folder) }
        // The name is held to one line, with the folder's file count as a caption below it.
        Column(Modifier.weight(1f)) {
            AppText(folder.displayName, maxLines = 1)
            AppText(
                Strings.onboardingFolderFiles(folder.fileCount),
                role = TextRole.Caption,
                tone = ContentTone.Secondary
            )
        }
        trailing()
    }

/**
 * One file row: type badge, the file's display name, the failure message when the file has a
 * failure code, and the trailing action.
 */
@Composable
internal fun FileRow(
    file: OnboardingFile,
    trailing: @Composable () -> Unit,
) =
    ListRow {
        // The failure caption appears only when failureCode is non-null, and its text depends on
        // both the code and the type label.
        TypeBadge(file.typeLabel)
        Column(Modifier.weight(1f)) {
            AppText(file.displayName, maxLines = 1)
            file.failureCode?.let { code ->
                AppText(
                    failureMessage(code, file.typeLabel),
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary
                )
            }
        }
        trailing()
    }

/**
 * Title, body and card arrive at 0, 90 and 180 ms.
 */
@Composable
private fun ColumnScope.TrialScreenContent(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    OnboardingColumn {
        Arrive("title") { createAccountLambda() }
        Arrive("body", delayMillis = 90) { trialTextLambda() }
        Arrive("card", delayMillis = 180) { trialCardLambda() }

        // Minimum height reserved for the trial status, which is only shown outside replay.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = DordatroSizes.onboardingTrialStatusHeight),
            contentAlignment = Alignment.CenterStart,
        ) {
            // In replay the reserved box stays empty, which keeps the card in the same place.
            if (!state.replay) TrialStatus(trial = state.trial, onAction = onAction)
        }
    }
}

@Composable
private fun RowScope.TrialScreenActions(
    onAction: (OnboardingAction) -> Unit,
    state: OnboardingUiState,
    primaryFocus: FocusRequester,
) {
    // Back always comes first, ahead of whichever buttons TrialActions chooses.
    AppButton("Back", onClick = { onAction(OnboardingAction.Back) }, style = ButtonStyle.Quiet)
    // Handed to TrialActions, which attaches it to that branch's primary button.
    val actionModifier = Modifier.focusRequester(primaryFocus)
    TrialActions(
        state = state,
        onAction = onAction,
        primary = actionModifier,
    )
}

/**
 * The line can be empty, in replay, with no brain, or with no documents.
 */
@Composable
private fun RowScope.TrialScreenCaption(state: OnboardingUiState) {
    AppText(
        text = trialDocumentsLine(state),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}

/**
 * The Ask button stays disabled until canAsk is true and pulses once when it turns true. Enter in
 * GettingReadyScreen checks the same condition.
 */
@Composable
private fun RowScope.gettingReadyActions(
    onAction: (OnboardingAction) -> Unit,
    state: OnboardingUiState,
    primaryFocus: FocusRequester,
) {
    AppButton(
        "Back",
        onClick = { onAction(OnboardingAction.Back) },
        style = ButtonStyle.Quiet,
    )
    PulseOnce(trigger = state.canAsk) {
        AppButton(
            "Ask Your First Question",
            onClick = { onAction(OnboardingAction.AskFirstQuestion) },
            modifier = Modifier.focusRequester(primaryFocus),
            style = ButtonStyle.Primary,
            enabled = state.canAsk,
        )
    }
}
