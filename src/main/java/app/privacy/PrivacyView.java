/*
 * Actions the presenter asks of the privacy screen: navigation and row refresh.
 */
package app.privacy;

import app.base.BaseView;

interface PrivacyView extends BaseView {
    void openRuleEditor(byte type);
    void notifyItemChanged(int itemIndex);
    void openBlockedContacts();
}
