/*
 * Shows one message's full text on its own screen and can read it aloud. onCreate builds the view
 * tree in ContentLayout. setupViews then fills the toolbar from the EXTRA_TITLE and EXTRA_SUBJECT
 * extras, turns EXTRA_TEXT into a spannable with links and decoded entities, adds an audio action,
 * and creates the TextToSpeech engine last. The engine's init callback collects the locales it can
 * speak. Tapping the action either stops current speech or opens a picker of those locales, and
 * choosing one speaks the text in chunks if it is too long. onPause stops speech and releases the
 * engine once the activity is finishing.
 */
package com.cyvevo.ondjoss.ui.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.entities.Mention;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.WindowUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageFullContentActivity extends BaseActivity {
    private ContentLayout contentLayout;
    /**
     * Created last in setupViews and set to null by onSpeechInit when init fails or no engine is
     * installed, so callers check it before use.
     */
    private TextToSpeech speech;
    /**
     * Kept as a field so the init callback can hide the action when speech is unavailable.
     */
    private MenuItem audioMenuItem;
    /**
     * Plain message text from EXTRA_TEXT; this is what gets spoken, without the spans shown on
     * screen.
     */
    private String text;
    /**
     * Parallel lists filled together by onSpeechInit: index i of localeNames is the display name
     * of index i of availableLocales, so the picker's selected index maps straight back to a
     * Locale.
     */
    private List<Locale> availableLocales = new ArrayList<>();
    private List<String> localeNames = new ArrayList<>();

    /**
     * Menu click handler that always returns true to mark the click as handled; a tap while the
     * engine is speaking stops it instead of reopening the picker.
     */
    private boolean toggleSpeech(MenuItem item) {
        if (speech != null && speech.isSpeaking()) {
            speech.stop();
            return true;
        }

        showLanguagePicker();
        return true;
    }

    private void onSpeechInit(int status) {
        // Success alone is not enough: an empty engine list is treated the same as a failed init.
        if (status == TextToSpeech.SUCCESS && speech.getEngines().size() != 0) {
            for (Locale locale : Locale.getAvailableLocales()) {
                // Each locale is checked in its own try, so one that throws is logged and skipped
                // while the scan goes on.
                try {
                    // Only full language-and-country support counts; locales the engine supports
                    // by language alone, or not at all, are left out of the picker.
                    if (speech.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        String name = locale.getDisplayName();
                        if (name != null) {
                            availableLocales.add(locale);
                            localeNames.add(name);
                        }
                    }
                } catch (Throwable e) {
                    FastLog.d(e);
                }
            }
        } else {
            // With init failure or no engine installed, the audio action is hidden and the engine
            // released. speech is set to null so later null checks skip it. A failure reported
            // inside the engine's constructor comes before speech is assigned: the unbound engine
            // assigned after it does nothing when called.
            if (audioMenuItem != null) {
                audioMenuItem.setVisible(false);
            }

            if (speech != null) {
                speech.shutdown();
            }
            speech = null;
        }
    }

    private void showLanguagePicker() {
        // An empty list means init failed, found no engine, or matched no locale with country
        // support; the engine is then stopped and shut down, and the user gets a message instead
        // of an empty dialog.
        if (availableLocales.isEmpty()) {
            if (speech != null) {
                speech.stop();
                speech.shutdown();
            }

            showMessage(R.string.no_app_found_for_that);
            return;
        }

        androidx.appcompat.app.b.a dialog = DialogBuilder.create(this);
        dialog.z(R.string.text_language);
        dialog.p(localeNames.toArray(new String[0]), this::onLanguageSelected);
        dialog.D();
    }

    private void onLanguageSelected(DialogInterface dialog, int which) {
        // which is the tapped row of the picker, and it is valid here because both lists were
        // filled in the same order.
        Locale locale = availableLocales.get(which);
        speech.setLanguage(locale);

        int maxLen;
        // getMaxSpeechInputLength exists from API 18; older releases fall back to a fixed 3000.
        if (Build.VERSION.SDK_INT >= 18) {
            maxLen = TextToSpeech.getMaxSpeechInputLength();
        } else {
            maxLen = 3000;
        }

        int length = text.length();
        if (length > maxLen) {
            // The engine rejects longer input, so the text is queued in chunks of at most maxLen
            int pointer = 0;
            // pointer is read as the first argument (0) before the assignment in the second sets
            // it to maxLen, so the first chunk is [0, maxLen). QUEUE_FLUSH drops anything still
            // queued from an earlier selection.
            String temp = text.substring(pointer, pointer = maxLen);
            speech.speak(temp, TextToSpeech.QUEUE_FLUSH, null);
            // Full chunks are added while more than maxLen characters remain beyond the next one.
            // Example with maxLen 3000 and length 7500: the first chunk is [0,3000); at i=1, 4500
            // > 3000, so [3000,6000) is added; at i=2, 1500 ends the loop; the tail is
            // [6000,7500). With length 6000 the loop adds nothing and the tail is [3000,6000).
            for (int i = 1; length - i * maxLen > maxLen; i++) {
                temp = text.substring(pointer, pointer += maxLen);
                speech.speak(temp, TextToSpeech.QUEUE_ADD, null);
            }

            // The tail holds between 1 and maxLen characters, since the loop stops once the
            // remainder fits.
            temp = text.substring(pointer, length);
            speech.speak(temp, TextToSpeech.QUEUE_ADD, null);
        } else {
            // Text that fits in one call replaces whatever was queued before.
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    protected void setupViews() {
        DataManager dataManager = DataManager.getInstance();
        boolean useLightTheme = dataManager.isLightThemeEnabled();
        // The getChildAt(1) and getChildAt(2) casts that follow rely on the toolbar's child order:
        // the navigation button added in ContentLayout, then the title view created by setTitle,
        // then the subtitle view created by setSubtitle.
        contentLayout.toolbar.setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        ((TextView) contentLayout.toolbar.getChildAt(1)).setTypeface(FontUtils.getDefaultTypeface());
        ((TextView) contentLayout.toolbar.getChildAt(1)).setTextColor(useLightTheme ? 0xffffffff : ThemeColors.getColor(ThemeColors.actionBarTitle));
        ((TextView) contentLayout.toolbar.getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        contentLayout.toolbar.setSubtitle(getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
        ((TextView) contentLayout.toolbar.getChildAt(2)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        ((TextView) contentLayout.toolbar.getChildAt(2)).setTypeface(FontUtils.getSubtitleTypeface());
        ((TextView) contentLayout.toolbar.getChildAt(2)).setTextColor(useLightTheme ? 0xffeeeeee : ThemeColors.getColor(ThemeColors.actionBarSubtitle));

        // Entities arrive encoded under the "entities" extra; when the extra is absent or decodes
        // to null or an empty list, only the links added below are applied.
        byte[] entities = getIntent().getByteArrayExtra("entities");
        text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        SpannableStringBuilder spannableStringBuilder = SpannableStringBuilder.valueOf(text);
        WindowUtils.addLinks(spannableStringBuilder, true);
        if (entities != null) {
            List entityList = Mention.decodeList(entities);
            if (entityList != null && entityList.size() > 0) {
                WindowUtils.applyEntities(spannableStringBuilder, entityList);
            }
        }
        contentLayout.textView.setText(spannableStringBuilder);

        contentLayout.toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // mutate gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource.
        Drawable drawable = contentLayout.toolbar.getNavigationIcon();
        if (drawable != null) {
            drawable.mutate().setColorFilter(useLightTheme ? 0xffffffff : ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN);
        }
        contentLayout.toolbar.setBackgroundColor(useLightTheme ? ThemeColors.lightActionBarBackground : ThemeColors.getColor(ThemeColors.actionBarBackground));

        // Window bar colors need API 21; below that the system defaults stay.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(useLightTheme ? ResourceUtils.getColor(R.color.colorAccentDark) : ThemeColors.getColor(ThemeColors.statusBar));
            getWindow().setNavigationBarColor(0xff000000);
            WindowUtils.setDarkSystemBars(this);
        }

        // The action is added in code and shown always, until onSpeechInit hides it.
        audioMenuItem = contentLayout.toolbar.getMenu().add(R.string.audio);
        audioMenuItem.setIcon(2131231006);
        audioMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        audioMenuItem.setOnMenuItemClickListener(this::toggleSpeech);
        // In the light theme the icon keeps its own colors; only the dark theme tints it.
        if (!useLightTheme) {
            audioMenuItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.actionBarIcon), PorterDuff.Mode.SRC_IN));
        }

        // Created after audioMenuItem exists so that a failing init can hide the action; a
        // successful init fills the locale lists used by the picker.
        speech = new TextToSpeech(this, this::onSpeechInit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist before setupViews, which reads its toolbar and textView.
        contentLayout = new ContentLayout(this);
        setContentView(contentLayout);
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Speech stops whenever the screen leaves the foreground, but the engine is released only
        // when finishing, so a pause that returns can still speak.
        if (speech != null) {
            speech.stop();
        }

        if (isFinishing()) {
            if (speech != null) {
                speech.shutdown();
            }
        }
    }

    /**
     * Builds the view tree in code: a CoordinatorLayout holding an app bar with the toolbar and,
     * below it, a padded ScrollView with the selectable message text. Its toolbar and textView
     * fields are filled in by the outer activity's setupViews.
     */
    private static class ContentLayout extends CoordinatorLayout {
        private final Toolbar toolbar;
        private final TextView textView;

        ContentLayout(Context context) {
            super(context);
            DataManager dataManager = DataManager.getInstance();
            boolean useLightTheme = dataManager.isLightThemeEnabled();

            setClipChildren(false);
            setClipToPadding(false);
            setBackgroundColor(useLightTheme ? 0xffffffff : ThemeColors.getColor(ThemeColors.windowBackground));
            // Returning false from hasOverlappingRendering lets the framework draw the view
            // directly when its alpha changes, without an offscreen layer; the toolbar and
            // ScrollView below do the same.
            LinearLayout layout1 = new AppBarLayout(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // canDrag returning false stops touch drags on the app bar itself from moving it.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            params.setBehavior(behavior);
            addView(layout1, params);

            // The toolbar uses the light AppCompat overlay both for itself and for its popups, and
            // gets its navigation icon here, before setupViews sets the title and subtitle.
            toolbar = new Toolbar(
                    new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Light)) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            AppBarLayout.c params2 = new AppBarLayout.c(LayoutParams.MATCH_PARENT, WindowUtils.getActionBarHeight(context));
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(2131230931);
            params2.d(16);
            layout1.addView(toolbar, params2);

            ScrollView scrollView = new ScrollView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            scrollView.setClipChildren(false);
            scrollView.setClipToPadding(false);
            CoordinatorLayout.LayoutParams params3 = new CoordinatorLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // ScrollingViewBehavior lays the ScrollView out below the app bar inside the
            // CoordinatorLayout.
            params3.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(scrollView, params3);

            scrollView.setVerticalScrollBarEnabled(true);
            scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            textView = new TextView(context);
            textView.setSelectAllOnFocus(false);
            // The 16 dp padding goes on the ScrollView; with clipToPadding off, text scrolls
            // through the padded area instead of being cut at its edge.
            int pad = DimenUtils.dp(16);
            scrollView.addView(textView, LayoutParamsUtils.create(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scrollView.setPadding(pad, pad, pad, pad);

            // Text size follows the stored font size setting from DataManager.
            textView.setTextSize(dataManager.getFontSize());
            textView.setTextColor(useLightTheme ? ResourceUtils.getColor(R.color.brown_900) : 0xdef1f1f2);
            textView.setLinkTextColor(ResourceUtils.getColor(useLightTheme ? R.color.blue_500 : R.color.blue_300));
            textView.setLineSpacing(DimenUtils.dp(4), 1);
            scrollView.setBackgroundColor(useLightTheme ? ResourceUtils.getColor(R.color.amber_50) : 0xff222e35);
            textView.setTypeface(FontUtils.getDefaultTypeface());
            // Selectable, so the user can copy any part of the message.
            textView.setTextIsSelectable(true);
            textView.setClickable(true);
        }
    }
}
