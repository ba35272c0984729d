/*
 * Another empty final class, with no members of any kind.
 */
package com.cyvevo.ondjoss.components.emoji;

public final class EmptyEmojiHolderB {
}
