/*
 * Shows a full-screen scrim with a bottom sheet offering gallery, camera and an optional delete
 * choice, and returns the user's pick to the caller as a result bundle. The launch helpers pack
 * title, delete flag, crop flag, aspect ratio and size into arguments, and onCreate reads them
 * back. Option clicks go to a PickerPresenter, which calls back through the PickerView methods to
 * ask for permissions, open the camera or gallery, start cropping, and finally deliver files, a
 * delete request or an error. Camera results come in through onActivityResult and gallery and crop
 * results through onDataReceived; both are passed on to the presenter. The sheet stays invisible
 * until onActionReady slides it up, and its translationY during the show and hide springs also
 * sets the scrim's alpha.
 */
package photopicker;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EllipsizedLayouts;

import java.io.File;

import app.base.BackHandler;
import app.base.Navigator;
import app.base.ViewerCallbacks;

import app.base2.AnimatorProvider;
import app.base2.ToolbarFragment;

import app.permission.RuntimePermissions;

import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * The picker, actually a full-screen fragment layout scrim and a picker bottom sheet.
 */
public class PhotoPickerFragment extends ToolbarFragment implements PickerView,
        ViewerCallbacks, AnimatorProvider, BackHandler {

    private PickerSheet sheet;
    /**
     * One drawable instance backs the scrim view. Its alpha runs from 0 (sheet fully hidden) up to
     * 150 (sheet fully shown) and follows the sheet's position.
     */
    private final ColorDrawable scrim = new ColorDrawable(Color.BLACK);

    /**
     * Created in onCreate and used by every click handler and result callback, so those must not
     * run before onCreate.
     */
    private PickerPresenter<PickerView> presenter;
    /**
     * String resource id taken from the arguments. It is used as the sheet title, the cropper
     * title and the gallery title.
     */
    private int title;
    private boolean deleteEnabled;
    private boolean cropEnabled;
    /**
     * Aspect ratio for cropping. launchCropper multiplies both parts by requestedSize to get the
     * output size in pixels.
     */
    private int ratioX, ratioY;
    private int requestedSize;

    /**
     * Custom ViewGroup that stacks a title and the options vertically at full width, with no
     * LinearLayout.
     */
    private static class PickerSheet extends ViewGroup {

        /**
         * One full-width, fixed-height row with an icon at the start and a single-line label. The
         * label is ellipsized to fit the width.
         */
        private class PickerOption extends View {
            /**
             * The initializer block runs after super(context), so getResources() already works
             * here. Text size is 16dp converted to pixels.
             */
            private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {
                {
                    setTypeface(Fonts.getLabelTypeface());
                    setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
                    setColor(ThemeColors.getColor(ThemeColors.LABEL_TEXT));
                }
            };

            private final Drawable icon;
            private final String label;
            /**
             * Rebuilt on every onMeasure. onDraw uses it, so the view must be measured before it
             * is drawn.
             */
            private Layout layout;

            public PickerOption(Context context, int iconId, int labelId) {
                super(context);
                setClickable(true);
                setFocusable(true);
                setupRipple();
                icon = ContextCompat.getDrawable(context, iconId);
                // mutate() keeps the tint from spreading to other drawables that share this icon's
                // state. SRC_IN paints the icon's shape in the tint color.
                icon.mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN));
                label = getResources().getString(labelId);
                // iconStart and iconTop are fields of the enclosing PickerSheet. Their
                // initializers run before the sheet's constructor body creates the options, so
                // they are already set here. The icon keeps its intrinsic size at (16dp, 16dp).
                icon.setBounds(
                        iconStart, iconTop,
                        iconStart + icon.getIntrinsicWidth(), iconTop + icon.getIntrinsicHeight());
            }

            private void setupRipple() {
                int selectionColor = ThemeColors.getColor(ThemeColors.RIPPLE);
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The content layer is null and the mask is a solid color, so the ripple is
                    // drawn only while the row is touched and is clipped to the row's bounds.
                    drawable = new RippleDrawable(ColorStateList.valueOf(selectionColor), null, new ColorDrawable(selectionColor));
                } else {
                    // Before Lollipop there is no ripple: the row shows the selection color while
                    // pressed and white otherwise.
                    StateListDrawable stateListDrawable = new StateListDrawable();
                    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectionColor));
                    stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.WHITE));
                    drawable = stateListDrawable;
                }
                ViewCompat.setBackground(this, drawable);
            }


            public void setLabelColor(int color) {
                paint.setColor(color);
                invalidate();
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                icon.draw(canvas);
                // Shifts the canvas so the label starts at the 64dp inset and is centered
                // vertically. For example, a 56dp row and a 20dp-tall layout give a top offset of
                // 18dp.
                canvas.translate(textInset, getHeight() / 2f - layout.getHeight() / 2f);
                layout.draw(canvas);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                // The label gets the width minus the 64dp start inset and a 16dp end margin. At
                // 360dp wide that leaves 280dp before ellipsizing.
                int availableWidth = width - textInset - Utils.dpToPxRounded(16f);
                layout = EllipsizedLayouts.createLayout(label, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, true, TextUtils.TruncateAt.END, availableWidth, 1);
                // The height spec from the parent is ignored; every row is exactly optionHeight
                // (56dp).
                setMeasuredDimension(width, optionHeight);
            }

        }


        private final int optionHeight = Utils.dpToPxRounded(56f);
        private final int iconStart = Utils.dpToPxRounded(16f);
        private final int iconTop = Utils.dpToPxRounded(16f);
        /**
         * Horizontal start of the label text: 16dp icon start, a 24dp icon, then a 24dp gap.
         */
        private final int textInset = Utils.dpToPxRounded(64f);

        private final PickerOption cameraOption;
        private final PickerOption galleryOption;
        private final PickerOption deleteOption;
        private final TextView titleView;

        public PickerSheet(Context context) {
            super(context);
            titleView = new TextView(context);
            addView(titleView);
            titleView.setTextSize(14);
            titleView.setTypeface(Fonts.getTitleTypeface());
            final int padding = Utils.dpToPxRounded(16f);
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setTextColor(ThemeColors.getColor(ThemeColors.TITLE_TEXT));
            galleryOption = new PickerOption(context, R.drawable.ic_photo_library_grey_500_24dp, R.string.gallery);
            addView(galleryOption);
            cameraOption = new PickerOption(context, R.drawable.ic_camera_grey_500_24dp, R.string.camera);
            addView(cameraOption);
            deleteOption = new PickerOption(context, R.drawable.ic_delete_red_400_24dp, R.string.delete);
            addView(deleteOption);
            // Only the delete row gets a non-default label color.
            deleteOption.setLabelColor(ColorUtils.getResolvedColor(R.color.red_400));
        }


        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            int top = 0;
            // Children are positioned from x = 0 to r. The sheet fills its parent's width, so l is
            // 0 and r equals the sheet width.
            final int sheetWidth = r;
            final int titleHeight = titleView.getMeasuredHeight();
            titleView.layout(0, top, sheetWidth, titleHeight);
            top += titleHeight;

            galleryOption.layout(0, top, sheetWidth, top + galleryOption.getMeasuredHeight());
            top += galleryOption.getMeasuredHeight();

            cameraOption.layout(0, top, sheetWidth, top + cameraOption.getMeasuredHeight());
            top += cameraOption.getMeasuredHeight();

            // A GONE delete row is not measured or laid out. The rows above keep their positions
            // either way.
            if (deleteOption.getVisibility() == VISIBLE) {
                deleteOption.layout(0, top, sheetWidth, top + deleteOption.getMeasuredHeight());
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalHeight = 0;
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // Adds 12dp of extra space and the bottom padding (the system inset set in
            // onCreateView). onLayout places no child there, so it stays empty below the last row.
            // For example, at 2px per dp with no inset, the title plus three rows gives 24 + title
            // + 3 × 112 px.
            totalHeight += Utils.dpToPxRounded(12f);
            totalHeight += getPaddingBottom();

            // The title is measured with an unspecified height so it takes the height its text and
            // 16dp padding need.
            titleView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += titleView.getMeasuredHeight();

            galleryOption.measure(widthMeasureSpec, heightMeasureSpec);
            totalHeight += galleryOption.getMeasuredHeight();

            cameraOption.measure(widthMeasureSpec, heightMeasureSpec);
            totalHeight += cameraOption.getMeasuredHeight();


            if (deleteOption.getVisibility() == VISIBLE) {
                deleteOption.measure(widthMeasureSpec, heightMeasureSpec);
                totalHeight += deleteOption.getMeasuredHeight();
            }
            setMeasuredDimension(width, totalHeight);
        }
    }

    private void noAppForCamera() {
        presenter.showNoAppError();
    }

    private void noAppForGallery() {
        presenter.showNoAppError();
    }

    /**
     * Taps on the dimmed area outside the sheet close it, the same as the back button.
     */
    private void onScrimClick(View view) {
        dismissSheet();
    }

    private void onCameraClick(View view) {
        presenter.onCameraClick();
    }

    private void onGalleryClick(View view) {
        presenter.onGalleryClick();
    }

    private void onDeleteClick(View v) {
        presenter.onDeleteClick();
    }

    private void onSheetShowMoved(DynamicAnimation property, float value, float velocity) {
        // value is the sheet's translationY. At translationY 0 the scrim alpha is 150; at the
        // sheet's full height it is 0. Halfway, for example 200 of 400px, gives (int)(150 × 0.5) =
        // 75.
        final float range = 1f - value / sheet.getHeight();
        scrim.setAlpha((int) (150 * range));
    }

    private void onSheetHideMoved(DynamicAnimation property, float value, float velocity) {
        final float range = 1f - value / sheet.getHeight();
        scrim.setAlpha((int) (150 * range));
    }

    private void onSheetHideFinished(DynamicAnimation props, boolean canceled, float value, float velocity) {
        setLoadingState(false);
    }


    /**
     * Key strings here must match the ones onCreate reads.
     */
    private static Bundle createArgs(final int title, boolean hasDelete,
                                     boolean cropEnabled, int ratioX, int ratioY, int requestedSize) {
        Bundle bundle = new Bundle();
        bundle.putInt("picker_fragment.title", title);
        bundle.putBoolean("picker_fragment.delete_opt", hasDelete);
        bundle.putBoolean("picker_fragment.crop", cropEnabled);
        bundle.putInt("picker_fragment.ratio_x", ratioX);
        bundle.putInt("picker_fragment.ratio_y", ratioY);
        bundle.putInt("picker_fragment.requested_size", requestedSize);
        return bundle;
    }

    public static void launchCrop(final int title, boolean hasDelete,
                                  int ratioX, int ratioY, int requestedSize,
                                  ToolbarFragment origin, int requestCode) {
        // The crop flag is always true here. The cropper's output size is the ratio times
        // requestedSize; for example, 16:9 with size 100 gives 1600×900.
        final Bundle bundle = createArgs(title, hasDelete, true, ratioX, ratioY, requestedSize);
        Navigator.startForResult(origin.getHostActivity(), PhotoPickerFragment.class, bundle, requestCode, origin);
    }


    public static void launchSquareCrop(final int title, boolean hasDelete,
                                        ToolbarFragment origin, int requestCode) {
        // Square 1:1 crop with a requested size of 1024, which the cropper turns into 1024×1024.
        final Bundle bundle = createArgs(title, hasDelete, true, 1, 1, 1024);
        Navigator.startForResult(origin.getHostActivity(), PhotoPickerFragment.class, bundle, requestCode, origin);
    }

    private void dismissSheet() {
        // A tag on the sheet marks a dismissal already in progress
        final Object tag = sheet.getTag();
        if (tag != null) {
            return;
        }
        // Marks the sheet so that a second back press or scrim tap during the hide does not start
        // another spring.
        sheet.setTag(1);
        // Springs translationY down to the sheet's own height, just out of view at the bottom. A
        // damping ratio of 1 means no overshoot, and a stiffness of 1500 makes it faster than the
        // entry spring.
        final SpringAnimation animator = new SpringAnimation(sheet, DynamicAnimation.TRANSLATION_Y, sheet.getHeight());
        animator.getSpring().setStiffness(1500);
        animator.getSpring().setDampingRatio(1f);
        animator.addUpdateListener((property, value, velocity) -> onSheetHideMoved(property, value, velocity));
        animator.addEndListener((animation, canceled, value, velocity) -> onSheetHideFinished(animation, canceled, value, velocity));
        animator.start();
    }

    @Override
    public Animator createEnterAnimator(View enter, View exit) {
        return null;
    }

    @Override
    public void onDeleteRequested() {
        final Bundle deleteData = new Bundle();
        // Returns a successful result carrying only the delete flag, with no file paths.
        deleteData.putBoolean("delete_requested", true);
        dispatchResult(true, deleteData);
        setLoadingState(false);
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void onFilesPicked(File capture, File cropped) {
        final Bundle data = new Bundle();
        // A null file becomes a null string under its key, so the caller sees which of the two
        // files, if any, is present.
        data.putString("capture_file", capture == null ? null : capture.getAbsolutePath());
        data.putString("cropped_file", cropped == null ? null : cropped.getAbsolutePath());
        dispatchResult(true, data);
        setLoadingState(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PickerPresenter<>(this);
        // getArguments() must be non-null, so the fragment is expected to be started through
        // launchCrop or launchSquareCrop, which supply createArgs.
        title = getArguments().getInt("picker_fragment.title");
        deleteEnabled = getArguments().getBoolean("picker_fragment.delete_opt");
        cropEnabled = getArguments().getBoolean("picker_fragment.crop");
        ratioX = getArguments().getInt("picker_fragment.ratio_x");
        ratioY = getArguments().getInt("picker_fragment.ratio_y");
        requestedSize = getArguments().getInt("picker_fragment.requested_size");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the shared scrim drawable each time the view is rebuilt, so the sheet does not
        // start dimmed before it slides in.
        scrim.setAlpha(0);
        final ViewGroup root = new FrameLayout(getHostContext()) {
            @TargetApi(20)
            @Override
            public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
                // Pad the sheet by the bottom system window inset
                sheet.setPadding(0, 0, 0, insets.getSystemWindowInsetBottom());
                // The insets are consumed here, so the children receive none. The sheet's bottom
                // padding feeds into its onMeasure height, which keeps the rows clear of the
                // navigation bar.
                return insets.consumeSystemWindowInsets();
            }

        };
        final View scrimView = new View(getHostActivity());
        root.addView(scrimView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrimView.setBackground(scrim);
        // A clickable, focusable scrim takes all touches outside the sheet, so nothing behind it
        // reacts.
        scrimView.setFocusable(true);
        scrimView.setClickable(true);
        scrimView.setOnClickListener(this::onScrimClick);

        sheet = new PickerSheet(getContext());
        sheet.setBackgroundResource(R.drawable.sheet_dialog_background);
        // When isFeatureEnabled() is false, the sheet background drawable is tinted with the
        // theme's sheet color.
        if (!isFeatureEnabled()) {
            sheet.getBackground().setColorFilter(
                    new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.SHEET_BACKGROUND), PorterDuff.Mode.SRC_IN));
        }
        root.addView(sheet, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Kept invisible but still laid out, so its height is known when onActionReady translates
        // it off-screen.
        sheet.setVisibility(View.INVISIBLE);
        sheet.setFocusable(true);
        sheet.setClickable(true);
        sheet.titleView.setText(title);
        sheet.deleteOption.setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
        sheet.cameraOption.setOnClickListener(this::onCameraClick);
        sheet.galleryOption.setOnClickListener(this::onGalleryClick);
        // The delete row is GONE and gets no listener unless the caller asked for it.
        if(deleteEnabled){
            sheet.deleteOption.setOnClickListener(this::onDeleteClick);
        }
        return root;
    }

    @Override
    public void onUriPicked(Uri editResult) {
        throw new IllegalArgumentException("Unimplemented");
    }

    @Override
    public void onActionReady() {
        // Starts the sheet exactly one sheet-height below its resting place, then springs it to 0
        // while onSheetShowMoved fades the scrim in. This needs the sheet to have been measured
        // already.
        sheet.setTranslationY(sheet.getHeight());
        sheet.setVisibility(View.VISIBLE);
        final SpringAnimation animator = new SpringAnimation(sheet, DynamicAnimation.TRANSLATION_Y, 0);
        animator.getSpring().setStiffness(1000);
        animator.getSpring().setDampingRatio(1f);
        animator.addUpdateListener((property, value, velocity) -> onSheetShowMoved(property, value, velocity));
        animator.start();
    }

    @Override
    public void requestCameraPermission(Runnable successRunnable) {
        // successRunnable runs only once the camera permission is granted. The rationale string is
        // shown when the permission has been permanently denied.
        RuntimePermissions.withFragment(this)
                .permission(Manifest.permission.CAMERA)
                .rationale(getString(R.string.requires_the_camera_permission_in_order_to_take_photos_but_it_has_been_permanently_denied))
                .onGranted(successRunnable)
                .request();
    }

    @Override
    public void onError(Exception e) {
        final Bundle errorData = new Bundle();
        // The exception message may be null. In that case the "err" key holds null.
        errorData.putString("err", e.getMessage());
        dispatchResult(false, errorData);
        setLoadingState(false);
    }

    @Override
    public void requestGalleryPermission(Runnable successRunnable) {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                RuntimePermissions.withFragment(this)
                        .permission(Manifest.permission.READ_MEDIA_IMAGES)
                : RuntimePermissions.withFragment(this)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE))
                .rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                .onGranted(successRunnable)
                .request();
    }

    @Override
    public void startCrop(Uri source, Uri result) {
        // The fragment itself is the cropper's result target. Its result arrives in onDataReceived
        // with request code 203.
        PickerIntents.launchCropper(this, source, result, title, ratioX, ratioY, requestedSize);
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle data) {
        super.onDataReceived(requestCode, success, data);
        // Gallery results (request code 204) also arrive here because openGallery passes this
        // fragment as the callback. The presenter tells the two apart by request code.
        presenter.handleCropResult(requestCode, success, data, cropEnabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera is started through this fragment's startActivityForResult, so its result
        // (request code 205) comes back here.
        presenter.handleCaptureResult(cropEnabled, requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        dismissSheet();
        // Always consumes the back press and hides the sheet instead of leaving directly.
        return true;
    }

    @Override
    public File startCamera() {
        // Returns the temp file the camera should write into, or null if the launch failed. The
        // presenter keeps it for the capture result.
        return PickerIntents.launchCamera(this, this::noAppForCamera);
    }

    @Override
    public void openGallery() {
        final Activity hostActivity = getHostActivity();
        // The resolved title string is passed to the gallery screen as its title extra.
        PickerIntents.launchGallery(hostActivity, this::noAppForGallery, getString(title), this);
    }

    @Override
    public Animator createExitAnimator(View enter, View exit) {
        return null;
    }
}
