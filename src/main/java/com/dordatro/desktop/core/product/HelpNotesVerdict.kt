package com.dordatro.desktop.core.product

/** What opening (and verifying) a candidate notes envelope produced. */
sealed interface HelpNotesVerdict {

    /** The envelope verified and the corpus is ready. */
    data class Accepted(val corpus: HelpCorpus, val revision: Int, val topicCount: Int) : HelpNotesVerdict

    /** Rejected with a status code. */
    data class Rejected(val code: String) : HelpNotesVerdict
}
