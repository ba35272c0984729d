package com.cyvevo.ondjoss.components;

/** A text style of the theme: bold, italic, outlined. */
public class BubbleIcon {
    public final boolean bold;
    public final boolean italic;
    public final boolean outlined;

    public BubbleIcon(boolean bold, boolean italic, boolean outlined) {
        this.bold = bold;
        this.italic = italic;
        this.outlined = outlined;
    }
}
