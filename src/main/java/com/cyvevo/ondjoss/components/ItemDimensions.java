package com.cyvevo.ondjoss.components;

/**
 * Mutable width and height of an item laid out by hand; -1 or 0 mark a size not measured yet.
 */
public class ItemDimensions {
    private int width;
    private int height;

    public ItemDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
