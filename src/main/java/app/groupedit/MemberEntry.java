/*
 * Mutable state for one permission row: id is tested as a bit mask against the group flags in
 * showFlags, labelResId is the row's string resource, and checked is its box state.
 */
package app.groupedit;

public class MemberEntry{
	public int id;
	public int labelResId;
	public boolean checked;
}
