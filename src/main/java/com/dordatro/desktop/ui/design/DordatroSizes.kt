package com.dordatro.desktop.ui.design

import androidx.compose.ui.unit.dp

/**
 * Spatial scale for Dordatro: named, reusable sizes kept in one place so the
 * chosen geometry (36 dp rows, 48 dp account rows, 6 dp badge corners) is
 * explicit and tunable.
 */
object DordatroSizes {
    // ----- Geometry -----

    /** Desktop list-row height. */
    val rowHeight = 36.dp

    /**
     * Default control height: text fields, dropdowns, segmented controls
     * and filled buttons share this height.
     */
    val controlHeight = 32.dp

    /** Top-bar / toolbar height. */
    val toolbarHeight = 56.dp

    /** Toolbar icon-button glyph size. */
    val iconSize = 18.dp

    /** The icon that stands over an empty state. */
    val largeIcon = 40.dp

    /** Row leading-badge size and corner radius. */
    val badgeSize = 26.dp
    /**
     * Half of [badgeSize] is 13 dp, so a 6 dp radius keeps the badge a rounded square rather than
     * a circle.
     */
    val badgeCorner = 6.dp

    /** Account-row height. */
    val accountRowHeight = 48.dp

    /** Sidebar/inspector pane corner radius. */
    val paneCorner = 8.dp

    /**
     * Small glyph size: info hints, source-row glyphs, section chevrons —
     * the step below [iconSize].
     */
    val iconSizeSmall = 14.dp

    /** Keyboard-focus ring thickness. */
    val focusRing = 2.dp

    /** Hairline rule / pane divider thickness. */
    val hairline = 1.dp

    /** Sidebar pane widths: min, default, max. */
    val sidebarMin = 240.dp
    /**
     * The default must stay within [sidebarMin, sidebarMax]. At 244 dp it sits only 4 dp above the
     * minimum.
     */
    val sidebarDefault = 244.dp
    val sidebarMax = 360.dp

    /** Inspector pane widths: min, default, max. */
    val inspectorMin = 280.dp
    /**
     * The default must stay within [inspectorMin, inspectorMax], that is, 280 ≤ 328 ≤ 380.
     */
    val inspectorDefault = 328.dp
    val inspectorMax = 380.dp

    /** Dialog widths: [dialogNarrow] for short forms, [dialogWide] for larger ones. */
    val dialogNarrow = 420.dp
    val dialogWide = 560.dp

    /** Content reading measure: the centered column's max width. */
    val contentMaxReading = 680.dp

    /** Page-content measure for form pages, wider than the reading measure. */
    val contentMaxPage = 860.dp

    /**
     * Below this content width the centered lane stops centering and takes the
     * full pane.
     */
    val compactContentMin = 480.dp

    /** Height cap for disclosures; content past it scrolls internally. */
    val disclosureMaxHeight = 280.dp

    /**
     * Auto-grow band for the chat/ask composers: the field grows from
     * [composerMinHeight] up to [composerMaxHeight], then scrolls.
     */
    val composerMinHeight = 18.dp
    /**
     * The max must stay at or above [composerMinHeight], or the auto-grow band is empty. Here the
     * field can grow from 18 dp to 160 dp.
     */
    val composerMaxHeight = 160.dp

    /** Maximum height of the paste field. */
    val pasteFieldMaxHeight = 260.dp

    /** Width of the centered progress bar. */
    val progressBarWidth = 360.dp

    // ----- Coverage minimap strip -----

    /** Tick thickness in the collapsed strip. */
    val coverageTick = 4.dp

    /** Tick thickness on hover. */
    val coverageTickHover = 7.dp

    /** Tick thickness in the expanded strip. */
    val coverageTickExpanded = 22.dp

    /** Gap between adjacent ticks. */
    val coverageTickGap = 2.dp

    /** Key-chunk dot diameter. */
    val coverageKeyDot = 8.dp

    // ----- Passage viewer -----

    /** Passage rule thickness. */
    val passageRule = 2.dp

    // ----- Chips -----

    /** Chip height and the size of its remove icon. */
    val chipHeight = 24.dp
    /**
     * The 10 dp icon sits inside a 24 dp chip, which equals [minHitTarget].
     */
    val chipRemoveIcon = 10.dp

    // ----- Accessibility floor -----

    /** Minimum hit target for small icon-sized controls. */
    val minHitTarget = 24.dp

    /** Context-menu row height and horizontal padding. */
    val menuItemHeight = 30.dp
    /**
     * At 30 dp the row height stays above [minHitTarget] (24 dp).
     */
    val menuItemHorizontalPadding = 10.dp

