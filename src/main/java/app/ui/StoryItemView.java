/*
 * Shows a user row: a 40dp avatar at the left, then the user's name over a fixed cyan "invited"
 * line. setData looks the user up through ChatManager by sender id, then loadAvatar shows a
 * generated initials bitmap and, when the user has a picture URL, loads it over that bitmap with
 * Glide.
 */
package app.ui;

import static app.util.Utils.dpToPxRounded;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;

import app.chat.message.User;

import app.session.ChatManager;

import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.Utils;

public class StoryItemView extends FrameLayout {
	private final TextView nameView;
	private final TextView statusView;
	private final ImageView avatarView;
	/**
	 * Null until setData runs; getUser returns it as stored.
	 */
	private User user;

	public StoryItemView (Context context) {
		super(context);
		avatarView = new ImageView(context);
		// 40dp avatar, 6dp from the start edge and vertically centred.
		addView(avatarView, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(40), dpToPxRounded(40), Gravity.START | Gravity.CENTER_VERTICAL, dpToPxRounded(6), dpToPxRounded(8), 0, dpToPxRounded(8)));
		LinearLayout layout = new LinearLayout(context);
		// The text column starts at 66dp: the avatar's 6dp margin plus 40dp width plus a 20dp gap.
		addView(layout, LayoutParamsFactory.createFrameParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, dpToPxRounded(66), 0, dpToPxRounded(16), 0));
		layout.setOrientation(LinearLayout.VERTICAL);
		nameView = new TextView(context);
		layout.addView(nameView, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		nameView.setTextColor(0xffd4d6d8);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		nameView.setMaxLines(1);
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		nameView.setTypeface(Fonts.getTitleTypeface());
		nameView.setIncludeFontPadding(false);
		statusView = new TextView(context);
		layout.addView(statusView, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		// The status line keeps this fixed text; nothing in the row changes it.
		statusView.setText(R.string.invited);
		statusView.setTextColor(ColorUtils.getResolvedColor(R.color.cyan_400));
		statusView.setMaxLines(1);
		statusView.setEllipsize(TextUtils.TruncateAt.END);
		statusView.setTypeface(Fonts.getBodyTypeface());

		// Focusable and clickable so the row takes focus and click events itself.
		setFocusable(true);
		setClickable(true);
	}

	/**
	 * Requires user to be set. Clearing cancels an earlier request on this view so it cannot
	 * overwrite the new bitmap; a blank picture URL leaves only the generated initials image.
	 */
	private void loadAvatar () {
		Bitmap avatar = AvatarUtils.createAvatarBitmap(user.getDisplayName(), user.color, dpToPxRounded(40));
		Glide.with(this).clear(avatarView);
		avatarView.setImageBitmap(avatar);
		if (!Utils.isBlank(user.getPictureUrl())) {
			Glide.with(this)
					.load(user.getPictureUrl())
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(avatarView);
		}
	}

	/**
	 * Returns the name shown on screen, not a value read from user.
	 */
	public CharSequence getName () {
		return nameView.getText();
	}

	public User getUser () {
		return user;
	}

	@Override
	public boolean hasOverlappingRendering () {
		return false;
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		heightMeasureSpec = dpToPxRounded(64);
		super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY));
	}

	/**
	 * user must be assigned before loadAvatar, which reads the field.
	 */
	public void setData (Integer senderId) {
		ChatManager profileRepository = ChatManager.getInstance();
		user = profileRepository.getUser(senderId);
		nameView.setText(user.getDisplayName());

		loadAvatar();
	}

}
