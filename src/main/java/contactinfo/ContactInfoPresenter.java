/*
 * Decodes a phonebook contact from the fragment's byte-array argument and drives ContactInfoView
 * with it. bindContact picks the header colour for the theme, looks up a chat user's picture when
 * the contact carries a non-zero id, and calls showHeader. Any exception there is logged and
 * turned into an error message and a refresh.
 */
package contactinfo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.ContactsContract;

import app.chat.message.User;
import app.session.ChatManager;
import app.util.AppLog;
import app.util.SystemServices;
import app.util.ThemeColors;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.util.ArrayList;

import net.tl.ListPayload;

import serialization.BinaryReader;

class ContactInfoPresenter extends BasePresenter<ContactInfoView> {
    private ListPayload contact;

    ContactInfoPresenter(ContactInfoView view, Bundle args) {
        super(view);
        // Without arguments the view is refreshed and contact stays null.
        if (args == null) {
            getView().refresh();
            return;
        }
        byte[] data = args.getByteArray("contact");
        BinaryReader r = new BinaryReader(data);
        // Skips the leading class id, because readFrom expects only the fields, as in
        // User.deserialize.
        r.readInt(false);
        contact = new ListPayload();
        contact.readFrom(r, true);
    }

    void copyNumber(String normalized) {
        ClipboardManager cm = SystemServices.getClipboardManager();
        ClipData clipData = ClipData.newPlainText("number", normalized);
        cm.setPrimaryClip(clipData);
        // The clipboard notice goes through the view's error-code channel.
        getView().showErrorCode(R.string.number_copied_to_the_clipboard);
    }

    void addContactsFromCall() {
        ArrayList<ContentValues> array = new ArrayList<>();
        // Builds one Phone data row per number, using the raw stored string rather than the
        // formatted one shown on screen.
        for (int i = 0; i < contact.strings.size(); i++) {
            String phoneNumber = contact.strings.get(i);
            int type = contact.ints.get(i);
            ContentValues phoneRow = new ContentValues();
            phoneRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phoneRow.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
            phoneRow.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
            array.add(phoneRow);
        }
        getView().showAddToContactsDialog(contact.label, array);
    }

    void bindContact() {
        try {

            final int color = ThemeColors.getColor(isDarkTheme() ?
                    ThemeColors.headerDark : ThemeColors.header);

            String photo = null;

            // total doubles as a chat user id here; 0 means no linked user, so the header keeps
            // its letter avatar.
            if (contact.total != 0) {
                User user = ChatManager.getInstance().getUser(contact.total);
                if (user != null) {
                    photo = user.getPictureUrl();
                }
            }

            getView().showHeader(color, contact, photo);
        } catch (Exception e) {
            AppLog.logException(e);
            getView().showErrorCode(R.string.error_when_process);
            getView().refresh();
        }


    }

}
