/*
 * Checks coverageTicks, which turns a turn's recorded scope into one tick per scoped document, in
 * scope order. The tick depends on whether the answer cites the document and whether the document
 * failed to import. Documents the turn did not search get no tick. A turn with no recorded scope
 * draws nothing at all.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.search.assemble.CitationSource
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.ui.components.CoverageTick
import kotlin.test.Test
import kotlin.test.assertEquals

/** The coverage rule the Ask screen draws over an answer, one tick per document the turn searched. */
class AskScreenCoverageTest {
    private val brain = BrainId("brain")
    private val turn = ChatTurnId("turn")

    /**
     * A failed document is also marked not ready, and none are selected, so only the failed flag
     * sets them apart.
     */
    private fun document(id: String, failed: Boolean) =
        ScopeDocumentItem(DocumentId(id), brain, id, ready = !failed, failed = failed, selected = false)

    /**
     * Every citation sits on the same answer message and takes its document id from the argument.
     * The version id and page range are fixed because the tick depends only on which document is
     * cited.
     */
    private fun cite(ordinal: Int, document: String) =
        MessageCitation(
            ChatMessageId("answer"), ordinal, "S$ordinal", brain, "Brain",
            CitationSource(DocumentId(document), DocumentVersionId("v-$document"), document, SourceRange.PdfPages(1, 1)),
        )

    @Test
    fun `ticks follow the turn's scope, cited before unreadable, and a turn without scope draws none`() {
        // Document a is cited twice and c once. b and d are never cited.
        val answer = AskMessageItem(
            ChatMessageId("answer"), turn, ChatRole.ASSISTANT, "Text [S1][S2]",
            citations = listOf(cite(1, "a"), cite(2, "a"), cite(3, "c")),
        )
        // The outcomes trace as follows: a is cited, giving Cited once despite two citations. b
        // failed and is uncited, giving Unreadable. c failed but is cited, giving Cited, because
        // citation outranks failure. d is absent from availableDocuments and uncited, giving plain
        // InScope.
        val state = AskUiState(
            availableDocuments = listOf(document("a", failed = false), document("b", failed = true), document("c", failed = true)),
            turnScopes = mapOf(turn to listOf(DocumentId("a"), DocumentId("b"), DocumentId("c"), DocumentId("d"))),
        )

        assertEquals(
            listOf(CoverageTick.Cited, CoverageTick.Unreadable, CoverageTick.Cited, CoverageTick.InScope),
            coverageTicks(state, answer),
        )
        // With the turn missing from turnScopes, the same cited answer yields an empty list, so
        // ticks come only from the scope and never from citations alone.
        assertEquals(emptyList(), coverageTicks(state.copy(turnScopes = emptyMap()), answer))
    }
}
