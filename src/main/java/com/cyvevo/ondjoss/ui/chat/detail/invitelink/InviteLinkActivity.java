/*
 * Shows a chat's invite-link settings as a list driven by an InviteLinkPresenter, which is built
 * from the "chat_id" intent extra (-1 when absent). onCreate sets up the layout and creates the
 * presenter, then setupViews styles the toolbar and list and calls presenter.start(). The
 * presenter answers through setupAdapter, which attaches an adapter built with the presenter for
 * both arguments, and later through notifyItemsChanged and shareText. Once an adapter exists,
 * every resume refreshes it.
 */
package com.cyvevo.ondjoss.ui.chat.detail.invitelink;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.base.ui.BaseActivity;
import com.cyvevo.ondjoss.ui.settings.SettingsLayout;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

public class InviteLinkActivity extends BaseActivity implements InviteLinkView {

    private InviteLinkPresenter presenter;
    private SettingsLayout binding;

    private InviteLinkAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = new SettingsLayout(this);
        setContentView(binding);

        long chatId = getIntent().getLongExtra("chat_id", -1);
        presenter = new InviteLinkPresenter(this, chatId);

        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The base-class hook runs only when the activity is really closing, not when another
        // screen merely covers it.
        if (isFinishing()) { onActivityFinishing(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter stays null until the presenter calls setupAdapter, and until then there is
        // nothing to refresh.
        if (adapter == null) { return; }

        // Posting to the list's queue makes the refresh run later on the UI thread instead of
        // inside onResume.
        binding.recyclerView.post(this::refreshAdapter);
    }

    private void applySystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeColors.getColor(ThemeColors.statusBar));
            getWindow().setNavigationBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (presenter.isDefaultTheme()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.clearLightStatusBar(this);
                }
            }
        }
    }

    protected void setupViews() {

        setToolbar(binding.toolbar);
        binding.toolbar.setNavigationOnClickListener(this::onNavigationClick);
        ((TextView) binding.toolbar.getChildAt(1)).setTypeface(FontUtils.getTitleTypeface());
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.background));
        // With no item animator, the per-row updates from notifyItemsChanged redraw in place
        // without change animations.
        binding.recyclerView.setItemAnimator(null);

        // Themed colours are applied only for a non-default theme; the default theme keeps the
        // layout's own colours.
        if (!presenter.isDefaultTheme()) {
            getWindow().getDecorView().setBackgroundColor(ThemeColors.getColor(ThemeColors.background));
            ((TextView) binding.toolbar.getChildAt(1)).setTextColor(ThemeColors.getColor(ThemeColors.toolbarText));
            binding.appBar.setBackgroundColor(ThemeColors.getColor(ThemeColors.toolbarBackground));
            if (binding.toolbar.getNavigationIcon() != null) {
                // mutate() gives this icon its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                binding.toolbar.getNavigationIcon().mutate()
                        .setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.toolbarIcon), PorterDuff.Mode.SRC_IN));
            }
            applySystemBars();
        }

        // The presenter is started last, so the toolbar and list are already configured when it
        // calls back.
        presenter.start();
    }

    @Override
    public void setupAdapter() {
        adapter = new InviteLinkAdapter(presenter, presenter);
        binding.recyclerView.setAdapter(adapter);
    }

    @Override
    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    private void notifyItemChanged(int position) {
        adapter.updateItem(position);
    }

    private void refreshAdapter() {
        adapter.refresh();
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    public void notifyItemsChanged(int... positions) {
        // Calls that arrive before setupAdapter are dropped. Each position is posted on its own,
        // so positions 2 and 5 queue two updateItem calls that run in that order.
        if (adapter == null) { return; }
        for (int position : positions) {
            binding.recyclerView.post(() -> notifyItemChanged(position));
        }
    }
}
