/*
 * Holds a chat user's profile, reads and writes it in a flag-driven binary form, and derives
 * display details from it. Bits in flags decide which optional fields follow id and pseudo on the
 * stream, so writeTo and readFrom must keep the same field order and bit tests. computeFlags sets
 * the presence bits from non-blank fields, and fromJson calls it after parsing. Display methods
 * combine flags with the shared AppDataStore contact list: contacts get the plain name, normal
 * font and their own colour, while others get a '~' prefix, italic font and grey. Identity is the
 * numeric id alone, for both equality and hashing.
 */
package app.chat.message;

import android.graphics.Color;
import android.graphics.Typeface;

import app.contacts.AppDataStore;
import app.session.ChatManager;
import app.util.AppLog;
import app.util.AvatarUtils;
import app.util.Fonts;
import app.util.DateFormatter;
import app.util.Utils;

import com.cyvevo.ondjoss.widget.BadgeDrawable;

import org.json.JSONException;
import org.json.JSONObject;

import rpc.RpcObject;

import transport.DataStream;

import sessionmanager.NetworkManager;

public class User extends RpcObject {
    public int flags;
    public int id;
    public String pseudo;
    public int phoneIndicator;
    public String countryIso;
    public String e164Phone;
    public String pictureName;
    public String displayName;
    public int status;
    public int color;
    public String lookupKey;
    public int pictureDC;
    public String username;

    public int getId() {
        return id;
    }

    public String getLookupKey() {
        return this.lookupKey;
    }

    public String getPseudo() {
        return pseudo;
    }

    public boolean hasUsername() {
        return !Utils.isBlank(this.username);
    }

    public boolean isContact() {
        // A user counts as a contact either through flag bit 2 from the stream or by having an
        // entry in the local contact store under the same id.
        return (flags & 2) != 0 || AppDataStore.getInstance().hasContact(this.id);
    }

    public boolean isRestricted() {
        return (flags & 4) != 0;
    }

    public static String displayNameOf(User e) {
        return e.getDisplayName();
    }

    public boolean isSelf() {
        return AppDataStore.isSelf(this);
    }

    public boolean isHidden() {
        // Checks run in a fixed order and the first match wins: system users are hidden, ignored
        // ones are shown, users within the network status limit that are not tracked are shown,
        // and in mode 3 ids missing from knownUsers are hidden.
        if (isSystem()) {
            return true;
        }
        if (isIgnored()) return false;

        if (status <= NetworkManager.getInstance().getStatusLimit()
                && !ChatManager.getInstance().trackedUsers.containsKey(id)) return false;

        if (NetworkManager.getInstance().getMode() == 3
                && ChatManager.getInstance().knownUsers.indexOfKey(id) < 0) {
            return true;
        }

        return false;
    }

    public boolean isSystem() {
        return (flags & 1) != 0;
    }

    public boolean isIgnored() {
        return (flags & 256) != 0;
    }

    public static User readUser(DataStream m, int n, boolean a) {
        // The caller has already consumed the class id and passes it as n; a mismatch throws when
        // a is set and otherwise yields null.
        if (n != 205772481) {
            if (a) throw new AssertionError();
            return null;
        }

        User u = new User();
        u.readFrom(m, a);
        return u;
    }

    public String getDisplayName() {
        // The resolved name is cached, including an empty string for non-contacts or restricted
        // users, so the store is queried once; a blank result falls back to pseudo.
        if (displayName == null) {
            displayName = !isRestricted() && AppDataStore.getInstance().hasContact(this.id) ?
                    AppDataStore.getInstance().contacts.get(this.id).getName() : "";
        }
        return Utils.isBlank(this.displayName) ? pseudo : this.displayName;
    }

    public String getPrefixedName() {
        String name = getDisplayName();
        // Bit 512 also grants the unprefixed form; for example, a non-contact named Sam is
        // returned as ~Sam.
        boolean isContact = isContact() || ((flags & 512) != 0);
        return isContact ? name : '~' + name;
    }

    public String getSearchName() {
        return DateFormatter.getInstance().normalize(getDisplayName());
    }

    public String getShortName() {
        String name = getDisplayName();
        // Caps the name at 15 characters, so Alexandria Montgomery becomes Alexandria Mont.
        return name != null && name.length() > 15
                ? name.substring(0, 15) : name;
    }

