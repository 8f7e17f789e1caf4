package changelog

/**
 * A text the changelog dialog shows, such as its title or its close button's label.
 */
class StyledText(val text: CharSequence)
