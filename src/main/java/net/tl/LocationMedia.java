package net.tl;

/**
 * A shared place.
 */
public abstract class LocationMedia extends Media {
}
