/*
 * Operations the presenter drives: showing contacts or a message, opening a number sheet,
 * returning the result.
 */
package phonebook;

import app.base.BaseView;
import app.contacts.Contact;

import java.util.List;

import net.tl.ListPayload;

interface PhonebookView extends BaseView {
    void showContacts(List<Contact> contacts);

    void showMessage(int messageRes, String formatParam);

    void showSheet(Contact contact);

    void sendResult(ListPayload payload);

}
