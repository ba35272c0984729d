/*
 * Binds one groups-in-common row for ChatDetailFragment.showContacts: the chat name, a
 * member-count line and an avatar. The fragment supplies resources and the Glide lifecycle; each
 * bind first shows a letter avatar, then, when a photo URL exists, loads the photo circle-cropped
 * over it.
 */
package app.chat.detail;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;

import app.chat.message.Chat;

import app.util.AvatarUtils;
import app.util.Utils;
import app.util.ThemeColors;
import app.util.Fonts;

class CommonGroupViewHolder extends RecyclerView.ViewHolder {
	final ChatDetailFragment fragment;
	private final ImageView imageView;
	private final TextView titleTv;
	private final TextView subtitleTv;

	/**
	 * Fonts and colors are set once per holder, since they do not depend on the bound chat.
	 */
	CommonGroupViewHolder(final ChatDetailFragment fragment, final View v) {
		super(v);
		this.fragment = fragment;
		imageView = v.findViewById(R.id.image_view);
		titleTv = v.findViewById(R.id.first_tv);
		subtitleTv = v.findViewById(R.id.second_tv);
		titleTv.setTypeface(Fonts.medium());
		titleTv.setTextSize(16f);
		subtitleTv.setTypeface(Fonts.regular());
		titleTv.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
		subtitleTv.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
	}

	void bind(final Chat chat) {
		titleTv.setText(chat.name);
		final int count = chat.memberCount;
		subtitleTv.setText(
				fragment.getResources()
						.getQuantityString(R.plurals.__member_s, count, count));

		final Bitmap resource =
				AvatarUtils.createLetterAvatar(chat.name, chat.color, Utils.dpToPxRounded(40));
		// Cancels any load still running for this recycled view so an earlier photo cannot land on
		// the new row.
		Glide.with(fragment).clear(imageView);
		imageView.setImageBitmap(resource);

		// The letter bitmap serves as both placeholder and thumbnail until the photo arrives; a
		// blank URL keeps the letter avatar.
		if(!Utils.isBlank(chat.getPhotoUrl()))
			Glide.with(fragment)
					.load(chat.getPhotoUrl())
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(imageView.getDrawable())
					.thumbnail(Glide.with(fragment).load(resource))
					.circleCrop()
					.into(imageView);
	}
}
