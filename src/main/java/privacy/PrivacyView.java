/*
 * Screen contract driven by PrivacyPresenter: the title, enabling the choice list and Done,
 * exception list editing and discard confirmation.
 */
package privacy;

import app.base.BaseView;

interface PrivacyView extends BaseView {

    @Override
    void refresh();

    void showTitle(int resId);

    void setListEnabled(boolean isEnabled);

    void setDoneEnabled(boolean isEnabled);

    void showExceptionList(int listType, int[] idList, int titleRes);

    void confirmDiscard(Runnable okCallback, Runnable discardCallback);
}
