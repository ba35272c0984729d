package com.cyvevo.ondjoss.components.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.cyvevo.ondjoss.AppShell;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiFormatterTest {

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        AppShell.context = AppShell.appContext = AppShell.applicationContext = AppShell.c = app;
        EmojiFormatter.getPreferences().edit().clear().commit();
        EmojiFormatter.recents.clear();
        EmojiFormatter.skinTones.clear();
    }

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

    @Test
    public void recentsKeepTheLastPickedFirstAcrossRestart() {
        EmojiFormatter.addRecent("😀");
        EmojiFormatter.addRecent("🐶");
        EmojiFormatter.addRecent("😀");
        EmojiFormatter.skinTones.put("👍", "🏽");
        EmojiFormatter.saveRecents();
        EmojiFormatter.saveSkinTones();

        EmojiFormatter.recents.clear();
        EmojiFormatter.skinTones.clear();
        EmojiFormatter.loadRecents();
        assertEquals(Arrays.asList("😀", "🐶"), EmojiFormatter.recents);
        assertEquals("🏽", EmojiFormatter.skinTones.get("👍"));
    }

    @Test
    public void recentsDropTheOldestPastTheLimit() {
        String[] animals = EmojiData.categoryEmojis[1];
        for (int i = 0; i < EmojiFormatter.MAX_RECENTS + 5; i++) {
            EmojiFormatter.addRecent(animals[i]);
        }
        EmojiFormatter.trimRecents();
        assertEquals(EmojiFormatter.MAX_RECENTS, EmojiFormatter.recents.size());
        assertEquals(animals[EmojiFormatter.MAX_RECENTS + 4], EmojiFormatter.recents.get(0));
        assertFalse(EmojiFormatter.recents.contains(animals[0]));
    }
}
