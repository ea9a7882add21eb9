package app.common

/**
 * The weights of CommonTextView's font family, picked with CommonTextView.setTextStyle.
 */
enum class FontWeight {
    ROMAN, BOOK, BLACK, MEDIUM, HEAVY
}
