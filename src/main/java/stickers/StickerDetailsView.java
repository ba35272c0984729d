/*
 * Callbacks the presenter uses to refresh rows or open forwarding.
 */
package stickers;

import app.base.BaseView;

public interface StickerDetailsView extends BaseView {
	void showLoading(boolean load);
	void showForwardDialog();
}
