/*
 * Shows a chat background preview: two sample messages drawn over a candidate background, above
 * Cancel and Save buttons. onCreate reads a type and value from the arguments and builds the
 * presenter. createContentView builds the layout, and onViewCreated adds the messages, wires the
 * buttons and asks the presenter to apply the background. The presenter answers through
 * setBackground for colors and the theme default, or through loadBackground for images. Save goes
 * through the presenter to finishWithResult, which returns type and value as extras and closes the
 * screen; Cancel and a failed load call refresh, which only closes it.
 */
package ui.preview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.widget.KeyboardInputView;

import app.chat.message.MessageItem;

import java.util.function.Consumer;

import app.base.Navigator;

import app.base2.AppBarFragment;

import app.util.ColorUtils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import protocol.FullMessage;
import protocol.Message;

import app.ui.MessageView;

public class BackgroundPreviewFragment extends AppBarFragment implements BackgroundPreviewView {
    private BackgroundPreviewPresenter presenter;
    private KeyboardInputView previewView;
    private Button saveButton;
    private Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type defaults to 0, which the presenter treats as the theme's own background;
        // 1 means value is a color string, and any other type means value is an image source for
        // Glide.
        int type = getArguments().getInt("background_preview.extra_type", 0);
        String value = getArguments().getString("background_preview.extra_value");
        // The presenter gets only this view reference here; the views it drives are created later,
        // so it must not touch them before onViewCreated.
        presenter = new BackgroundPreviewPresenter(this, type, value);
        setTitleRes2(R.string.background_preview);
    }

    @Override
    public void finishWithResult(int theme, String value) {
        // The Intent only serves to build the extras bundle, with "type" and "value" keys, that
        // dispatchResult hands back to the caller.
        Intent intent = new Intent();
        intent.putExtra("type", theme);
        intent.putExtra("value", value);
        dispatchResult(true, intent.getExtras());
        Navigator.close(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        Context context = container.getContext();
        // Returning false lets the framework apply alpha to this container without an offscreen
        // layer.
        LinearLayout contentArea = new LinearLayout(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        contentArea.setOrientation(LinearLayout.VERTICAL);

        // Declared before previewView because previewView's onDraw reads this bar's measured
        // height.
        LinearLayout buttonBar = new LinearLayout(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        previewView = new KeyboardInputView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // With no custom background set, the view draws normally.
                Drawable backgroundDrawable = getCustomBackground();
                if (backgroundDrawable == null) {
                    super.onDraw(canvas);
                    return;
                }
                // Stretch the background over the area above this view and over the button bar
                backgroundDrawable.setBounds(0, -(KeyboardUtils.getStatusBarHeight(context) + KeyboardUtils.getActionBarHeight(context)), getMeasuredWidth(), getMeasuredHeight() + buttonBar.getMeasuredHeight());
                backgroundDrawable.draw(canvas);
            }
        };
        // Bottom gravity stacks the sample messages against the button bar, as in a chat.
        previewView.setGravity(Gravity.BOTTOM);
        previewView.setPadding(0, 0, 0, Utils.dpToPxRounded(6.0F));
        // Zero height with weight 1 gives the preview all the height left after the 1 px separator
        // and the 48 dp button bar.
        LinearLayout.LayoutParams contentLayout = LayoutParamsFactory.createLinearParams(-1, 0);
        contentLayout.weight = 1.0F;
        contentArea.addView(previewView, contentLayout);
        previewView.setOrientation(LinearLayout.VERTICAL);
        View separator = new View(context);
        separator.setBackgroundColor(ColorUtils.getResolvedColor(R.color.divider_gray));
        contentArea.addView(separator, LayoutParamsFactory.createLinearParams(-1, 1));
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        contentArea.addView(buttonBar, LayoutParamsFactory.createLinearParams(-1, Utils.dpToPxRounded(48.0F)));
        cancelButton = new MaterialButton(context);
        ViewCompat.setElevation(cancelButton, KeyboardUtils.getButtonElevation(context));
        cancelButton.setTextColor(ThemeColors.getColor(ThemeColors.KEY_CANCEL_TEXT));
        cancelButton.setText(R.string.cancel);
        // Zero width with weight 1 on both buttons splits the bar's width equally between them.
        LinearLayout.LayoutParams cancelParams = LayoutParamsFactory.createLinearParams(0, -1);
        cancelParams.weight = 1.0F;
        buttonBar.addView(cancelButton, cancelParams);
        saveButton = new MaterialButton(context);
        saveButton.setTextColor(ThemeColors.getColor(ThemeColors.KEY_SAVE_TEXT));
        ViewCompat.setElevation(saveButton, KeyboardUtils.getButtonElevation(context));
        saveButton.setText(R.string.save);
        LinearLayout.LayoutParams saveParams = LayoutParamsFactory.createLinearParams(0, -1);
        saveParams.weight = 1.0F;
        buttonBar.addView(saveButton, saveParams);
        return contentArea;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Message message = new FullMessage();
        message.text = getString(R.string.wallpaper_preview_msg1);
        message.id = 1L;
        // The message date is stored in whole seconds, cast to int.
        message.date = (int) (System.currentTimeMillis() / 1000L);

        MessageItem messageItem = new MessageItem(message, false, false);
        // Returning false from onTouchEvent keeps the sample messages from reacting to touches.
        MessageView messageView = new MessageView(requireActivity(), false) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };

        // The presenter implements the message list delegate, so both sample views query it for
        // text size and other display state.
        messageView.setDelegate(presenter);

        messageView.setMessage(messageItem, false, false);
        messageView.setEnabled(false);
        previewView.addView(messageView);
        Message replyMessage = new FullMessage();
        replyMessage.id = 2L;
        replyMessage.text = getString(R.string.wallpaper_preview_msg2);
        replyMessage.date = (int) (System.currentTimeMillis() / 1000L);
        replyMessage.flags |= 8;
        MessageItem replyMessageItem = new MessageItem(replyMessage, false, false);
        MessageView replyMessageView = new MessageView(requireActivity(), false) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };

        replyMessageView.setDelegate(presenter);

        replyMessageView.setMessage(replyMessageItem, false, false);
        // A 6 dp spacer separates the two sample messages.
        previewView.addView(new View(requireActivity()), LayoutParamsFactory.createLinearParams(0, Utils.dpToPxRounded(6.0F)));
        previewView.addView(replyMessageView);

        saveButton.setOnClickListener(this::onSaveClick);
        cancelButton.setOnClickListener(this::onCancelClick);

        // This runs last because the presenter may call setBackground or loadBackground right
        // away, and both need previewView and saveButton to exist.
        presenter.applyBackground();
    }

    private void onCancelClick(View v) {
        presenter.onCancel();
    }

    @Override
    public void refresh() {
        Navigator.close(this);
    }

    @Override
    public void loadBackground(String bgValue, int realWidth, int realHeight, final Consumer<Bitmap> onSaveBitmapBg) {
        // Save stays disabled until the image arrives and the presenter holds its bitmap; a failed
        // load closes the screen instead.
        saveButton.setEnabled(false);

        // The image is center-cropped to the requested size and bypasses both Glide caches, so
        // each preview decodes the source anew.
        Glide.with(this)
                .asBitmap()
                .load(bgValue)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The presenter receives the bitmap before it is shown, so saving writes
                        // exactly the decoded image.
                        onSaveBitmapBg.accept(resource);
                        // post runs the view changes on the view's message queue, on the UI
                        // thread.
                        previewView.post(() -> {
                            previewView.setCustomBackground(new BitmapDrawable(getResources(), resource));
                            saveButton.setEnabled(true);
                        });
                        // Returning false lets Glide still deliver the result to the submitted
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // On failure the screen simply closes through refresh.
                        previewView.post(() -> refresh());
                        return false;
                    }
                })
                .submit(realWidth, realHeight);
    }

    @Override
    public void setBackground(Drawable bg) {
        previewView.setCustomBackground(bg);
    }

    private void onSaveClick(View v) {
        presenter.saveBackground();
    }
}