    public static User fromJson(String jsonTxt) {
        try {
            JSONObject jo = new JSONObject(jsonTxt);
            User u = new User();
            u.id = (jo.has("id") && !jo.isNull("id")) ? jo.getInt("id") : 0;
            u.pseudo = (jo.has("pseudo") && !jo.isNull("pseudo")) ? jo.getString("pseudo") : null;
            // These three keys are read without a presence check, so a missing one raises
            // JSONException and the whole parse returns null.
            u.phoneIndicator = jo.getInt("phone_indicator");
            u.countryIso = jo.getString("country_iso");
            u.e164Phone = jo.getString("e164_phone");
            u.pictureName = (jo.has("picture_name") && !jo.isNull("picture_name"))
                    ? jo.getString("picture_name")
                    : null;
            u.flags = computeFlags(u);
            return u;
        } catch (JSONException e) {
            AppLog.logException(e);
            return null;
        }
    }

    // Flag bits mark which optional fields are present when serialized
    public static int computeFlags(User u) {
        // Builds only presence bits: a user with a phone and a picture but no country or username
        // gets 16 | 8 = 24, and bits such as 128 are never set here. The phone bit gates both
        // phoneIndicator and e164Phone in writeTo but depends only on e164Phone.
        int flags = 0;
        if (!Utils.isBlank(u.e164Phone)) {
            flags |= 16;
        }
        if (!Utils.isBlank(u.countryIso)) {
            flags |= 64;
        }
        if (!Utils.isBlank(u.username)) {
            flags |= 32;
        }
        if (!Utils.isBlank(u.pictureName)) {
            flags |= 8;
        }
        return flags;
    }

    public Typeface getTypeface() {
        boolean isContact = isContact() || ((flags & 512) != 0);
        return isContact ? Fonts.normal() : Fonts.italic();
    }

    public int getDisplayColor() {
        boolean isContact = isContact() || ((flags & 512) != 0);
        return isContact ? color : Color.GRAY;
    }

    @Override
    public void writeTo(DataStream m) {
        // The class id comes first so a reader can dispatch before calling readFrom, and the order
        // of the optional blocks below must match readFrom exactly.
        m.writeInt(getClassId());
        m.writeInt(flags);
        m.writeInt(id);
        m.writeString(pseudo);

        if ((flags & 64) != 0) {
            m.writeString(countryIso);
        }

        if ((flags & 16) != 0) {
            m.writeInt(phoneIndicator);
            m.writeString(e164Phone);
        }

        if ((flags & 8) != 0) {
            m.writeInt(pictureDC);
            m.writeString(pictureName);
        }

        if ((flags & 32) != 0) {
            m.writeString(username);
        }

        if ((flags & 128) != 0) {
            m.writeInt(status);
        }
    }

    @Override
    public int getClassId() {
        return 205772481;
    }

    @Override
    public String toString() {
        return "User{" +
                "flags=" + flags +
                ", id=" + id +
                ", pseudo='" + pseudo + '\'' +
                ", phoneIndicator=" + phoneIndicator +
                ", countryIso='" + countryIso + '\'' +
                ", e164Phone='" + e164Phone + '\'' +
                ", pictureName='" + pictureName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", status=" + status +
                ", color=" + color +
                ", lookupKey='" + lookupKey + '\'' +
                ", pictureDC=" + pictureDC +
                ", username='" + username + '\'' +
                '}';
    }

    @Override
    public void readFrom(DataStream m, boolean a) {
        // No class id is read here, because readUser or deserialize consumes it first. Fields left
        // out by flags keep their previous values.
        flags = m.readInt(a);
        id = m.readInt(a);
        pseudo = m.readString(a);

        if ((flags & 64) != 0) {
            countryIso = m.readString(a);
        }

        if ((flags & 16) != 0) {
            phoneIndicator = m.readInt(a);
            e164Phone = m.readString(a);
        }

        if ((flags & 8) != 0) {
            pictureDC = m.readInt(a);
            pictureName = m.readString(a);
        }

        if ((flags & 32) != 0) {
            username = m.readString(a);
        }

        if ((flags & 128) != 0) {
            status = m.readInt(a);
        }
        // The colour of the user's name, letter avatar and quote bar does not travel: one per id.
        color = AvatarUtils.colorFor(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Equality and hash both use id only, so two reads of the same user with different fields
        // are equal.
        return obj instanceof User && ((User) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public String getPictureUrl() {
        return BadgeDrawable.toImageUrl(pictureName, pictureDC);
    }

    /**
     * The stored form of the user: writeTo, class id first.
     */
    public void serialize(DataStream stream) {
        writeTo(stream);
    }

    /**
     * Reads back what serialize wrote: the class id, then the fields.
     */
    public void deserialize(DataStream stream, boolean exception) {
        stream.readInt(exception);
        readFrom(stream, exception);
    }

    public int getAvatarColor() {
        return color;
    }

    public String getName() {
        return getDisplayName();
    }

    public String getAvatarUrl() {
        return getPictureUrl();
    }
}
