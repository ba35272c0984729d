package net.tl;

/**
 * A shared file (documents, stickers, GIFs).
 */
public abstract class DocumentMedia extends Media {
}
