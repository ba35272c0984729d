/*
 * Builds the profile-setup screen entirely in code and forwards user actions to
 * ProfileSetupPresenter, which calls back through the ProfileSetupView methods below. The
 * presenter is created in onCreate. onViewCreated wires the keyboard listener, loads the
 * placeholder avatar, attaches both click handlers and then asks the presenter to pre-fill the
 * name. Avatar bitmaps are decoded by Glide at 160dp square, the same size the layout measures the
 * avatar at, and are wrapped in circular drawables. While an upload runs, resetState and
 * hideLoading toggle the progress bar and the two buttons as a pair.
 */
package app.onboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.BadgeView;
import com.cyvevo.ondjoss.widget.BaseLayoutView;
import com.cyvevo.ondjoss.widget.FAB;

import java.io.File;

import app.base.Navigator;

import app.main.MainFragment;

import photopicker.PhotoPickerFragment;

import app.base2.ToolbarFragment;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.Utils;

public class ProfileSetupFragment extends ToolbarFragment implements ProfileSetupView {

	/**
	 * Created once per fragment instance in onCreate, before any view exists, and given this
	 * fragment as its view; most callbacks it makes dereference `layout` without a null check, so
	 * they assume the view has been created.
	 */
	private ProfileSetupPresenter<ProfileSetupView> presenter;
	private ProfileSetupLayout layout;
	/**
	 * Kept in a field because removeOnGlobalLayoutListener in onDestroyView needs the same object
	 * that was added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = new ProfileSetupPresenter<>(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stores the layout as well as returning it, because every other method reaches the child
		// views through its getters.
		return layout = new ProfileSetupLayout(getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A one-element array lets the lambda remember the last keypad height between calls;
		// starting at -1 means the first layout pass always applies a visibility state.
		final int[] previousKeyboardHeight = {-1};
		keyboardListener = () -> adjustForKeyboard(previousKeyboardHeight);
		// Global layout callbacks fire on every layout pass, including the resize when the soft
		// keyboard opens or closes.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

		// The bundled avatar drawable becomes the placeholder, centre-cropped to the 160dp square
		// that onMeasure gives the avatar view.
		Glide.with(this).asBitmap()
				.load(R.drawable.avatar)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.centerCrop()
				.into(new CustomTarget<Bitmap>(Utils.dpToPxRounded(160), Utils.dpToPxRounded(160)) {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						showAvatarPlaceholder(ProfileSetupFragment.this, resource);
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {

					}
				});

		layout.getCameraButton().setOnClickListener(this::onPhotoClicked);

		layout.getContinueButton().setOnClickListener(this::onContinueClicked);

		// Called after all listeners are attached; the presenter may log out instead of calling
		// setName if there is no current user.
		presenter.loadCurrentName();
	}

	@Override
	public void onDestroyView() {
		// Removed before super.onDestroyView, while `layout` and its tree observer are still
		// usable.
		layout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
		super.onDestroyView();
	}

	@Override
	public void onDataReceived(int requestCode, boolean resultOK, Bundle data) {
		super.onDataReceived(requestCode, resultOK, data);
		// Every result is forwarded; the presenter ignores request codes that are not the avatar
		// picker's.
		presenter.onPhotoResult(requestCode, resultOK, data);
	}

	@Override
	public void showPhotoOptions(int title, boolean canDelete) {
		// 13103 is the request code of the avatar picker
		PhotoPickerFragment.launchSquareCrop(title, canDelete, this, 13103);
	}

	@Override
	public void resetAvatar() {
		// Null drawable and null path; setAvatarImage passes a real drawable and file path in
		// these same two arguments.
		layout.getAvatarView().setImage(null, null);
	}

	@Override
	public void setUploadProgress(float progress) {
		// Only updates while the bar is visible, i.e. between resetState and hideLoading. Progress
		// is a fraction mapped onto the bar's max of 1000, so 0.42 becomes 420.
		if (layout != null && layout.getProgressBar().getVisibility() == View.VISIBLE) {
			layout.getProgressBar().setIndeterminate(false);
			layout.getProgressBar().setProgress((int) (progress * (float) layout.getProgressBar().getMax()));
		}
	}

	@Override
	public void navigateToHome() {
		Navigator.open(getContext(), MainFragment.class, null);
	}

	@Override
	public void resetState() {
		// Disabling both buttons prevents a second submit or photo pick while a request is in
		// flight; hideLoading re-enables them.
		layout.getProgressBar().setIndeterminate(true);
		layout.getProgressBar().setVisibility(View.VISIBLE);
		layout.getContinueButton().setEnabled(false);
		layout.getCameraButton().setEnabled(false);
	}

	/**
	 * Static entry point used by the anonymous Glide target in onViewCreated.
	 */
	static void showAvatarPlaceholder(ProfileSetupFragment fragment, Bitmap resource) {
		fragment.showPlaceholder(resource);
	}

