/*
 * The contract LockPresenter uses to switch inputs, titles and menu items, give error feedback,
 * and deliver a set code or an unlock to LockActivity.
 */
package app.lock;

import android.content.Intent;

import app.base.BaseView;

interface LockView extends BaseView {
	void setToolbarTitle(int stringResId);
	void returnResult(int lockType, String code);
	void showPinInput();
	void showPatternInput();
	void setInstructionText(int stringResId);
	void clearInput();
	void setPinMenuVisible(boolean show);
	void setPatternMenuVisible(boolean show);
	void shakeTitle();
	void setTitleAnimated(int stringResId);
	void onUnlocked(Intent nextIntent);
	void showToolbar();
	void hideLogo();
	void showFingerprintHint();
}
