/*
 * Shows a chat background on a preview screen, behind two sample message bubbles, and returns the
 * chosen background to the caller when the user saves. onCreate builds the PreviewLayout view tree
 * in code and reads the type and path extras. It then creates the presenter with this activity as
 * its view, and setupViews adds the sample rows, wires the buttons and finally starts the
 * presenter. The presenter holds this activity and acts on it through setBackground, loadPreview
 * and returnResult. loadPreview keeps Save disabled until an image has loaded at the requested
 * size, and returnResult hands type and value back with RESULT_OK and closes the screen.
 */
package com.cyvevo.ondjoss.ui.settings.chat.background.preview;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bumptech.glide.load.p.j_2;
import com.bumptech.glide.load.p.q;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.data.db.entity.ChatMessage;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;
import app.util.KeyboardUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.widget.InputAwareLayout;
import com.cyvevo.ondjoss.widget.rows.MessageRow;

import d.g.m.u;

import java.util.Date;

public class BackgroundPreviewActivity extends BaseActivity implements BackgroundPreviewView {

    /**
     * The whole view tree is built in code; the toolbar, preview area and both buttons that the
     * view methods below touch all live here.
     */
    private PreviewLayout layout;
    private BackgroundPreviewPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new PreviewLayout(this);
        setContentView(layout);


