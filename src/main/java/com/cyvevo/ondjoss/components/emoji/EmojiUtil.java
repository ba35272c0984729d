/*
 * Declares an empty, final class that holds no members.
 */
package com.cyvevo.ondjoss.components.emoji;

public final class EmojiUtil {
}
