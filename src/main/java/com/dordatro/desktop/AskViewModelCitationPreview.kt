package com.dordatro.desktop

import com.dordatro.desktop.app.composition.ChatComponents
import com.dordatro.desktop.core.chat.CitationPreview
import com.dordatro.desktop.core.domain.chat.MessageCitation

/** Resolves a citation preview via the chat components' citation preview service. */
internal class AskViewModelCitationPreview(
    private val chatComponents: ChatComponents,
) {
    /**
     * The occurrence value is forwarded unchanged, with no range or sign check applied here.
     */
    suspend operator fun invoke(
        citation: MessageCitation,
        occurrence: Int,
    ): CitationPreview =
        chatComponents.citationPreview.preview(citation, occurrence)
}
