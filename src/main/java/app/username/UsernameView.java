/*
 * Declares the calls UsernamePresenter makes on its screen: progress bar and dialog, field text,
 * share link, and inline errors given by string resource.
 */
package app.username;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.base.BaseView;

public interface UsernameView extends BaseView {
	void showProgressDialog(@Nullable Runnable onCancel);
	void showProgress();
	void hideProgress();
	void setUsername(String currentUsername);
	void dismissProgressDialog();
	void setLinkText(String link);
	void showError(@StringRes int errorResId);
}
