/*
 * Shows an image button whose picture toggles between a mood or sticker icon and a keyboard icon,
 * driven by emoji panel callbacks once registerListener hands this view to an EmojiPanel. Both
 * drawables are tinted with SRC_IN using blue_grey_400 in the light theme or the theme icon colour
 * otherwise. refreshIcons rereads the theme and the stored panel index on each call, then rebuilds
 * and recolours both drawables.
 */
package com.cyvevo.ondjoss.components.emoji;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import app.util.AppLog;
import app.util.ColorUtils;
import app.util.ThemeColors;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;

public class EmojiDrawerIcon extends AppCompatImageButton implements EmojiPanel.EmojiDrawerListener {
  private Drawable icon;
  private Drawable keyboardIcon;

  public EmojiDrawerIcon(Context context) {
    super(context);
    loadIcons();
  }

  /**
   * Called once from the constructor; the emoji icon always starts as the mood drawable whatever
   * panel index is stored, and the button starts out showing it.
   */
  private void loadIcons() {
    int colorBlueGrey400 = DataManager.getInstance().isLightThemeEnabled() ?
      ColorUtils.getColor(R.color.blue_grey_400) : ThemeColors.getColor(ThemeColors.ICON_COLOR);

    icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_mood_blue_grey_700_24dp);
    keyboardIcon = ContextCompat.getDrawable(getContext(), R.drawable.outline_keyboard_black_24dp);
    // mutate() gives each drawable its own state so the tint does not reach other users of the
    // same resource; a null drawable throws here and is only logged, which also skips tinting the
    // keyboard drawable when the first one is null.
    try {
      icon.mutate().setColorFilter(new PorterDuffColorFilter(colorBlueGrey400, PorterDuff.Mode.SRC_IN));
      keyboardIcon.mutate().setColorFilter(new PorterDuffColorFilter(colorBlueGrey400, PorterDuff.Mode.SRC_IN));
    } catch (NullPointerException npe) {
      AppLog.d(npe);
    }
    showEmojiIcon();
  }

  @Override
  public void onPanelShown() {
    showKeyboardIcon();
  }

  @Override
  public void onPanelHidden() {
    showEmojiIcon();
  }

  /**
   * Swaps in the mood drawable for index 0 and the sticker drawable for any other index, but does
   * not call setImageDrawable, so the change shows at the next showEmojiIcon; skipped while icon
   * is null.
   */
  @Override
  public void onPanelIndexChanged(int panelIndex) {
    if (icon != null) {
      int colorBlueGrey400 = DataManager.getInstance().isLightThemeEnabled() ?
        ColorUtils.getColor(R.color.blue_grey_400) : ThemeColors.getColor(ThemeColors.ICON_COLOR);

      icon = ContextCompat.getDrawable(getContext(), panelIndex == 0 ?
        R.drawable.ic_mood_blue_grey_700_24dp : R.drawable.ic_sticker_normal);
      try {
        icon.mutate().setColorFilter(new PorterDuffColorFilter(colorBlueGrey400, PorterDuff.Mode.SRC_IN));
      } catch (NullPointerException npe){
        AppLog.d(npe);
      }
    }
  }

  public void registerListener(EmojiPanel emojiPanel) {
    emojiPanel.setEmojiDrawerListener(this);
  }

  public void refreshIcons() {
    int colorBlueGrey400 = DataManager.getInstance().isLightThemeEnabled() ?
      ColorUtils.getColor(R.color.blue_grey_400) : ThemeColors.getColor(ThemeColors.ICON_COLOR);
      // Panel index comes from the panel_idx preference, defaulting to 0, so with no stored value
      // the mood drawable is chosen.
      int panelIndex = EmojiFormatter.getPreferences().getInt("panel_idx",0);
      icon = ContextCompat.getDrawable(getContext(), panelIndex == 0 ?
        R.drawable.ic_mood_blue_grey_700_24dp : R.drawable.ic_sticker_normal);
    keyboardIcon = ContextCompat.getDrawable(getContext(), R.drawable.outline_keyboard_black_24dp);
    try {
      icon.mutate().setColorFilter(new PorterDuffColorFilter(colorBlueGrey400, PorterDuff.Mode.SRC_IN));
      keyboardIcon.mutate().setColorFilter(new PorterDuffColorFilter(colorBlueGrey400, PorterDuff.Mode.SRC_IN));
    } catch (NullPointerException npe){
      AppLog.d(npe);
    }
    showEmojiIcon();
  }

  public void showEmojiIcon() {
    setImageDrawable(icon);
  }

  public void showKeyboardIcon() {
    setImageDrawable(keyboardIcon);
  }
}
