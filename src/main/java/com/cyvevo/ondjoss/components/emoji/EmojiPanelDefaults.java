/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvevo.ondjoss.components.emoji;

public final class EmojiPanelDefaults {
}
