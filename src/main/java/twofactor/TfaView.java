/*
 * Lists the screen calls TfaPresenter makes: progress, step switching and final navigation.
 */
package twofactor;

import app.base.BaseView;

public interface TfaView extends BaseView {

    void showProgress(boolean visible);

    void showCodeStep();

    void showPasswordStep();

    void openNextScreen();
}
