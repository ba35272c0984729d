/*
 * Callbacks the presenter uses to redraw the list and open one entry.
 */
package app.ui.payments;

import app.base.BaseView;

public interface StickerListView extends BaseView {

	void refreshView();

	void showPaymentDetail(long hash);
}
