package group;

/**
 * A member whose microphone a room's managers have muted.
 */
public class AudioTrack2 extends GroupMember {
}
