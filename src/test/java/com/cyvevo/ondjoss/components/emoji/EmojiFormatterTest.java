package com.cyvevo.ondjoss.components.emoji;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmojiFormatterTest {

    @Test
    public void joinedSequencesCountAsOneEmoji() {
        assertTrue(EmojiFormatter.isSingleEmoji("\u2764\ufe0f"));
        assertTrue(EmojiFormatter.isSingleEmoji("\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67"));
        assertTrue(EmojiFormatter.isSingleEmoji("\ud83d\udc4d\ud83c\udffd"));
        assertTrue(EmojiFormatter.isSingleEmoji("\ud83c\uddf3\ud83c\uddec"));
        assertTrue(EmojiFormatter.isSingleEmoji("1\ufe0f\u20e3"));
    }

    @Test
    public void textOrTwoEmojiAreNotOne() {
        assertFalse(EmojiFormatter.isSingleEmoji("1"));
        assertFalse(EmojiFormatter.isSingleEmoji("a"));
        assertFalse(EmojiFormatter.isSingleEmoji("\ud83c\udf7b\ud83c\udf7b"));
        assertFalse(EmojiFormatter.isSingleEmoji(""));
    }
}