        // A missing type extra falls back to 0 and a missing value extra gives a null path; both
        // reach the presenter unchanged.
        int backgroundType = getIntent().getIntExtra("background_preview.extra_type", 0);
        String path = getIntent().getStringExtra("background_preview.extra_value");
        presenter = new BackgroundPreviewPresenter(this, backgroundType, path);
        setupViews();
    }

    protected void setupViews() {
        setSupportActionBar(layout.toolbar);

        layout.toolbar.setNavigationOnClickListener(this::onBackClicked);
        ((TextView) layout.toolbar.getChildAt(1)).setTypeface(FontUtils.getDefaultTypeface());

        ChatMessage message1 = new ChatMessage();
        message1.setSide("left");
        message1.setText(getString(R.string.wallpaper_preview_msg1));
        message1.setOutgoing(false);
        message1.setCreatedAt(new Date());
        message1.setUpdatedAt(new Date());

        // Returning false from onTouchEvent means the sample bubble never consumes a touch, so it
        // only displays and can't be tapped or pressed.
        MessageRow cell1 = new MessageRow(this, false) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };

        // The presenter is the row's delegate, so any delegate callback the row makes goes to the
        // presenter.
        cell1.setDelegate(presenter);
        cell1.bind(message1, false, false, true);
        cell1.setEnabled(false);
        // The first sample is an incoming message on the left side and is also disabled before it
        // is added.
        layout.inputLayout.addView(cell1);

        ChatMessage message2 = new ChatMessage();
        message2.setSide("right");
        message2.setText(getString(R.string.wallpaper_preview_msg2));
        message2.setOutgoing(true);
        message2.setCreatedAt(new Date());
        message2.setUpdatedAt(new Date());
        message2.setStatus(8);

        MessageRow cell2 = new MessageRow(this, false) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        cell2.setDelegate(presenter);
        cell2.bind(message2, false, false, false);
        // An empty view 6dp high goes between the two bubbles; because the preview area stacks
        // children vertically, this height is the gap between them.
        layout.inputLayout.addView(new View(this), LayoutParamsUtils.create(0, DimenUtils.dp(6)));
        layout.inputLayout.addView(cell2);

        layout.saveButton.setOnClickListener(this::onSaveClicked);
        layout.cancelButton.setOnClickListener(this::onCancelClicked);
        // start runs last, so the rows, buttons and listeners already exist by the time the
        // presenter first calls back into this view.
        presenter.start();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onSaveClicked(View view) {
        presenter.save();
    }

    private void onCancelClicked(View view) {
        presenter.cancel();
    }

    @Override
    public void setBackground(Drawable background) {
        // Only stores the drawable; the preview area's own onDraw then paints it stretched behind
        // the toolbar and the button bar.
        layout.inputLayout.setCustomBackground(background);
    }

    @Override
    public void returnResult(int type, String value) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("value", value);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void loadPreview(String path, int width, int height, e.a.a.e.b<Bitmap> callback) {
        // Save is disabled first and only the bitmap callback below enables it again; if the load
        // fails, only showError runs, so Save stays disabled.
        layout.saveButton.setEnabled(false);
        com.bumptech.glide.i_2<Bitmap> request = com.bumptech.glide.b.w(this)
                .e();

        request.Q0(path);
        com.bumptech.glide.i_2<Bitmap> requestBuilder = request
                .d()
                .j(j_2.b)
                .q0(true);

        // The method that receives the Bitmap first hands it to the presenter's callback, then
        // shows it as the background and enables Save. The method that receives the failure only
        // shows an error. Both return false.
        com.bumptech.glide.q.g_2<Bitmap> requestListener = new com.bumptech.glide.q.g_2<Bitmap>() {
            @Override
            public boolean h(Bitmap resource, Object model, com.bumptech.glide.q.l.i_2<Bitmap> target, com.bumptech.glide.load.a dataSource, boolean isFirstResource) {
                callback.a(resource);
                layout.inputLayout.setCustomBackground(new BitmapDrawable(getResources(), resource));
                layout.saveButton.setEnabled(true);
                return false;
            }

            @Override
            public boolean c(q e, Object model, com.bumptech.glide.q.l.i_2<Bitmap> target, boolean isFirstResource) {
                showError();
                return false;
            }
        };

        // The listener is attached before the final call, which is given the requested width and
        // height.
        requestBuilder.L0(requestListener);
        requestBuilder.V0(width, height);
    }

    /**
     * Root layout: an app bar holding the toolbar on top, and below it a vertical column. The
     * column has the preview area taking all spare height, a 1px divider and a 48dp bar with
     * Cancel and Save side by side.
     */
    private static class PreviewLayout extends CoordinatorLayout {

        private final Toolbar toolbar;
        private final InputAwareLayout inputLayout;
        private final Button cancelButton;
        private final Button saveButton;

        PreviewLayout(Context context) {
            super(context);

            // Returning false from hasOverlappingRendering lets Android apply alpha to the view
            // without first drawing it to an offscreen buffer; the other anonymous views here do
            // the same.
            AppBarLayout appBarLayout = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // The app bar spans the full width, is as tall as its content and carries its own
            // AppBarLayout.Behavior.
            CoordinatorLayout.f_2 appBarParams = new CoordinatorLayout.f_2(MATCH_PARENT, WRAP_CONTENT);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.l0(new AppBarLayout.Behavior.a() {
                @Override
                public boolean a(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            appBarParams.o(behavior);
            addView(appBarLayout, appBarParams);

            toolbar = new Toolbar(new d.a.n.d_2(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // The toolbar is as tall as the theme's action bar.
            AppBarLayout.c toolbarParams = new AppBarLayout.c(
                    MATCH_PARENT,
                    KeyboardUtils.getActionBarHeight(context)
            );
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(2131230891);
            toolbarParams.d(16);
            // The toolbar is the app bar's only child.
            appBarLayout.addView(toolbar, toolbarParams);

            LinearLayout container = new LinearLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            container.setOrientation(LinearLayout.VERTICAL);
            CoordinatorLayout.f_2 containerParams = new CoordinatorLayout.f_2(MATCH_PARENT, MATCH_PARENT);
            // ScrollingViewBehavior places the column below the app bar inside the
            // CoordinatorLayout instead of under it.
            containerParams.o(new AppBarLayout.ScrollingViewBehavior());
            addView(container, containerParams);

            // Created before the preview area because that area's onDraw reads this bar's measured
            // height to extend the background downward.
            LinearLayout buttonLayout = new LinearLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };

            inputLayout = new InputAwareLayout(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    Drawable background = getCustomBackground();
                    // With no custom background the normal drawing runs. Otherwise, for example, a
                    // status bar of 63px, a navigation bar of 126px, a view 1500px high and a
                    // 126px button bar give bounds from -189 down to 1626.
                    if (background == null) {
                        super.onDraw(canvas);
                    } else {
                        // Stretch the background so it also lies behind the toolbar and the button bar
                        background.setBounds(0, -(WindowUtils.getStatusBarHeight(context) + WindowUtils.getNavigationBarHeight(context)), getMeasuredWidth(), getMeasuredHeight() + buttonLayout.getMeasuredHeight());
                        background.draw(canvas);
                    }
                }
            };
            // Bottom gravity keeps the sample bubbles against the bottom edge, as in a chat, with
            // 6dp of padding below the last one.
            inputLayout.setGravity(Gravity.BOTTOM);
            inputLayout.setPadding(0, 0, 0, DimenUtils.dp(6));
            // A height of 0 with weight 1 makes the preview area take whatever height is left
            // after the divider and the button bar.
            LinearLayout.LayoutParams inputParams = LayoutParamsUtils.create(MATCH_PARENT, 0);
            inputParams.weight = 1f;
            container.addView(inputLayout, inputParams);
            inputLayout.setOrientation(LinearLayout.VERTICAL);

            View shadow = new View(context);
            shadow.setBackgroundColor(ResourceUtils.getColor(R.color.divider_gray));
            // The divider is exactly 1px high and full width.
            container.addView(shadow, LayoutParamsUtils.create(MATCH_PARENT, 1));

            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The button bar has a fixed height of 48dp.
            container.addView(buttonLayout, LayoutParamsUtils.create(MATCH_PARENT, DimenUtils.dp(48)));

            cancelButton = new MaterialButton(context);
            u.Z(cancelButton, WindowUtils.getButtonTint(context));
            cancelButton.setTextColor(ThemeColors.get(ThemeColors.CANCEL_TEXT));
            cancelButton.setText(R.string.cancel);
            // Each button gets width 0 and weight 1, so Cancel and Save split the bar's width
            // equally.
            LinearLayout.LayoutParams layoutParams = LayoutParamsUtils.create(0, MATCH_PARENT);
            layoutParams.weight = 1f;
            buttonLayout.addView(cancelButton, layoutParams);

            saveButton = new MaterialButton(context);
            saveButton.setTextColor(ThemeColors.get(ThemeColors.SAVE_TEXT));
            u.Z(saveButton, WindowUtils.getButtonTint(context));
            saveButton.setText(R.string.save);
            layoutParams = LayoutParamsUtils.create(0, MATCH_PARENT);
            layoutParams.weight = 1f;
            buttonLayout.addView(saveButton, layoutParams);
        }
    }
}
