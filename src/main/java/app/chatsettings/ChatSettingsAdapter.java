/*
 * Feeds a RecyclerView a fixed list of 21 chat-setting rows whose layout is set by the chained
 * position constants below. getItemViewType maps each position to one of six view types.
 * onCreateViewHolder builds the matching custom view in code and attaches check or click
 * listeners. onBindViewHolder fills that view from a SettingsSource, which it reads at bind time.
 * User actions go out through SettingsListener as a bare adapter position, so the receiver tells
 * rows apart by comparing that position with these constants. Nothing is cached here, so new
 * source values appear only when a row is rebound after a notify call.
 */
package app.chatsettings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.DividerView;
import app.ui.SectionHeaderView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.ActionRowView;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.DualTextRow;
import com.cyvevo.ondjoss.widget.MessageBar;

class ChatSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each position is the previous one plus one, so inserting a row means adding one constant and
     * repointing the next; every later position and itemCount shift with it. Here
     * autoDownloadHeader is 0, the three network rows are 1 to 3, and translatorDesc ends at 20.
     */
    private static final int autoDownloadHeader=0;
    static final int mobileDataRow=autoDownloadHeader+1;
    static final int wifiRow=mobileDataRow+1;
    static final int roamingRow=wifiRow+1;
    /**
     * Position 4 is bound as a divider (type 5), not as a setting, and separates the two sections.
     */
    private static final int discussionsRow=roamingRow+1;
    private static final int discussionsHeader = discussionsRow + 1;
    static final int fontSizeRow=discussionsHeader + 1;
    static final int systemEmojiToggle=fontSizeRow + 1;
    static final int backgroundRow=systemEmojiToggle + 1;
    static final int enterSendsToggle=backgroundRow + 1;
    private static final int enterSendsDesc=enterSendsToggle + 1;
    static final int mediaVisibilityToggle=enterSendsDesc + 1;
    private static final int mediaVisibilityDesc=mediaVisibilityToggle + 1;
    static final int pinchZoomToggle=mediaVisibilityDesc + 1;
    private static final int pinchZoomDesc=pinchZoomToggle + 1;
    static final int cropLongImagesToggle=pinchZoomDesc + 1;
    private static final int cropImagesDesc=cropLongImagesToggle + 1;
    static final int animatedEmojiToggle=cropImagesDesc + 1;
    private static final int animatedEmojiDesc=animatedEmojiToggle + 1;
    static final int translatorToggle=animatedEmojiDesc + 1;
    static final int translatorDesc=translatorToggle + 1;
    /**
     * One past translatorDesc, so it is 21 and positions 0 to 20 are the valid ones.
     */
    private static int itemCount=translatorDesc + 1;
    /**
     * Queried on every bind rather than copied, so a row shows whatever the source returned at its
     * last bind.
     */
    private final SettingsSource source;
    private final SettingsListener listener;

    /**
     * Callbacks carry only a position, and the implementer compares it with the constants above to
     * know which setting was touched.
     */
    public interface SettingsListener {
        void onToggled(boolean state, int position);
        void onTextRowClicked(int position);
        void onTranslatorRowClicked(int position);
    }

    /**
     * Current setting values; the String getters return display text that appears as row subtitles
     * or status text.
     */
    public interface SettingsSource {
        boolean isSystemEmoji();
        boolean isEnterSends();
        boolean isMediaVisible();
        boolean isPinchToZoom();
        boolean isCropLongImages();
        boolean isAnimatedEmoji();
        boolean isTranslatorEnabled();

        String getWifiSetting();
        String getMobileDataSetting();
        String getRoamingSetting();
        String getFontSize();
        String getBackground();
        String getTranslateLanguage();
    }

    ChatSettingsAdapter(SettingsSource source, SettingsListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    // View types: 1 header, 2 toggle, 3 value row, 4 description, 5 divider, 6 auto-download row
    @Override
    public int getItemViewType(int position) {
        // Branches are tested in order, and each position matches at most one of them. Example:
        // position 9 (enterSendsToggle) fails the header, network, divider and value-row tests,
        // and returns 2.
        if(position == autoDownloadHeader || position == discussionsHeader) {
            return 1;
        } else if(position == mobileDataRow || position == wifiRow || position == roamingRow) {
            return 6;
        } else if(position == discussionsRow) {
            return 5;
        } else if(position == fontSizeRow || position == backgroundRow) {
            return 3;
        } else if(position == systemEmojiToggle || position == enterSendsToggle ||
                position == mediaVisibilityToggle || position == pinchZoomToggle ||
                position == cropLongImagesToggle || position == animatedEmojiToggle || position == translatorToggle) {
            return 2;
        } else if(position == enterSendsDesc || position == mediaVisibilityDesc ||
                position == pinchZoomDesc || position == cropImagesDesc || position == animatedEmojiDesc || position == translatorDesc) {
            return 4;
        }
        // Not reached for positions 0 to 20, since every one is listed above; only an out-of-range
        // position gets the base adapter's default type, which is 0.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the position instead of being read from the holder. The
        // casts below therefore rely on onCreateViewHolder having built the view for that same
        // type.
        final int type = getItemViewType(position);

        if(type == 1) {
            MessageBar mb = (MessageBar) holder.itemView;
            // Type 1 covers exactly two positions, so any position other than autoDownloadHeader
            // is the discussions header.
            if(position == autoDownloadHeader)
                mb.setText(R.string.media_auto_download);
            else
                mb.setText(R.string.discussions);
        } else if(type == 2) {
            CheckableItemView ciw = (CheckableItemView) holder.itemView;

            int titleId;
            boolean checked;
            // Picks the title and the current value for each toggle; the final else covers
            // translatorToggle, the only remaining type-2 position.
            if(position == systemEmojiToggle) {
                titleId = R.string.use_system_emoji;
                checked = source.isSystemEmoji();
            } else if(position == enterSendsToggle) {
                titleId = R.string.enter_key_sends;
                checked = source.isEnterSends();
            } else if(position == mediaVisibilityToggle) {
                titleId = R.string.media_visibility;
                checked = source.isMediaVisible();
            } else if (position == pinchZoomToggle) {
                titleId = R.string.pinch_to_zoom;
                checked = source.isPinchToZoom();
            } else if (position == cropLongImagesToggle) {
                titleId = R.string.crop_long_images;
                checked = source.isCropLongImages();
            } else if (position == animatedEmojiToggle) {
                checked = source.isAnimatedEmoji();
                titleId = R.string.show_animated_emoji;
            } else {
                checked = source.isTranslatorEnabled();
                titleId = R.string.message_translator;
            }
            // The checked state is set from the source on every bind, because a recycled view
            // still carries the state of the row it showed last.
            ciw.setChecked(checked);
            // The second argument is true only for the system emoji toggle, and the last two are
            // null for every toggle.
            ciw.bind(AppShell.string(titleId),
                    position == systemEmojiToggle, null, null);
        } else if(type == 3) {
            DualTextRow dtr = (DualTextRow) holder.itemView;
            // Enabled is set again on each bind, so a recycled row never keeps an earlier row's
            // enabled state.
            dtr.setEnabled(true);

            String title;
            String subtitle;
            if(position == fontSizeRow) {
                title = AppShell.string(R.string.message_font_size);
                subtitle = source.getFontSize();
            } else if(position == backgroundRow) {
                title = AppShell.string(R.string.background);
                subtitle = source.getBackground();
            } else {
                subtitle = source.getTranslateLanguage();
                title = AppShell.string(R.string.do_not_translate);
                dtr.setEnabled(source.isTranslatorEnabled());
                dtr.bind(title, subtitle, false);
                return;
            }
            dtr.bind(title, subtitle, true);
        } else if(type == 4) {
            SectionHeaderView shv = (SectionHeaderView) holder.itemView;

            String msg;
            // Each description sits right after its toggle; for example, position 10 describes
            // toggle 9. The final else is translatorDesc (20).
            if(position == enterSendsDesc) {
                msg = AppShell.string(R.string.enter_sends_desc);
            } else if(position == mediaVisibilityDesc) {
                msg = AppShell.string(R.string.media_visibility_desc);
            } else if(position == pinchZoomDesc) {
                msg = AppShell.string(R.string.pinch_to_zoom_desc);
            } else if(position == cropImagesDesc) {
                msg = AppShell.string(R.string.crop_picture_desc);
            } else if(position == animatedEmojiDesc) {
                msg = AppShell.string(R.string.animated_emoji_desc);
            } else {
                msg = AppShell.string(R.string.translate_option_detail);
                // The extra paragraph appears only while the translator is off. The text is built
                // only here, so position 20 must be rebound for a change to show.
                if(!source.isTranslatorEnabled())
                    msg += "\n\n" + AppShell.string(R.string.translate_google_may_access_messages);
            }
            shv.setText(msg);
        } else if(type == 6) {
            ActionRowView arv = (ActionRowView) holder.itemView;
            String title;
            String status;
            int iconRes;

            // Each network row pairs an icon, a fixed title and the source's status text for that
            // network; the final else is roamingRow.
            if(position == mobileDataRow) {
                iconRes = R.drawable.ic_network_cell_black_24dp;
                title = AppShell.string(R.string.when_using_mobile_data);
                status = source.getMobileDataSetting();
            } else if(position == wifiRow) {
                iconRes = R.drawable.ic_network_wifi_black_24dp;
                title = AppShell.string(R.string.when_using_wifi);
                status = source.getWifiSetting();
            } else {
                iconRes = R.drawable.ic_vpn_lock_black_24dp;
                title = AppShell.string(R.string.when_roaming);
                status = source.getRoamingSetting();
            }
            // The last argument is false only for roamingRow, the last of the three network rows.
            arv.bind(iconRes, title, status, position != roamingRow);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers, descriptions and dividers get a plain ItemViewHolder with no listener, since
        // they take no input.
        if(viewType == 1) {
            return new ItemViewHolder(new MessageBar(parent.getContext()));
        } else if(viewType == 2) {
            CheckableItemView ciw = new CheckableItemView(parent.getContext());
            // An anonymous holder lets the listener call getAdapterPosition on this holder. The
            // listener is set once at creation, not at bind, so it serves every position the
            // holder is later bound to.
            return new RecyclerView.ViewHolder(ciw) {
                {
                    ciw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton btn, boolean checked) {
                            // The position is read when the event fires, not captured at creation,
                            // because the holder is rebound to other rows. It can be
                            // RecyclerView.NO_POSITION when the holder has no current adapter
                            // position.
                            int position = getAdapterPosition();
                            listener.onToggled(checked, position);
                        }
                    });
                }
            };
        } else if(viewType == 3) {
            DualTextRow dtr = new DualTextRow(parent.getContext());
            return new RecyclerView.ViewHolder(dtr) {
                {
                    dtr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only the font size and background rows are type 3, so the position
                            // tells the listener which of the two was tapped.
                            listener.onTextRowClicked(getAdapterPosition());
                        }
                    });
                }
            };
        } else if(viewType == 4) {
            return new ItemViewHolder(new SectionHeaderView(parent.getContext()));
        } else if(viewType == 5) {
            return new ItemViewHolder(new DividerView(parent.getContext()));
        } else {
            ActionRowView actionRow = new ActionRowView(parent.getContext());

            return new RecyclerView.ViewHolder(actionRow) {
                {
                    actionRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // All three network rows, positions 1 to 3, report taps through
                            // onTranslatorRowClicked.
                            listener.onTranslatorRowClicked(getAdapterPosition());
                        }
                    });
                }
            };
        }
    }
}
