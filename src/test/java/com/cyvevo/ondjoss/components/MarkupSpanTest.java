package com.cyvevo.ondjoss.components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MarkupSpanTest {

    @Test
    public void mergeAddsBitsAndReplaceTakesThemOver() {
        MarkupSpan.Style bold = new MarkupSpan.Style();
        bold.flags = MarkupSpan.FLAG_BOLD;
        MarkupSpan.Style link = new MarkupSpan.Style();
        link.flags = MarkupSpan.FLAG_LINK;
        link.link = "https://example.org";

        MarkupSpan.Style merged = new MarkupSpan.Style(bold);
        merged.merge(link);
        assertEquals(MarkupSpan.FLAG_BOLD | MarkupSpan.FLAG_LINK, merged.flags);
        assertEquals("https://example.org", merged.link);
        assertEquals(MarkupSpan.FLAG_BOLD, bold.flags);

        merged.replace(bold);
        assertEquals(MarkupSpan.FLAG_BOLD, merged.flags);
        assertEquals(null, merged.link);
    }
}
