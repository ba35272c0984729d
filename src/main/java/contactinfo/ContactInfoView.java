/*
 * Screen contract the presenter drives: a header built from the decoded contact, and the
 * add-to-contacts choice dialog.
 */
package contactinfo;

import android.content.ContentValues;

import net.tl.ListPayload;

import app.base.BaseView;

import java.util.ArrayList;

interface ContactInfoView extends BaseView {
    void showHeader(int color, ListPayload contact, String uri);

    void showAddToContactsDialog(String name, ArrayList<ContentValues> array);
}
