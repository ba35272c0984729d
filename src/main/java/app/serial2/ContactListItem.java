/*
 * Row data for a contact list; most getters look up the User for userId through ChatManager and
 * use it directly, so that user must be known there.
 */
package app.serial2;

import android.text.TextUtils;

import app.chat.message.User;
import app.session.ChatManager;

import app.ui.ListRowView;
import app.ui.RowDefaults;

import app.util.DateFormatter;
import app.util.Utils;

public class ContactListItem implements ListRowView.RowData {

    public int userId;
    public String lookupKey;
    public String firstName;
    public String lastName;
    public String __letter;
    public int __viewType;

    /**
     * Every new item starts with __viewType 1.
     */
    public ContactListItem() {
        __viewType = 1;
    }

    @Override
    public String getAvatarUrl() {
        ChatManager manager = ChatManager.getInstance();
        User user = manager.getUser(userId);
        return user.getPictureUrl();
    }

    @Override
    public int getAvatarRes() {
        return RowDefaults.getDefaultValue(this);
    }

    @Override
    public boolean isHighlighted() {
        ChatManager manager = ChatManager.getInstance();
        User user = manager.getUser(userId);
        return user.isHidden();
    }

    @Override
    public String getSubtitle() {
        return DateFormatter.getInstance().format(ChatManager.getInstance().getUser(userId));
    }

    /**
     * Joins the names with one space and trims; for example "Ann" and "Lee" give "Ann Lee", "Ann"
     * with null last name gives "Ann", null or empty first name with "Lee" gives "Lee", and two
     * nulls give "".
     */
    public String buildFullName() {
        if (firstName == null && lastName == null) {
            return "";
        }

        String fullName = TextUtils.isEmpty(firstName)
                ? lastName
                : (firstName + (lastName != null ? " " + lastName : ""));

        return !Utils.isBlank(fullName) ? fullName.trim() : "";
    }

    @Override
    public int getMode() {
        return userId;
    }

    @Override
    public int getStatus() {
        User currentUser = ChatManager.getInstance().getUser(userId);
        return currentUser.color;
    }

    @Override
    public String getSubline() {
        return lookupKey;
    }

    /**
     * Stores the computed name in the shared User's displayName, so later calls reuse it; a blank
     * name is stored and returned as "#".
     */
    @Override
    public String getTitle() {
        ChatManager manager = ChatManager.getInstance();
        User user = manager.getUser(userId);

        if (user.displayName == null) {
            user.displayName = buildFullName();
        }

        if (Utils.isBlank(user.displayName)) {
            user.displayName = "#";
            return "#";
        }

        return user.displayName;
    }

    @Override
    public String toString() {
        return "ODContact{" +
                "userId=" + userId +
                ", lookup='" + lookupKey + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", __viewType=" + __viewType +
                ", __letter='" + __letter + '\'' +
                ", __user=" + ChatManager.getInstance().getUser(userId) +
                '}';
    }
}
