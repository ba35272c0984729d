package net.tl;

/**
 * A shared contact.
 */
public abstract class ContactMedia extends Media {
}
