package group;

/**
 * A member invited to a room who has not joined it yet; in a group's member list, the creator.
 */
public class PendingMember extends GroupMember {
}
