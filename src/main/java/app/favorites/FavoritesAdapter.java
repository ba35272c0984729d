/*
 * Feeds a RecyclerView of starred messages from a FavoriteSource. When the source list is empty it
 * shows a single centred empty-state row; otherwise it shows one card per message. The source list
 * is read on every count, type and bind call, so the adapter keeps no copy and its owner must
 * notify it when the list changes. Each card's holder looks up the sender and conversation through
 * ChatManager and draws a letter avatar. Glide then replaces that avatar with the remote picture,
 * and loads any attached image behind a blurred thumbnail preview.
 */
package app.favorites;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.utils.TransformUtils;
import com.cyvevo.ondjoss.widget.CircleImageView;

import app.chat.message.MessageItem;
import app.chat.message.User;

import java.security.MessageDigest;
import java.util.ArrayList;

import app.session.ChatManager;

import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import app.widget.InviteView;

class FavoritesAdapter extends RecyclerAdapters.AdapterDelegate {

    private final FavoriteSource source;
    /**
     * Read only when the empty-state holder is created, so it must be set before that row first
     * lays out for the conversation wording to appear; nothing here resets it to false.
     */
    private boolean conversationMode;

    FavoritesAdapter(FavoriteSource source) {
        this.source = source;
    }

    public void enableConversationMode() {
        conversationMode = true;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Only favorite cards (type 2) are enabled; the type 1 empty-state row never is.
        return holder.getItemViewType() == 2;
    }

