package com.cyvevo.ondjoss.components;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Strip at the top of an activity's content: a message on a coloured background, a waiting
 * indicator, or a percentage with a bar filling to it. Each show lasts the given milliseconds;
 * Integer.MAX_VALUE keeps it until hide.
 */
public class ProgressBanner {

    private final Activity activity;
    private LinearLayout banner;
    private TextView textView;
    private ProgressBar waitingView;
    private ProgressBar progressBar;
    private int textColor = Color.WHITE;
    private int progressColor = Color.LTGRAY;
    private int ballsColor = Color.WHITE;
    private final Runnable hideRunnable = this::hide;

    public ProgressBanner(Activity activity) {
        this.activity = activity;
    }

    private void ensureView() {
        if (banner != null) {
            return;
        }
        int padding = Math.round(6 * activity.getResources().getDisplayMetrics().density);
        banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setGravity(Gravity.CENTER_HORIZONTAL);
        banner.setPadding(padding, padding, padding, padding);
        waitingView = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        waitingView.setIndeterminate(true);
        banner.addView(waitingView);
        textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        banner.addView(textView);
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        banner.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.setVisibility(View.GONE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private void display(int duration) {
        banner.setVisibility(View.VISIBLE);
        banner.bringToFront();
        banner.removeCallbacks(hideRunnable);
        if (duration != Integer.MAX_VALUE) {
            banner.postDelayed(hideRunnable, duration);
        }
    }

    public void show(CharSequence text, int duration, int backgroundColor) {
        ensureView();
        banner.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        waitingView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        display(duration);
    }

    /**
     * Shows only the waiting indicator, for work whose progress is unknown.
     */
    public void setWaiting(int duration) {
        ensureView();
        waitingView.setIndeterminateTintList(ColorStateList.valueOf(ballsColor));
        waitingView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        display(duration);
    }

    public void setProgress(int progress, boolean animate) {
        ensureView();
        textView.setTextColor(textColor);
        textView.setText(progress + "%");
        textView.setVisibility(View.VISIBLE);
        waitingView.setVisibility(View.GONE);
        progressBar.setProgressTintList(ColorStateList.valueOf(progressColor));
        progressBar.setProgress(progress, animate);
        progressBar.setVisibility(View.VISIBLE);
        display(Integer.MAX_VALUE);
    }

    public void hide() {
        if (banner != null) {
            banner.removeCallbacks(hideRunnable);
            banner.setVisibility(View.GONE);
        }
    }

    public void setProgressTextColor(int color) {
        textColor = color;
    }

    public void setProgressColor(int color) {
        progressColor = color;
    }

    public void setBallsColor(int color) {
        ballsColor = color;
    }
}
