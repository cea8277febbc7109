package app.text;

/**
 * A block of text for ScrollText.drawBlock; the callers pass none.
 */
public final class TextBlock {
}
