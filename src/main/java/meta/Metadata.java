package meta;

/**
 * Local notes a client keeps on a received update; never written.
 */
public class Metadata {
}