    @Override
    public int getItemCount() {
        // An empty source still reports one item so the empty-state row gets a slot: 0 favorites
        // gives a count of 1, 3 favorites gives 3.
        return source.getFavorites().size() == 0 ? 1 : source.getFavorites().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type ignores position: with no favorites the single slot is type 1, otherwise every
        // slot is type 2.
        return source.getFavorites().size() == 0 ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The empty-state SectionViewHolder carries no data and is skipped; position can index the
        // source list directly because empty-state and favorite rows never appear together.
        if (holder instanceof FavoriteViewHolder) {
            ((FavoriteViewHolder)holder).bind(source.getFavorites().get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        if (viewType == 2) { // favorites holder
            CardView cv = (CardView) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_favorite_item, parent, false);
            // The card colour follows the source's isLightTheme answer and is fixed when the card
            // is created, not on each bind.
            cv.setCardBackgroundColor(ColorUtils.getResolvedColor(source.isLightTheme() ? R.color.cardview_light_background : R.color.cardview_dark_background));
            return new FavoriteViewHolder(cv);
        } else { // empty state
            // The empty state is built in code: a FrameLayout that fills the list and holds an
            // InviteView with a blue-grey star icon and no button.
            FrameLayout holder = new FrameLayout(parent.getContext());
            InviteView inviteView = new InviteView(parent.getContext());
            inviteView.getTitle().setText(R.string.no_important_message);
            // conversationMode chooses between the wording for a single conversation and the
            // wording for all favorites.
            inviteView.getSubtitle().setText(conversationMode ?
                    R.string.no_important_message_conv_desc :
                    R.string.no_important_message_desc);
            inviteView.getImage().setImageResource(R.drawable.ic_star_border_black_48dp);
            inviteView.getImage().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_400), PorterDuff.Mode.SRC_IN);
            inviteView.getButton().setVisibility(View.GONE);
            // The InviteView wraps its content, is centred, and has a 24dp bottom margin.
            holder.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
            // MATCH_PARENT lets this only row take the whole list, so the centred content lands in
            // the middle of the screen.
            holder.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerAdapters.SectionViewHolder(holder);
        }
    }

    /**
     * Finds one card's views by id once, then fills them for each message in bind.
     */
    static class FavoriteViewHolder extends RecyclerView.ViewHolder {

        private final CircleImageView avatarView;
        private final TextView titleView;
        private final TextView authorView;
        private final TextView descriptionView;
        private final ImageView thumbnailView;

        FavoriteViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar_civ);
            titleView = itemView.findViewById(R.id.title_tv);
            authorView = itemView.findViewById(R.id.author_tv);
            descriptionView = itemView.findViewById(R.id.description_tv);
            thumbnailView = itemView.findViewById(R.id.thumbnail_iv);
            // Dark text colours are applied only when the light theme is off, checked once per
            // holder; the description reuses the title colour.
            if (!DataManager.getInstance().isLightThemeEnabled()) {
                titleView.setTextColor(ThemeColors.resolveColor(ThemeColors.DARK_TITLE_COLOR));
                authorView.setTextColor(ThemeColors.resolveColor(ThemeColors.DARK_AUTHOR_COLOR));
                descriptionView.setTextColor(ThemeColors.resolveColor(ThemeColors.DARK_TITLE_COLOR));
            }
            titleView.setTypeface(Fonts.regular());
            authorView.setTypeface(Fonts.medium());
            descriptionView.setTypeface(Fonts.light());
        }

        void bind(MessageItem item) {
            // The sender is looked up for every message, but its picture, name and colour are used
            // only when the message was not sent by the current user.
            User sender = ChatManager.instance().getUser(item.message.fromId);
            User connectedUser = DataManager.getInstance().getCurrentUser();
            String thumbUrl = item.isSentByMe() ? connectedUser.getPictureUrl() : sender.getPictureUrl();
            String title = item.isSentByMe() ? AppShell.getLocalizedString(R.string.you) : sender.getDisplayName();
            String conv_title;
            // positive ids are users, negative ids are group chats
            if (item.getDialogId() > 0) {
                User user = ChatManager.instance().getUser((int) item.getDialogId());
                conv_title = user.getDisplayName();
            } else {
                // Negating the dialog id gives the chat's positive id; for example, dialog -42
                // looks up chat 42.
                conv_title = ChatManager.instance().getChat(-item.getDialogId()).title;
            }
            // The card title is the conversation name, while the sender's name goes into the
            // author line.
            titleView.setText(conv_title);
            // message.date is in seconds, and multiplying by 1000L gives milliseconds as a long;
            // the last argument sets a minimum resolution of one second.
            CharSequence time = DateUtils.getRelativeTimeSpanString(item.message.date * 1000L, System.currentTimeMillis(), 1000L);
            // The author line reads sender, bullet, then relative time, for example "You • 5
            // minutes ago".
            authorView.setText(title.concat(" • ").concat(time.toString()));
            descriptionView.setText(item.text);
            // My own messages use the default avatar colour and my pseudo; other messages use the
            // sender's colour and display name.
            int color = item.isSentByMe() ? ThemeColors.DEFAULT_AVATAR_COLOR : sender.color;
            String pseudo = item.isSentByMe()? connectedUser.pseudo : title;
            // A generated 40dp avatar serves as the placeholder for the remote picture.
            Bitmap bitmap = AvatarUtils.createAvatar(pseudo, color, Utils.dpToPxRounded(40));
            // Clearing any pending Glide load matters for recycled holders: without it, an earlier
            // row's picture request could finish later and overwrite this row's avatar.
            Glide.with(itemView.getContext()).clear(this.avatarView);
            this.avatarView.setImageBitmap(bitmap);
            // Only a non-blank URL starts a load; the picture replaces the generated avatar once
            // ready, centre-cropped and cached on disk in every form.
            if (!Utils.isBlank(thumbUrl)) {
                Glide.with(itemView.getContext())
                        .load(thumbUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
                        .into(this.avatarView);
            }

            // The thumbnail view is shown only for messages that have a thumbnail, and hidden
            // otherwise.
            if (item.getThumbnail() != null) {
                // The full image loads from the message's file path and is disk-cached in every
                // form only for type 9 messages, not at all for other types. The preview request
                // is centre-cropped, then blurred, and is fully disk-cached.
                thumbnailView.setVisibility(View.VISIBLE);

                // a blurred thumbnail request is shown until the full image is loaded
                Glide.with(itemView.getContext())
                        .asBitmap()
                        .load(item.getFilePath())
                        .dontAnimate()
                        .diskCacheStrategy((item.getType() == 9) ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE).centerCrop()
                        .thumbnail(Glide.with(itemView.getContext()).asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .transform(new CenterCrop(), new BitmapTransformation() {
                                    // Blurs the already centre-cropped preview; the pool and
                                    // target size are not used.
                                    @Override
                                    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                                                       int outWidth, int outHeight) {
                                        // Android's createBitmap(Bitmap) may return the source
                                        // object itself. The blur call acts on bitmap1, and
                                        // bitmap1 is what gets returned.
                                        Bitmap bitmap1 = Bitmap.createBitmap(toTransform);
                                        TransformUtils.blur(bitmap1, 20);
                                        return bitmap1;
                                    }

                                    // Glide mixes these bytes into the cache key of transformed
                                    // results, so blurred previews are cached apart from plain
                                    // ones. Every instance writes the same bytes, so all count as
                                    // one transformation.
                                    @Override
                                    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
                                        messageDigest.update("custom.blur".getBytes());
                                    }
                                })
                                .load(item.getThumbnail()))
                        .into(thumbnailView);
            } else {
                thumbnailView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the live list the adapter reads and the theme flag for card backgrounds;
     * FavoritesPresenter implements it.
     */
    public interface FavoriteSource {
        ArrayList<MessageItem> getFavorites();

        boolean isLightTheme();
    }
}
