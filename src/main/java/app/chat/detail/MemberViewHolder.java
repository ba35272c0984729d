/*
 * Binds one member row for ChatDetailFragment.showItems: name, status line, avatar and an optional
 * role badge. The user is fetched from ChatManager by the member's userId, and the badge colors
 * are picked once per holder from the light or dark theme.
 */
package app.chat.detail;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.data.DataManager;

import app.chat.message.User;

import group.GroupMember;

import app.session.ChatManager;

import app.util.Utils;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.ThemeColors;
import app.util.Fonts;

class MemberViewHolder extends RecyclerView.ViewHolder {
	final ChatDetailFragment fragment;
	private final ImageView avatarView;
	private final TextView nameTv;
	private final TextView statusTv;
	private final TextView userRoleTv;
	private final int superAdminColor;
	private final int adminColor;

	MemberViewHolder(final ChatDetailFragment fragment, final View v) {
		super(v);
		this.fragment = fragment;
		avatarView = v.findViewById(R.id.image_view);
		nameTv = v.findViewById(R.id.first_tv);
		statusTv = v.findViewById(R.id.second_tv);
		userRoleTv = v.findViewById(R.id.user_role_tv);
		nameTv.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
		nameTv.setTypeface(Fonts.medium());
		nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);

		statusTv.setTypeface(Fonts.regular());
		statusTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
		statusTv.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
		// Badge colors use the 400 shades on the light theme and the 200 shades otherwise; purple
		// marks the creator and green an admin.
		superAdminColor = ColorUtils.getResolvedColor(
				DataManager.getInstance().isLightThemeEnabled() ?
						R.color.deep_purple_400 : R.color.deep_purple_200);
		adminColor = ColorUtils.getResolvedColor(
				DataManager.getInstance().isLightThemeEnabled() ? R.color.green_400 :
						R.color.green_200);
	}

	void bind(final GroupMember gm) {
		User user = ChatManager.getInstance()
				.getUser(gm.userId);
		// Hidden users get the highlight color for their status line; everyone else gets the
		// themed status color.
		statusTv.setTextColor(
				user.isHidden() ? ThemeColors.highlightColor :
						ThemeColors.getColor(ThemeColors.statusText));
		// System users read you. Names of system users and contacts use the medium font, others
		// light; the name is primary-colored for system users, contacts or users with bit 0x200 in
		// flags, and gray otherwise.
		nameTv.setText(
				user.isSystem() ? fragment.getString(R.string.you) : user.getPrefixedName());
		nameTv.setTypeface(
				user.isSystem() || user.isContact() ? Fonts.medium() : Fonts.light());
		nameTv.setTextColor(
				user.isSystem() || user.isContact() || (user.flags & 0x200) != 0 ?
						ThemeColors.getColor(ThemeColors.textPrimary) : Color.GRAY);

		String text = DateFormatter.getInstance().formatStatus(user);
		statusTv.setText(text);

		final Bitmap bitmap =
				AvatarUtils.createLetterAvatar(user.getDisplayName(), user.color, Utils.dpToPxRounded(40));
		// Any pending load for this recycled view is cleared before the letter avatar is set, so
		// an old photo cannot replace it.
		Glide.with(fragment).clear(avatarView);
		avatarView.setImageBitmap(bitmap);

		if(!Utils.isBlank(user.getPictureUrl()))
			Glide.with(fragment).load(user.getPictureUrl())
					.placeholder(avatarView.getDrawable())
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.circleCrop()
					.into(avatarView);

		// The badge background is mutated so its stroke color changes this row only; creators get
		// Super admin in purple, admins get Admin in green. Rows without a role hide the badge,
		// since a recycled view may still show one.
		if(gm.isAdmin() || gm.isCreator()) {
			final GradientDrawable d = (GradientDrawable) (
					fragment.getResources().getDrawable(R.drawable.user_role_background).mutate());
			int color = gm.isCreator() ? superAdminColor : adminColor;
			d.setStroke(Utils.dpToPxRounded(1), color);
			userRoleTv.setVisibility(View.VISIBLE);
			userRoleTv.setText(gm.isCreator() ? "Super admin" : "Admin");
			ViewCompat.setBackground(userRoleTv, d);
			userRoleTv.setTextColor(color);
		}
		else userRoleTv.setVisibility(View.GONE);
	}
}
