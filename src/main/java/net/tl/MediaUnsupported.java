package net.tl;

/**
 * Media of a kind this version cannot show.
 */
public abstract class MediaUnsupported extends MessageMedia {
}
