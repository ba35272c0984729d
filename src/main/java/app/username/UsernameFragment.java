/*
 * Builds the username editing screen in code and forwards its events to UsernamePresenter, which
 * drives the screen back through the UsernameView methods. populateLayout creates the caution
 * text, input field, link line, done button and top progress bar, and stores them in fields.
 * onViewCreated then wires those fields up, so populateLayout must run first. Each edit passes the
 * full text to the presenter twice: once for validation and once to rebuild the share link.
 * Pressing the button or the keyboard's Done action submits the text, a cancelable progress dialog
 * covers the save, and tapping the link copies it to the clipboard.
 */
package app.username;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.widget.FAB;

import app.base2.ContainerBaseFragment;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class UsernameFragment extends ContainerBaseFragment implements UsernameView {

	private TextInputEditText usernameInput;
	private UsernamePresenter presenter;
	private TextView linkText;
	private ProgressBar progressBar;
	private FAB doneButton;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The presenter keeps this fragment as its view, so it must exist before onViewCreated
		// calls loadCurrentUser.
		presenter = new UsernamePresenter(this);
		setTitleRes2(R.string.username);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// usernameInput, linkText and doneButton are dereferenced below without checks, so
		// populateLayout must already have set them.
		super.onViewCreated(v, savedInstanceState);

		// For one edit, onTextChanged runs before afterTextChanged, so validation starts before
		// the link line is rebuilt. Both handlers read the whole field rather than the changed
		// slice.
		usernameInput.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				Editable text = usernameInput.getText();
				presenter.onUsernameTextChanged(text == null ? "" : text.toString());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Editable text = usernameInput.getText();
				presenter.onInputChanged(text == null ? "" : text.toString());
			}
		});

		// The movement method makes the CopyLinkSpan clickable. It also drops the selection when
		// the touch ends, so the highlight colour set below does not stay on the link.
		linkText.setMovementMethod(new SelectionClearingMovementMethod());
		linkText.setLinkTextColor(ColorUtils.getResolvedColor(R.color.blue_400));
		linkText.setHighlightColor(ColorUtils.getResolvedColor(R.color.blue_100));
		linkText.setLineSpacing(Utils.dpToPxRounded(4.0f), 1.0f);

		doneButton.setOnClickListener(this::onDoneClicked);
		
		// Filling the field fires the watcher above; the presenter suppresses validation during
		// that fill, but the link line is still rebuilt for the stored name.
		presenter.loadCurrentUser();
	}

	@Override
	protected void populateLayout(FrameLayout c, @Nullable Bundle savedInstanceState, LayoutInflater inflater) {
		// Returning false from hasOverlappingRendering lets alpha changes on this container skip
		// an offscreen layer.
		LinearLayout content = new LinearLayout(c.getContext()) {
			@Override
			public boolean hasOverlappingRendering() {
				return false;
			}
		};
		content.setOrientation(LinearLayout.VERTICAL);
		// In the layout calls here, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
		c.addView(content, -1, -1);
		
		TextView cautionText = new TextView(content.getContext());
		content.addView(cautionText, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
		cautionText.setText(R.string.username_caution_text);
		cautionText.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
		cautionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		cautionText.setTypeface(Fonts.getRegular());

		TextInputLayout inputLayout = new TextInputLayout(content.getContext());
		content.addView(inputLayout, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(12.0f), 0, Utils.dpToPxRounded(12.0f), 0));
		inputLayout.setHint(getString(R.string.your_username));
		inputLayout.setHelperText(getString(R.string.username_edt_helper_text));

		// The edit text takes the TextInputLayout's context so it is styled by that layout. It is
		// single-line, and its Done key is routed to onEditorAction.
		usernameInput = new TextInputEditText(inputLayout.getContext());
		inputLayout.addView(usernameInput);
		usernameInput.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
		usernameInput.setSingleLine();
		usernameInput.setMaxLines(1);
		usernameInput.requestFocus();
		usernameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		usernameInput.setOnEditorActionListener(this::onEditorAction);

		linkText = new TextView(content.getContext());
		content.addView(linkText, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), 0));
		linkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		linkText.setTypeface(Fonts.getRegular());
		linkText.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));

		// The button and progress bar go into the outer frame c rather than into content, so they
		// overlay the form instead of stacking under it.
		doneButton = new FAB(c.getContext());
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(-2, -2);
		params.gravity = 8388693;
		params.bottomMargin = params.rightMargin = Utils.dpToPxRounded(16.0f);
		c.addView(doneButton, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 8388693, 0, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
		doneButton.setImageResource(R.drawable.ic_done_white_24dp);

		progressBar = new ProgressBar(c.getContext(), null, android.R.attr.progressBarStyleHorizontal);
		// The indeterminate bar is shifted up 7dp and starts INVISIBLE. It only appears while the
		// presenter calls showProgress during an availability check.
		c.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, Gravity.TOP, 0, -Utils.dpToPxRounded(7.0f), 0, 0));
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sends the keyboard's Done action through doneButton.performClick, so it takes the same path
	 * as a tap on the button. Any other action, or a missing button, returns false so the default
	 * handling runs.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (doneButton != null) {
				doneButton.performClick();
				return true;
			}
		}
		return false;
	}

	private void onDoneClicked(View v) {
		// A null Editable is submitted as an empty string; the presenter accepts that on submit.
		Editable editable = usernameInput.getText();
		presenter.saveUsername(editable == null ? "" : editable.toString());
	}

	@Override
	public void showProgressDialog(@Nullable Runnable onCancel) {
		// A dialog already on screen is kept, so a second submit neither stacks dialogs nor
		// replaces the first onCancel.
		if(progressDialog != null && progressDialog.isShowing()){
			return;
		}
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.setCancelable(true);
		// The back press and the Cancel button both end in this listener. dismissProgressDialog
		// does not, so a save that completes never runs onCancel.
		progressDialog.setOnCancelListener(dialog -> onProgressCancel(onCancel, dialog));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> onProgressDialogCancel(dialog, which));
		progressDialog.show();
	}


	private static void onProgressCancel(Runnable onCancel, DialogInterface dialog) {
		if (onCancel != null) {
			onCancel.run();
		}
	}

	/**
	 * Calling cancel rather than dismiss makes the button also fire the cancel listener, and with
	 * it onCancel.
	 */
	private static void onProgressDialogCancel(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	@Override
	public void showProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void setUsername(String username) {
		// The cursor is placed after the last character; a null name leaves the selection
		// unchanged.
		usernameInput.setText(username);
		if (username != null)
			usernameInput.setSelection(username.length());
	}

	@Override
	public void dismissProgressDialog() {
		// Does nothing if showProgressDialog has never run.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void setLinkText(String url) {
		if (Utils.isBlank(url)) {
			linkText.setText("");
			return;
		}
		// indexOf finds where the string resource placed the url. For the base address plus
		// "/u/abc", the span covers exactly those url.length() characters. If the url is not
		// found, the text is shown without a span.
		String formatted = getString(R.string.this_link_opens_a_conversation_with_you_s_, url);
		int idx = formatted.indexOf(url);
		SpannableStringBuilder ssb = new SpannableStringBuilder(formatted);
		if (idx >= 0) {
			ssb.setSpan(new CopyLinkSpan(url), idx, idx + url.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		linkText.setText(ssb);
	}

	@Override
	public void hideProgress() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActionReady() {
		// Hands the input field to attachEditText once the base reports the action ready.
		attachEditText(usernameInput);
	}

	@Override
	public void showError(@StringRes int errorResId) {
		// 0 clears the error: the name is free.
		usernameInput.setError(errorResId == 0 ? null : getString(errorResId));
	}
	
	private static class SelectionClearingMovementMethod extends LinkMovementMethod {
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			try {
				boolean res = super.onTouchEvent(widget, buffer, event);
				// The selection is cleared only when the gesture ends, after super has already
				// delivered any click to the span.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					Selection.removeSelection(buffer);
				}
				return res;
			} catch (Throwable exc) {
				// Any failure during touch handling is logged, and the event is reported as
				// unhandled.
				AppLog.logException(exc);
			}
			return false;
		}
	}
	
	private class CopyLinkSpan extends ClickableSpan {

		private final String url;

		private CopyLinkSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			try {
				// Copies the url with the clip label "url" and confirms through showErrorCode. A
				// failure, including a null activity, is only logged.
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("url", url);
				clipboard.setPrimaryClip(clip);
				showErrorCode(R.string.copied_to_clipboard);
			} catch (Throwable exc) {
				AppLog.logException(exc);
			}
		}

		@Override
		public void updateDrawState(@NonNull TextPaint ds) {
			// Keeps the link colour applied by super but removes the underline.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}
