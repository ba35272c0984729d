package app.chatsettings;

import android.text.TextUtils;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.session.ChatManager;
import app.settings.AppPreferences;
import app.util.ThemeColors;

/**
 * Chat and media settings: the values the list shows (from the app's settings) and what each row
 * does when touched. Automatic download is a bit mask per network (mobile data, Wi-Fi, roaming)
 * over the media kinds below.
 */
class FeesRequest extends BasePresenter<DiscussesFragment>
        implements ChatSettingsAdapter.SettingsSource, ChatSettingsAdapter.SettingsListener {

    /** Media kinds by bit of the download masks. */
    static final int[] MEDIA_KINDS = {R.string.photos, R.string.audios, R.string.videos, R.string.documents, R.string.others};
    /** Message text sizes offered, in sp. */
    static final float[] FONT_SIZES = {12f, 14f, 16f, 18f, 20f, 24f};
    /** Chat background kinds: the default picture, a colour, a picture from the gallery. */
    static final int[] BACKGROUND_TYPES = {0, 1, 2};
    /** The photo picker answers the crop of a background picture under this request code. */
    static final int REQUEST_BACKGROUND_PICTURE = 13103;
    private static final String CROP_LONG_IMAGES = "crop_long_images";

    FeesRequest(DiscussesFragment view) {
        super(view);
    }

    int getDownloadMask(int position) {
        if (position == ChatSettingsAdapter.mobileDataRow) {
            return getDataManager().getMobileDataDownloadMask();
        } else if (position == ChatSettingsAdapter.wifiRow) {
            return getDataManager().getWiFiDataDownloadMask();
        }
        return getDataManager().getRoamingDataDownloadMask();
    }

    void setDownloadMask(int position, int mask) {
        if (position == ChatSettingsAdapter.mobileDataRow) {
            getDataManager().setMobileDataDownloadMask(mask);
        } else if (position == ChatSettingsAdapter.wifiRow) {
            getDataManager().setWiFiDataDownloadMask(mask);
        } else {
            getDataManager().setRoamingDataDownloadMask(mask);
        }
    }

    /** The kinds a mask lets through, comma separated, or "none". */
    static String describeMask(int mask) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < MEDIA_KINDS.length; i++) {
            if ((mask & (1 << i)) != 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(AppShell.string(MEDIA_KINDS[i]));
            }
        }
        return text.length() == 0 ? AppShell.string(R.string.none) : text.toString();
    }

    @Override
    public boolean isSystemEmoji() {
        return getDataManager().isSystemEmojiPreferred();
    }

    @Override
    public boolean isEnterSends() {
        return getDataManager().isEnterSendsEnabled();
    }

    @Override
    public boolean isMediaVisible() {
        return getDataManager().shouldSaveToGallery();
    }

    @Override
    public boolean isPinchToZoom() {
        return getDataManager().isPinchToZoomEnabled();
    }

    @Override
    public boolean isCropLongImages() {
        return ChatManager.getInstance().getPreferences().getBoolean(CROP_LONG_IMAGES, true);
    }

    @Override
    public boolean isAnimatedEmoji() {
        return getDataManager().isAnimatedEmojiEnabled();
    }

    @Override
    public boolean isTranslatorEnabled() {
        return getDataManager().isTranslationEnabled();
    }

    @Override
    public String getWifiSetting() {
        return describeMask(getDataManager().getWiFiDataDownloadMask());
    }

    @Override
    public String getMobileDataSetting() {
        return describeMask(getDataManager().getMobileDataDownloadMask());
    }

    @Override
    public String getRoamingSetting() {
        return describeMask(getDataManager().getRoamingDataDownloadMask());
    }

    @Override
    public String getFontSize() {
        return Math.round(getDataManager().getFontSize()) + " sp";
    }

    @Override
    public String getBackground() {
        int type = AppPreferences.getInstance().getChatBgType();
        if (type == 1) {
            return AppShell.string(R.string.chat_background);
        } else if (type == 2) {
            return AppShell.string(R.string.gallery);
        }
        return AppShell.string(R.string.default_);
    }

    @Override
    public String getTranslateLanguage() {
        String[] languages = getDataManager().getLanguagesToIgnoreOnTranslate();
        return languages == null || languages.length == 0 ? AppShell.string(R.string.none) : TextUtils.join(", ", languages);
    }

    @Override
    public void onToggled(boolean state, int position) {
        if (position == ChatSettingsAdapter.systemEmojiToggle) {
            getDataManager().setUseSystemEmoji(state);
        } else if (position == ChatSettingsAdapter.enterSendsToggle) {
            getDataManager().setEnterSendsEnabled(state);
        } else if (position == ChatSettingsAdapter.mediaVisibilityToggle) {
            getDataManager().setSaveToGallery(state);
        } else if (position == ChatSettingsAdapter.pinchZoomToggle) {
            getDataManager().setPinchToZoomEnabled(state);
        } else if (position == ChatSettingsAdapter.cropLongImagesToggle) {
            ChatManager.getInstance().getPreferences().edit().putBoolean(CROP_LONG_IMAGES, state).apply();
        } else if (position == ChatSettingsAdapter.animatedEmojiToggle) {
            getDataManager().setAnimatedEmojiEnabledEnabled(state);
        } else if (position == ChatSettingsAdapter.translatorToggle) {
            getDataManager().setTranslationEnabled(state);
            // The description below the toggle says more while the translator is off.
            getView().updateItems(ChatSettingsAdapter.translatorDesc);
        }
    }

    @Override
    public void onTextRowClicked(int position) {
        if (position == ChatSettingsAdapter.fontSizeRow) {
            String[] items = new String[FONT_SIZES.length];
            for (int i = 0; i < FONT_SIZES.length; i++) {
                items[i] = Math.round(FONT_SIZES[i]) + " sp";
            }
            getView().showFontSizeDialog(getDataManager().getFontSize(), items, FONT_SIZES, size -> {
                getDataManager().setFontSize(size);
                getView().updateItems(ChatSettingsAdapter.fontSizeRow);
            });
        } else if (position == ChatSettingsAdapter.backgroundRow) {
            String[] items = {AppShell.string(R.string.default_), AppShell.string(R.string.chat_background),
                    AppShell.string(R.string.gallery)};
            getView().showBackgroundDialog(items, BACKGROUND_TYPES, AppPreferences.getInstance().getChatBgType(),
                    this::onBackgroundTypePicked);
        }
    }

    void onBackgroundTypePicked(int type) {
        if (type == 0) {
            AppPreferences.getInstance().setChatBgType(0);
            ThemeColors.resetCachedBackground();
            getView().updateItems(ChatSettingsAdapter.backgroundRow);
        } else if (type == 1) {
            getView().openBackgroundChooser(type);
        } else {
            // The picture is cropped to a phone screen's shape, 9 by 16.
            getView().openImagePicker(9, 16);
        }
    }

    /**
     * Results: the background screen (1) and its preview (2) answer "type" and "value"; the photo
     * picker answers the cropped picture, which is previewed before it is applied.
     */
    public void onResult(int requestCode, int resultCode, android.os.Bundle data) {
        if (resultCode != -1 || data == null) {
            return;
        }
        if (requestCode == REQUEST_BACKGROUND_PICTURE) {
            String path = data.getString("cropped_file");
            if (path != null) {
                getView().openBackgroundPreview(2, path);
            }
        } else if (requestCode == 1 || requestCode == 2) {
            int type = data.getInt("type", -1);
            if (type < 0) {
                return;
            }
            AppPreferences.getInstance().setChatBgType(type);
            AppPreferences.getInstance().setChatBackground(data.getString("value"));
            ThemeColors.resetCachedBackground();
            getView().updateItems(ChatSettingsAdapter.backgroundRow);
        }
    }

    /** A row of automatic download (mobile data, Wi-Fi, roaming): which media kinds it takes. */
    @Override
    public void onTranslatorRowClicked(int position) {
        int mask = getDownloadMask(position);
        String[] items = new String[MEDIA_KINDS.length];
        boolean[] checked = new boolean[MEDIA_KINDS.length];
        for (int i = 0; i < MEDIA_KINDS.length; i++) {
            items[i] = AppShell.string(MEDIA_KINDS[i]);
            checked[i] = (mask & (1 << i)) != 0;
        }
        getView().showMultiChoiceDialog(R.string.media_auto_download, items, checked, () -> {
            int newMask = 0;
            for (int i = 0; i < checked.length; i++) {
                if (checked[i]) {
                    newMask |= 1 << i;
                }
            }
            setDownloadMask(position, newMask);
            getView().updateItems(position);
        });
    }
}
