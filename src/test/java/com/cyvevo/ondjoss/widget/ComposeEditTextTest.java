package com.cyvevo.ondjoss.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComposeEditTextTest {

    @Test
    public void mentionQueryIsTheWordAfterAnAtSignUpToTheCursor() {
        assertEquals("al", ComposeEditText.findMentionQuery("hi @al", 6, 6));
        assertEquals("", ComposeEditText.findMentionQuery("@", 1, 1));
        assertEquals("b", ComposeEditText.findMentionQuery("@bob", 2, 2));
    }

    @Test
    public void noMentionInsideAWordAcrossSpacesOrWithASelection() {
        assertNull(ComposeEditText.findMentionQuery("mail@host", 9, 9));
        assertNull(ComposeEditText.findMentionQuery("@al and", 7, 7));
        assertNull(ComposeEditText.findMentionQuery("hi @al", 4, 6));
        assertNull(ComposeEditText.findMentionQuery("", 0, 0));
    }
}
