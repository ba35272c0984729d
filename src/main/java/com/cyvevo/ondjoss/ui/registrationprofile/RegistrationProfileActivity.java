/*
 * Lets a newly registered user set a display name and an avatar, acting as the view for
 * RegistrationProfilePresenter. The whole screen is built in code by the nested ProfileLayout.
 * Clicks, picked images and upload errors are forwarded to the presenter. onCreate creates the
 * layout before the presenter and setupViews, because setupViews attaches listeners to the
 * layout's views and only then calls presenter.onViewsReady. Avatars are loaded through Glide as
 * 160dp bitmaps: the bundled placeholder, a remote URL, or a local file. Loaded bitmaps are handed
 * to the presenter and shown as rounded drawables queued on DimenUtils.mainThread. openMain
 * continues to MainActivity and finishes this screen.
 */
package com.cyvevo.ondjoss.ui.registrationprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.picker.ImageSource;
import com.cyvevo.ondjoss.ui.main.MainActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.widget.FAB;
import com.cyvevo.ondjoss.widget.AvatarView;

import java.io.File;

public class RegistrationProfileActivity extends BaseActivity
        implements RegistrationProfileView, ImageSource.PickerDialogListener {

    private ProfileLayout layout;
    private RegistrationProfilePresenter<RegistrationProfileView> presenter;

    // Hides the title and description while the soft keyboard covers more than 15% of the screen
    private void onKeyboardVisibilityChanged(int[] previousHeight) {
        // Keyboard height is the root view height minus the bottom of the visible frame. For
        // example, a 2000px screen whose visible frame ends at 1200 gives 800, which exceeds the
        // 300px threshold, so the texts are hidden. With no keyboard the difference is near 0 and
        // they stay shown.
        Rect r = new Rect();
        layout.getWindowVisibleDisplayFrame(r);
        int screenHeight = layout.getRootView().getHeight();
        int keyboardHeight = screenHeight - r.bottom;
        // Global layout callbacks fire on every layout pass, so nothing changes unless the height
        // differs from the last value; this avoids setting visibility again on each pass.
        if (previousHeight[0] == keyboardHeight) return;
        previousHeight[0] = keyboardHeight;
        double threshold = screenHeight * 0.15d;
        // Using GONE rather than INVISIBLE matters: onLayout skips the title block for GONE and
        // moves the name field up under the avatar.
        layout.titleView.setVisibility(keyboardHeight > threshold ? View.GONE : View.VISIBLE);
        layout.descriptionView.setVisibility(keyboardHeight > threshold ? View.GONE : View.VISIBLE);
    }

    private void onBackClicked(View view) {
        presenter.handleFabClick();
    }

    private void onContinueClicked(View view) {
        // handleContinue never receives null, because a null text becomes an empty string;
        // surrounding spaces are trimmed, so "  abc " becomes "abc".
        presenter.handleContinue(layout.nameInput.getText() == null ? "" : layout.nameInput.getText().toString().trim());
    }

    private void setAvatarWithPath(Bitmap bitmap, String path) {
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundedDrawable.e(true);
        // The path is stored alongside the drawable so the avatar view knows which source it
        // shows.
        layout.avatar.setAvatar(roundedDrawable, path);
    }

    private void postAvatarPlaceholder(Bitmap bitmap) {
        // Glide calls back from its own flow, so the view change is queued on
        // DimenUtils.mainThread rather than applied in the callback.
        DimenUtils.mainThread.post(() -> applyAvatarPlaceholder(bitmap));
    }

    private void cacheAndShowAvatar(Bitmap bitmap, String path) {
        // The presenter receives the bitmap immediately, while displaying it is queued separately.
        presenter.setAvatarBitmap(bitmap);
        DimenUtils.mainThread.post(() -> setAvatarWithPath(bitmap, path));
    }

    private void applyAvatarPlaceholder(Bitmap bitmap) {
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundedDrawable.e(true);
        layout.avatar.setPlaceHolder(roundedDrawable);
    }

    @Override
    public void showUploadError(Exception e) {
        presenter.handleUploadError(e);
    }

    protected void setupViews() {
        // A one-element array lets the listener lambda keep the previous keyboard height. It
        // starts at -1 so that a first measured height of 0 is not skipped by the equality check.
        int[] previousHeight = new int[]{-1};
        layout.getViewTreeObserver().addOnGlobalLayoutListener(() -> onKeyboardVisibilityChanged(previousHeight));
        // The bundled placeholder is requested at 160dp square, the same size onMeasure gives the
        // avatar.
        Glide.with(this)
                .asBitmap()
                .load(R.drawable.avatar)
                .diskCacheStrategy(DiskCacheStrategy.b)
                .d()
                .into(new CustomTarget<Bitmap>(DimenUtils.dp(160), DimenUtils.dp(160)) {
                    // Nothing is released here; the drawable already given to the avatar stays in
                    // place.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        postAvatarPlaceholder(resource);
                    }
                });
        layout.fab.setOnClickListener(this::onBackClicked);
        layout.continueButton.setOnClickListener(this::onContinueClicked);
        // Runs last, after both click listeners are attached, so the presenter can drive a screen
        // that is already wired.
        presenter.onViewsReady();
    }

    @Override
    public void setName(String name) {
        layout.nameInput.setText(name);
    }

    /**
     * Custom ViewGroup with fixed sizing and positions. onMeasure gives the avatar 160dp square,
     * the FAB 40dp of width, and the text column at most or exactly 300dp. onLayout then centres
     * each child horizontally, stacking avatar, title, description, name field and button downward
     * from 40dp.
     */
    private static class ProfileLayout extends ViewGroup {
        private TextView titleView;
        private TextView descriptionView;
        private EditText nameInput;
        private e.c.a.d.x.d_2 nameLayout;
        private AvatarView avatar;
        private FAB fab;
        private Button continueButton;

        public ProfileLayout(Context context) {
            super(context);
            // Making the container itself focusable, with focus offered before descendants, lets
            // it take focus ahead of the name field.
            setFocusableInTouchMode(true);
            setFocusable(true);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            // 160dp matches both the size measured in onMeasure and the Glide target size.
            avatar = new AvatarView(context, DimenUtils.dp(160));
            addView(avatar);
            fab = new FAB(context);
            addView(fab);
            fab.setImageResource(2131230920);
            titleView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(titleView);
            titleView.setTypeface(FontUtils.titleTypeface());
            titleView.setText(R.string.profile_config);
            titleView.setTextSize(20);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(ResourceUtils.getColor(R.color.blue_grey_700));
            descriptionView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(descriptionView);
            descriptionView.setTypeface(FontUtils.bodyTypeface());
            descriptionView.setText(R.string.profile_config_desc);
            descriptionView.setTextSize(14);
            descriptionView.setGravity(Gravity.START);
            descriptionView.setTextColor(ResourceUtils.getColor(R.color.blue_grey_300));
            nameLayout = new e.c.a.d.x.d_2(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(nameLayout);
            nameInput = new androidx.appcompat.widget.j_2(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // -1 and -2 are the ViewGroup.LayoutParams values MATCH_PARENT and WRAP_CONTENT.
            nameLayout.addView(nameInput, LayoutParamsUtils.create(-1, -2));
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            nameInput.setTypeface(FontUtils.bodyTypeface());
            nameInput.setSingleLine();
            nameInput.setId(R.id.phone_number_edt);
            nameLayout.setHint(getResources().getString(R.string.name));
            continueButton = new MaterialButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(continueButton);
            continueButton.setId(R.id.continue_btn);
            continueButton.setTextSize(20);
            continueButton.setTypeface(FontUtils.titleTypeface());
            continueButton.setText(R.string.finish);
            continueButton.setMinHeight(DimenUtils.dp(54));
            ((MaterialButton) continueButton).setCornerRadius(DimenUtils.dp(30));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Each child is centred with left = width/2 - childWidth/2. At 3x density on a
            // 1080px-wide layout, the 480px avatar spans 300 to 780, from a top of 120 down to
            // 600.
            int width = r - l;
            int top = DimenUtils.dp(40);
            int left = (width / 2);
            left -= (avatar.getMeasuredWidth() / 2);
            int right = left + avatar.getMeasuredWidth();
            int bottom = top + avatar.getMeasuredHeight();
            avatar.layout(left, top, right, bottom);
            int avatarBottom = bottom;
            // The button sits on the avatar's rim, at an angle of 70 radians
            float radius = avatar.getMeasuredWidth() / 2.0f;
            double angle = 70;
            // cos and sin take radians, and 70 rad is about 0.885 rad after removing whole turns,
            // giving cos ≈ 0.633 and sin ≈ 0.774. With a 240px radius, the FAB centre lands about
            // (+152, +186) from the avatar centre, toward the lower right. Subtracting half the
            // FAB size then turns that centre into its top-left corner.
            int x = (int) ((left + radius) + (radius * Math.cos(angle)) - (fab.getMeasuredWidth() / 2));
            int y = (int) ((top + (avatar.getMeasuredHeight() / 2.0f)) + (radius * Math.sin(angle)) - (fab.getMeasuredHeight() / 2));
            fab.layout(x, y, x + fab.getMeasuredWidth(), y + fab.getMeasuredHeight());
            // This default applies when the title is GONE: the name field then starts 24dp below
            // avatarBottom + 16dp.
            bottom = avatarBottom + (DimenUtils.dp(16));
            if (titleView.getVisibility() == View.VISIBLE) {
                top = avatarBottom + DimenUtils.dp(24);
                left = (width / 2);
                left -= (titleView.getMeasuredWidth() / 2);
                right = left + titleView.getMeasuredWidth();
                bottom = top + titleView.getMeasuredHeight();
                titleView.layout(left, top, right, bottom);
                // The gap is 16dp only when avatarBottom is 0; otherwise the description sits 6dp
                // under the title.
                top = bottom + DimenUtils.dp(avatarBottom == 0 ? 16 : 6);
                left = (width / 2);
                left -= (descriptionView.getMeasuredWidth() / 2);
                right = left + descriptionView.getMeasuredWidth();
                bottom = top + descriptionView.getMeasuredHeight();
                descriptionView.layout(left, top, right, bottom);
            }
            top = bottom + DimenUtils.dp(24);
            left = (width / 2);
            left -= (nameLayout.getMeasuredWidth() / 2);
            // The field is laid out 8dp wider than it was measured, 4dp beyond each side. A 300dp
            // measurement therefore yields a 308dp frame.
            left -= DimenUtils.dp(4);
            right = left + nameLayout.getMeasuredWidth() + DimenUtils.dp(8);
            bottom = top + nameLayout.getMeasuredHeight();
            nameLayout.layout(left, top, right, bottom);
            top = bottom + DimenUtils.dp(16);
            left = (width / 2);
            left -= (continueButton.getMeasuredWidth() / 2);
            right = left + continueButton.getMeasuredWidth();
            bottom = top + continueButton.getMeasuredHeight();
            continueButton.layout(left, top, right, bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The container takes its own size from the incoming specs; the children are then
            // measured with the fixed sizes below.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int width = DimenUtils.dp(160);
            if (avatar.getVisibility() != GONE)
                avatar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
            // The FAB width is fixed at 40dp, while its height comes from its own content through
            // the UNSPECIFIED spec.
            fab.measure(MeasureSpec.makeMeasureSpec(DimenUtils.dp(40), MeasureSpec.EXACTLY), unspecified);
            width = DimenUtils.dp(300);
            // Title and description wrap to at most 300dp, while the name field and button are
            // measured at exactly 300dp; all four heights are left unconstrained.
            titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified);
            descriptionView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), unspecified);
            nameLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
            continueButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        }
    }

    @Override
    public void loadAvatarUrl(String url) {
        RequestBuilder<Bitmap> imageRequestBuilder = Glide.with(this)
                .asBitmap();
        imageRequestBuilder.load(url);
        imageRequestBuilder.diskCacheStrategy(DiskCacheStrategy.a_4)
                .d()
                .into(new CustomTarget<Bitmap>(DimenUtils.dp(160), DimenUtils.dp(160)) {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The presenter is notified before the bitmap is passed to it and queued
                        // for display.
                        presenter.onRemoteAvatarLoaded();
                        cacheAndShowAvatar(resource, url);
                    }
                });
    }

    @Override
    public void setAvatarFile(File file) {
        RequestBuilder<Bitmap> requestBuilder = Glide.with(this)
                .asBitmap();
        requestBuilder.load(file);
        requestBuilder.q0(true)
                .diskCacheStrategy(DiskCacheStrategy.b)
                .d()
                .into(new CustomTarget<Bitmap>(DimenUtils.dp(160), DimenUtils.dp(160)) {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The file's absolute path becomes the path stored with the avatar.
                        cacheAndShowAvatar(resource, file.getAbsolutePath());
                    }
                });
    }

    @Override
    public void clearAvatar() {
        // Drawable and path are both cleared together.
        layout.avatar.setAvatar(null, null);
    }

    @Override
    public void uploadAvatar(File largeImage, File smallImage, Bitmap smallImageBitmap) {
        presenter.uploadAvatar(largeImage, smallImage);
    }

    @Override
    public void openMain() {
        openActivity(MainActivity.class);
        finish();
        animateTransition();
    }

    @Override
    public void showInvalidNameError() {
        layout.nameInput.setError(getString(R.string.invalid_name));
    }

    @Override
    public void onImageSelected(ImageSource source) {
        presenter.handleImageSelected();
    }

    @Override
    public void showImagePicker(int requestCode, boolean camera) {
        // The picker is hosted by this activity's fragment manager; the choice returns through
        // onImageSelected.
        ImageSource.show(requestCode, camera, true, getSupportFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before setupViews, which reads its children and adds the keyboard
        // listener.
        layout = new ProfileLayout(this);
        setContentView(layout);
        presenter = new RegistrationProfilePresenter(this);
        setupViews();
    }
}