	/**
	 * Static entry point used by the Glide target in showAvatarFile; the path is passed on to the
	 * avatar view with the image.
	 */
	static void showAvatar(ProfileSetupFragment fragment, Bitmap bitmap, String filePath) {
		fragment.saveAndShowAvatar(bitmap, filePath);
	}

	/**
	 * Example: screen height 2000px, visible frame bottom 1200px gives a keypad height of 800,
	 * above the 300px threshold (15%), so the title and description are hidden. A 120px navigation
	 * bar stays under the threshold and counts as hidden. Returning early when the height is
	 * unchanged avoids setting visibility on every layout pass.
	 */
	private void adjustForKeyboard(int[] keyboardHeight) {
		Rect r = new Rect();
		layout.getWindowVisibleDisplayFrame(r);
		final int screenHeight = layout.getRootView().getHeight();

		// r.bottom is the position above soft keypad or device button.
		// if keypad is shown, the r.bottom is smaller than that before.
		int keypadHeight = screenHeight - r.bottom;
		if (keyboardHeight[0] == keypadHeight) return;
		keyboardHeight[0] = keypadHeight;
		if (keypadHeight > screenHeight * 0.15) {//shown
			layout.getTitleView().setVisibility(View.GONE);
			layout.getDescView().setVisibility(View.GONE);
		} else {//hidden
			layout.getTitleView().setVisibility(View.VISIBLE);
			layout.getDescView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A custom container whose onMeasure and onLayout size and place every child by hand, centred
	 * horizontally in a single column.
	 */
	private static class ProfileSetupLayout extends BaseLayoutView {

		private final BadgeView avatarView;
		private final FAB cameraButton;
		private final TextInputLayout nameInputLayout;
		private final EditText nameInput;
		private final Button continueButton;
		private final ProgressBar progressBar;
		private final TextView titleView;
		private final TextView descView;

		public ProfileSetupLayout(Context context) {
			super(context);
			// Making the container focusable with FOCUS_BEFORE_DESCENDANTS lets the container take
			// focus ahead of its children, so the name field is not focused just because the
			// screen opened.
			setFocusableInTouchMode(true);
			setFocusable(true);
			setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

			avatarView = new BadgeView(context, Utils.dpToPxRounded(160));
			addView(avatarView);

			cameraButton = new FAB(context);
			addView(cameraButton);
			cameraButton.setImageResource(R.drawable.ic_camera_alt_white_18dp);

			// Returning false from hasOverlappingRendering lets the framework apply alpha without
			// an offscreen buffer; the same override is repeated on the other text and button
			// children.
			titleView = new AppCompatTextView(context) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			};
			addView(titleView);
			titleView.setTypeface(Fonts.medium());
			titleView.setText(R.string.profile_config);
			titleView.setTextSize(20f);
			titleView.setGravity(Gravity.CENTER);
			titleView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));

			descView = new AppCompatTextView(context) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			};
			addView(descView);
			descView.setTypeface(Fonts.regular());
			descView.setText(R.string.profile_config_desc);
			descView.setTextSize(14f);
			descView.setGravity(Gravity.START);
			descView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));

			nameInputLayout = new TextInputLayout(context) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			};
			addView(nameInputLayout);

			nameInput = new EditText(context) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			};
			nameInputLayout.addView(nameInput, LayoutParamsFactory.createLinearParams(-1, -2));
			nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			nameInput.setTypeface(Fonts.regular());
			nameInput.setSingleLine();
			// Giving the field an id lets the framework save and restore its text with the view
			// state.
			nameInput.setId(R.id.phone_number_edt);
			nameInputLayout.setHint(getResources().getString(R.string.name));

			continueButton = new MaterialButton(context) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			};
			addView(continueButton);
			continueButton.setId(R.id.continue_btn);
			continueButton.setTextSize(20f);
			continueButton.setTypeface(Fonts.medium());
			continueButton.setText(R.string.finish);
			continueButton.setMinHeight(Utils.dpToPxRounded(54));
			((MaterialButton) continueButton).setCornerRadius(Utils.dpToPxRounded(30));

			// Starts indeterminate and invisible. setUploadProgress switches it to determinate, on
			// a 0 to 1000 scale.
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			addView(progressBar);
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setMax(1000);
		}

		public BadgeView getAvatarView() {
			return avatarView;
		}

		public FAB getCameraButton() {
			return cameraButton;
		}

		public Button getContinueButton() {
			return continueButton;
		}

		public ProgressBar getProgressBar() {
			return progressBar;
		}

		public EditText getNameInput() {
			return nameInput;
		}

		public TextView getDescView() {
			return descView;
		}

		public TextView getTitleView() {
			return titleView;
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

			// Example at density 1 with W 400: the avatar is 160 wide, so left 120, top 40 and
			// bottom 200.
			final int W = r - l;

			int px8 = Utils.dpToPxRounded(40);

			int left = (W / 2) - (avatarView.getMeasuredWidth() / 2);
			int top = px8;
			int right = left + avatarView.getMeasuredWidth();
			int bottom = top + avatarView.getMeasuredHeight();
			avatarView.layout(left, top, right, bottom);
			// Saved because `bottom` is reused for the camera button and the rest of the column is
			// positioned from the avatar.
			final int avatarBottom = bottom;

			double degs = 45;
			double rads = Math.toRadians(degs);

			double cx = left + avatarView.getMeasuredWidth() / 2f;
			double cy = top + avatarView.getMeasuredHeight() / 2f;

			// Puts the camera button's centre on the avatar circle at 45 degrees, toward the
			// bottom-right. In the example, cx is 200 and the offset is 80 × sin 45°, about 56.6;
			// subtracting half of the button's 40px width gives dx ≈ 236.6.
			double dx = cx + ((avatarView.getMeasuredWidth() / 2f) * Math.sin(rads)) - (cameraButton.getMeasuredWidth() / 2f);
			double dy = cy + ((avatarView.getMeasuredHeight() / 2f) * Math.cos(rads)) - (cameraButton.getMeasuredHeight() / 2f);

			left = (int) dx;
			top = (int) dy;
			right = left + cameraButton.getMeasuredWidth();
			bottom = top + cameraButton.getMeasuredHeight();

			cameraButton.layout(left, top, right, bottom);

			px8 = Utils.dpToPxRounded(16);

			// the views below are placed relative to the avatar, not the camera button
			bottom = avatarBottom + px8;

			// When the keyboard has hidden the title, this block is skipped, so the name field
			// starts 16dp + 24dp = 40dp below the avatar.
			if (titleView.getVisibility() == View.VISIBLE) {
				px8 = Utils.dpToPxRounded(24);
				top = avatarBottom + px8;
				left = (W / 2) - (titleView.getMeasuredWidth() / 2);
				right = left + titleView.getMeasuredWidth();
				bottom = top + titleView.getMeasuredHeight();
				titleView.layout(left, top, right, bottom);

				// Uses a 16dp gap before the description when avatarBottom is zero, otherwise a
				// 6dp gap.
				px8 = Utils.dpToPxRounded(avatarBottom == 0 ? 16f : 6f);
				top = bottom + px8;
				left = (W / 2) - (descView.getMeasuredWidth() / 2);
				right = left + descView.getMeasuredWidth();
				bottom = top + descView.getMeasuredHeight();
				descView.layout(left, top, right, bottom);

			}


			px8 = Utils.dpToPxRounded(24);

			top = bottom + px8;
			// Widens the field's frame by 8dp in total while shifting it 4dp left, which keeps it
			// centred.
			left = (W / 2) - (nameInputLayout.getMeasuredWidth() / 2) - Utils.dpToPxRounded(4);
			right = left + nameInputLayout.getMeasuredWidth() + Utils.dpToPxRounded(8);
			bottom = top + nameInputLayout.getMeasuredHeight();
			nameInputLayout.layout(left, top, right, bottom);

			px8 = Utils.dpToPxRounded(16);

			top = bottom + px8;

			left = (W / 2) - (continueButton.getMeasuredWidth() / 2);
			right = left + continueButton.getMeasuredWidth();
			bottom = top + continueButton.getMeasuredHeight();
			continueButton.layout(left, top, right, bottom);

			// The progress bar spans the full width and starts 7dp above the container's top edge.
			top = -Utils.dpToPxRounded(7);
			progressBar.layout(0, top, W, top + progressBar.getMeasuredHeight());
		}

		@Override
		protected void onMeasure(int width, int height) {
			super.onMeasure(width, height);
			// An UNSPECIFIED height spec lets each child take its natural height; widths are fixed
			// per child below.
			int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			// A GONE avatar is not re-measured and keeps whatever size it last measured.
			if (avatarView.getVisibility() != View.GONE) {
				int spec = MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(160), MeasureSpec.EXACTLY);
				avatarView.measure(spec, spec);
			}
			cameraButton.measure(MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(40), MeasureSpec.EXACTLY), h);

			// The title and description wrap at up to 300dp, while the name field and button are
			// exactly 300dp wide.
			int inw = Utils.dpToPxRounded(300);
			titleView.measure(MeasureSpec.makeMeasureSpec(inw, MeasureSpec.AT_MOST), h);
			descView.measure(MeasureSpec.makeMeasureSpec(inw, MeasureSpec.AT_MOST), h);
			nameInputLayout.measure(MeasureSpec.makeMeasureSpec(inw, MeasureSpec.EXACTLY), h);
			continueButton.measure(MeasureSpec.makeMeasureSpec(inw, MeasureSpec.EXACTLY), h);
			progressBar.measure(width, h);
		}
	}

	private void onPhotoClicked(View v) {
		presenter.onPhotoClicked();
	}

	@Override
	public void showNameError() {
		// The error is set on the EditText itself, not on its TextInputLayout.
		layout.getNameInput().setError(getString(R.string.invalid_name));
	}

	@Override
	public void hideLoading() {
		layout.getProgressBar().setVisibility(View.INVISIBLE);
		layout.getContinueButton().setEnabled(true);
		layout.getCameraButton().setEnabled(true);
	}

	/**
	 * The placeholder and the real image are both made circular; only setAvatarImage also passes
	 * the file path.
	 */
	private void setPlaceholder(Bitmap bitmap) {
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
		drawable.setCircular(true);
		layout.getAvatarView().setPlaceHolder(drawable);
	}

	private void setAvatarImage(Bitmap bitmap, String filePath) {
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
		drawable.setCircular(true);
		layout.getAvatarView().setImage(drawable, filePath);
	}

	private void showPlaceholder(Bitmap bitmap) {
		setPlaceholder(bitmap);
	}

	/**
	 * Storing the bitmap first means the presenter's face check uses the same cropped picture that
	 * is shown.
	 */
	private void saveAndShowAvatar(Bitmap bitmap, String filePath) {
		presenter.setCroppedBitmap(bitmap);
		setAvatarImage(bitmap, filePath);
	}

	private void onContinueClicked(View v) {
		// Trims the text here; a blank result still reaches the presenter, which reports it
		// through showNameError.
		presenter.submitName(layout.nameInput.getText() == null ? "" : layout.nameInput.getText().toString().trim());
	}

	@Override
	public void showAvatarFile(File file) {
		// skipMemoryCache and DiskCacheStrategy.NONE make every call decode the file again instead
		// of reusing a cached bitmap.
		Glide.with(this)
				.asBitmap()
				.load(file)
				.skipMemoryCache(true)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.centerCrop()
				.into(new CustomTarget<Bitmap>(Utils.dpToPxRounded(160), Utils.dpToPxRounded(160)) {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						showAvatar(ProfileSetupFragment.this, resource, file.getAbsolutePath());
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {

					}
				});
	}

	@Override
	public void setName(String name) {
		layout.getNameInput().setText(name);
	}
}