    // ----- Elevation, radius & window geometry -----

    /** Drop-shadow elevation for raised cards. */
    val shadowCard = 8.dp

    /** Corner-radius tiers. */
    val cornerCard = 10.dp
    val cornerDrop = 16.dp

    /** `Window` minimum and default size. */
    val minWindowWidth = 900.dp
    val minWindowHeight = 600.dp
    /**
     * Defaults must not fall below the minimums above. 1200 × 780 clears 900 × 600 by 300 × 180
     * dp.
     */
    val windowDefaultWidth = 1200.dp
    val windowDefaultHeight = 780.dp

    /** Settings split view: fixed width of the category list. */
    val settingsPaneListWidth = 228.dp

    // ----- Onboarding wizard -----

    /** Content band width and brand mark size. */
    val onboardingContentMaxWidth = 920.dp
    /** Widest wizard content ceiling, used by the welcome stage. */
    val onboardingWelcomeMaxWidth = 1140.dp
    val onboardingBrandMark = 30.dp

    /** Step-indicator segment size. */
    val onboardingDotWidth = 30.dp
    val onboardingDotHeight = 4.dp

    /** API-key row height. */
    val onboardingSetupLineHeight = 40.dp

    /** Confirm/progress bar width. */
    val onboardingSetupBarWidth = 120.dp

    /** Minimum height of the document drop target. */
    val onboardingDropMinHeight = 300.dp

    /** Document-stack geometry: the stack and each sheet in it. */
    val onboardingStackWidth = 92.dp
    /**
     * The stack must stay larger than one sheet. It leaves 92 − 46 = 46 dp across and 76 − 60 = 16
     * dp down, while each sheet steps back by [onboardingSheetLift].
     */
    val onboardingStackHeight = 76.dp
    val onboardingSheetWidth = 46.dp
    val onboardingSheetHeight = 60.dp
    /** How far each sheet steps back per layer. */
    val onboardingSheetLift = 6.dp
    /** Type-badge width. */
    val onboardingTypeBadgeWidth = 40.dp
    /** Ready-step ring diameter and stroke. */
    val onboardingReadyRing = 72.dp
    val onboardingReadyRingStroke = 5.dp

    /** Welcome hero film stage size. */
    val onboardingFilmWidth = 560.dp
    val onboardingFilmHeight = 372.dp
    /** Underline thickness in the film. */
    val onboardingFilmRule = 4.dp
    /** Citation-badge diameter in the film. */
    val onboardingFilmCitationDot = 20.dp
    /** Caption band height in the film. */
    val onboardingFilmCaptionHeight = 28.dp

    /** Trial badge width and trial status strip height. */
    val onboardingTrialBadge = 84.dp
    val onboardingTrialStatusHeight = 24.dp

    /** Maximum height of the ready-step file list; it scrolls past this. */
    val onboardingReadyListMaxHeight = 368.dp

    // ----- Chat -----

    /** Chat top-bar height. */
    val chatTopBar = 52.dp

    /** Message-column width cap. */
    val chatLane = 784.dp

    /** Narrower message-column width. */
    val chatLaneNarrow = 776.dp

    /** Chat session drawer width. */
    val chatDrawer = 392.dp

    /** Bubble corner and the tapered-tail corner. */
    val chatBubbleCorner = 14.dp
    /**
     * At 4 dp the tail corner is far tighter than the 14 dp bubble corner, which marks the tapered
     * side.
     */
    val chatBubbleTail = 4.dp

    /** Reply-mark glyph size. */
    val chatMark = 26.dp

    /** Working indicator: dot diameter and rise. */
    val workingDot = 4.dp
    /**
     * The 5 dp rise is larger than the 4 dp dot it moves.
     */
    val workingDotRise = 5.dp

    /** Chat composer corner radius. */
    val chatComposerCorner = 16.dp

    // ----- Files -----

    /** File-list row height and column widths. */
    val fileRowHeight = 44.dp
    /**
     * The three fixed columns take 56 + 76 + 132 = 264 dp of each row's width.
     */
    val fileTypeColumn = 56.dp
    val fileSizeColumn = 76.dp
    val fileStatusColumn = 132.dp
    /** File search field width. */
    val fileSearchWidth = 300.dp

    // ----- Admin -----

    /** Admin table column widths. */
    val adminStatusColumn = 210.dp
    /**
     * Together the two fixed columns take 210 + 176 = 386 dp.
     */
    val adminActionColumn = 176.dp

    // ----- Text scale -----
    val textScaleSteps = listOf(0.90f, 1.00f, 1.15f, 1.30f)
}
