package com.dordatro.desktop.core.agent.finalize

/**
 * The kinds of markup or claim structure that make an answer unsafe.
 */
enum class UnsafeMarkup {
    EMPTY_ANSWER,
    CONTROL_CHARACTER,
    /** Bidirectional controls: they visually reorder the text a reviewer reads. */
    BIDI_CONTROL,
    /** Zero-width / invisible code points that conceal characters. */
    INVISIBLE_CHARACTER,
    RAW_HTML,
    HTML_ENTITY,
    AUTOLINK,
    IMAGE,
    UNSAFE_URL,
    LINK_FORM,
    REFERENCE_LINK,
    FOOTNOTE,
    BLOCKQUOTE,
    THEMATIC_BREAK,
    SETEXT_HEADING,
    INDENTED_CODE,
    LIST_TOO_DEEP,
    UNCLOSED_FENCE,
    FENCE_INFO,
    TABLE_SHAPE,
    /**
     * The CLAIM_ entries from here on cover claim structure rather than markup, the second kind of
     * unsafety the class comment names.
     */
    CLAIM_MALFORMED,
    CLAIM_UNBALANCED,
    CLAIM_NESTED,
    CLAIM_DUPLICATE,
    CLAIM_EMPTY,
    CLAIM_CROSSES_BLOCK,
    CLAIM_SPLITS_INLINE,
    CLAIM_ALTERS_MARKUP,
}
