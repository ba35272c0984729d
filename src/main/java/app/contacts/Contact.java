/*
 * Represents one address-book entry (split name, parallel phone lists and an optional linked User)
 * and supplies the text, colour and avatar values that list rows and checkable rows read. Display
 * text comes from buildTitle, which caches its result in the public title field; getShortTitle
 * derives a shorter form from that and caches it separately. Once either cache is filled, later
 * changes to the names do not show until the cache field is reset. Equality and hashing follow the
 * linked user when there is one, and fall back to object identity otherwise.
 */
package app.contacts;

import android.text.TextUtils;

import app.chat.message.User;

import java.util.ArrayList;

import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.ThemeColors;
import app.util.Utils;

import app.ui.CheckableRowView;
import app.ui.ListRowView;
import app.ui.RowStateUtil;

public class Contact implements ListRowView.RowData, CheckableRowView.CheckableRowData {
	public int index;
	public String firstName;
	public String lastName;
	public String nickname;
	public String accountType;
	public String lookupKey;
	public User user;
	public ArrayList<String> phones = new ArrayList(4);
	public ArrayList<String> phoneLabels = new ArrayList(4);
	public ArrayList<String> normalizedNumbers = new ArrayList(4);
	public boolean nameLoaded;
	public String title;
	ArrayList<String> lookupKeys = new ArrayList(4);
	boolean nonSim;

	/**
	 * Takes the first character of firstName, or of lastName when firstName is empty, and
	 * upper-cases it. When both are empty it returns "#" as is. For example ("", "smith") gives
	 * "S".
	 */
	protected static String initialOf(String firstName, String lastName) {
		String title;
		if (!TextUtils.isEmpty(firstName)) {
			title = firstName.substring(0, 1);
		} else if (TextUtils.isEmpty(lastName)) {
			title = "#";
			return title;
		} else {
			title = lastName.substring(0, 1);
		}
		return title.toUpperCase();
	}

	@Override
	public long getId() {
		throw new RuntimeException("Unimpl");
	}

	/**
	 * With a linked user, two contacts are equal when their users are equal, even if their names
	 * differ. hashCode below hashes the same user, so the two methods stay consistent. Without a
	 * user, Object identity is used.
	 */
	@Override
	public boolean equals(Object controller) {
		if (!(controller instanceof Contact)) {
			return false;
		} else if (user != null) {
			return user.equals(((Contact) controller).user);
		}
		return super.equals(controller);
	}

	@Override
	public int getMode() {
		return user.id;
	}

	@Override
	public int getStatus() {
		// A contact with no linked user still gets a colour, derived from its title, so the same
		// name always maps to the same colour.
		return user != null ? user.color : ColorUtils.colorForKey(buildTitle());
	}

	@Override
	public String getTitle() {
		return buildTitle();
	}

	@Override
	public String getSubline() {
		return user.lookupKey;
	}

	@Override
	public int hashCode() {
		User u = user;
		return u != null ? u.hashCode() : super.hashCode();
	}

	@Override
	public boolean isSelf() {
		return RowStateUtil.isPinned(this);
	}

	@Override
	public int getAvatarColor() {
		return getStatus();
	}

	/**
	 * Joins the names with one space and trims the result. firstName "Ann" with lastName "Lee"
	 * gives "Ann Lee". An empty firstName yields lastName alone. When both names are null, or the
	 * joined text is blank, it returns "".
	 */
	public String getName() {
		if (firstName == null && lastName == null) {
			return "";
		}
		String name;
		if (TextUtils.isEmpty(firstName)) {
			name = lastName;
		} else {
			name = firstName + (lastName != null ? " " + lastName : "");
		}
		return !Utils.isBlank(name) ? name.trim() : "";
	}

	/**
	 * When neither name is set, the initial is taken from the user. It uses the pseudo when the
	 * user has no lookup key or no displayName. Calling it with no names and no user throws
	 * IllegalStateException.
	 */
	public String getInitial() {
		String firstName;
		String lastName;
		if (this.firstName == null && this.lastName == null) {
			if (user == null) {
				throw new IllegalStateException();
			}
			if (user.getLookupKey() == null) {
				firstName = user.getPseudo();
			} else {
				firstName = user.displayName;
			}
			if (firstName == null) {
				firstName = user.getPseudo();
			}
			lastName = null;
		} else {
			lastName = this.lastName;
			firstName = this.firstName;
		}
		return initialOf(firstName, lastName);
	}

	@Override
	public boolean isHighlighted() {
		return user != null && user.isHidden();
	}

	@Override
	public int getAvatarRes() {
		return user == null ? -1 : (isHighlighted() ? ThemeColors.HIGHLIGHTED : ThemeColors.NORMAL);
	}

	@Override
	public String getAvatarUrl() {
		return user == null ? null : user.getPictureUrl();
	}

	@Override
	public String getSubtitle() {
		if (nickname != null) {
			return nickname;
		}
		return DateFormatter.getInstance().formatStatus(user);
	}

	@Override
	public CharSequence getDetail() {
		return getSubtitle();
	}

	@Override
	public String toString() {
		return buildTitle();
	}
	/**
	 * Cache for getShortTitle. It is filled on the first call and never cleared in this class.
	 */
	private String shortTitle;
	/**
	 * Titles of up to 17 characters are kept whole. For two words, the first is kept unless the
	 * second is longer and under 17. For example, "Alexandra Konstantinova" becomes
	 * "Konstantinova". For more words, the first two are joined when their lengths sum below 17,
	 * so "Jo Ann Montgomery-Smith" becomes "Jo Ann". Anything still over 17 is cut to 14
	 * characters plus "…".
	 */
	public String getShortTitle() {
		if (shortTitle != null) {
			return shortTitle;
		}
		String title = buildTitle();
		if (title.length() > 17) {
			if (title.contains(" ")) {
				String[] names = title.split(" ");
				if (names.length == 2) {
					title = names[0];
					String second = names[1];
					if (second.length() > title.length() && second.length() < 17) {
						title = second;
					}
				} else {
					title = names[0];
					String second = names[1];
					if (title.length() < 17 && title.length() + second.length() < 17) {
						title += " " + second;
					}
				}
			}
			if (title.length() > 17) {
				title = title.substring(0, 14) + "…";
			}
		}
		return this.shortTitle = title;
	}

	/**
	 * A preset title wins. Otherwise the title is built from the names, or from the user's pseudo
	 * or displayName when both names are null. That last case requires user to be non-null. A
	 * blank result becomes "#", and the value is cached in title.
	 */
	public String buildTitle() {
		if (title != null) {
			return title;
		}
		String name;
		if (firstName == null && lastName == null) {
			if (user.getLookupKey() == null) {
				name = user.getPseudo();
			} else {
				name = user.displayName;
			}
		} else if (TextUtils.isEmpty(firstName)) {
			name = lastName;
		} else {
			name = firstName + (lastName != null ? " " + lastName : "");
		}
		if (Utils.isBlank(name)) {
			name = "#";
		} else {
			name = name.trim();
		}
		return title = name;
	}


}
