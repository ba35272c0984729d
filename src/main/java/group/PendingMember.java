package group;

/**
 * A member invited to a room who has not joined it yet.
 */
public class PendingMember extends GroupMember {
}
