package app.twofactor;

import app.base.BaseView;

/**
 * Screen actions the security settings presenter calls: loading states, the two-factor toggle,
 * option dialogs and closing.
 */
interface SecuritySettingsView extends BaseView {
    void showLoading();

    void setLoading(boolean loading);

    void showEmailSaved();

    void setTfaChecked(boolean checked);

    void finishScreen();

    void showTfaOptions();
}
