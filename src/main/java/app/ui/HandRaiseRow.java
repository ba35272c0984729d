/*
 * A list row shows one participant's avatar, name and status line, plus a pill button labelled
 * Remove or Allow depending on the removable flag fixed at construction. setData stores the
 * participant, resolves its user through ChatManager, fills both texts and then loads the avatar.
 * A click on the button passes the stored participant and user to onItemAction, an empty hook that
 * subclasses can override. raise and person are assigned only in setData, so a click before the
 * first setData passes nulls.
 */
package app.ui;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lordatro.schema.Participant;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;

import app.chat.message.User;

import app.session.ChatManager;

import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.DateFormatter;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.Utils;

@SuppressLint("ViewConstructor")
public class HandRaiseRow extends LinearLayout {

	private final ImageView avatarView;
	private final TextView nameView;
	private final TextView statusView;
	/**
	 * Fixed for the row's lifetime; it picks both the button label and how setData builds the
	 * status text.
	 */
	private final boolean removable;

	private Participant raise;
	private User person;

	public HandRaiseRow(final Context context, boolean removable) {
		super(context);
		this.removable = removable;
		setOrientation(HORIZONTAL);

		avatarView = new ImageView(context);
		addView(avatarView, LayoutParamsFactory.createLinearParamsFull(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40),
				Gravity.START | Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16), Utils.dpToPxRounded(12), 0, Utils.dpToPxRounded(12)));

		LinearLayout textLay = new LinearLayout(context);
		// Width 0 with weight 1 lets the text column take all space left between the avatar and
		// the button, so long names are cut with an ellipsis instead of pushing the button off the
		// row.
		LayoutParams params = LayoutParamsFactory.createLinearParamsFull(0, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), 0);
		params.weight = 1f;
		addView(textLay, params);
		textLay.setOrientation(VERTICAL);

		nameView = new TextView(context);
		textLay.addView(nameView, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		nameView.setTextColor(0xffd4d6d8);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		nameView.setMaxLines(1);
		nameView.setEllipsize(TextUtils.TruncateAt.END);
		nameView.setTypeface(Fonts.medium());
		nameView.setIncludeFontPadding(false);
		statusView = new TextView(context);
		textLay.addView(statusView, LayoutParamsFactory.createLinearParamsFull(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, Utils.dpToPxRounded(4), 0, 0));
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
		statusView.setText(R.string.hand_raised);
		statusView.setTextColor(ColorUtils.getResolvedColor(R.color.cyan_400));
		statusView.setMaxLines(1);
		statusView.setEllipsize(TextUtils.TruncateAt.END);
		statusView.setTypeface(Fonts.light());

		MaterialButton joinButton = new MaterialButton(context);
		addView(joinButton, LayoutParamsFactory.createLinearParamsFull(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, Utils.dpToPxRounded(14), 0));
		joinButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
		joinButton.setTextSize(12f);
		joinButton.setAllCaps(false);
		joinButton.setTypeface(Fonts.medium());
		joinButton.setCornerRadius(Utils.dpToPxRounded(50));
		joinButton.setMinWidth(0);
		joinButton.setMinHeight(0);
		joinButton.setText(removable ? R.string.remove : R.string.allow);

		setFocusable(true);
		setClickable(true);
		joinButton.setOnClickListener(this::onActionClick);
	}

	/**
	 * Does nothing here; subclasses receive the participant and its resolved user from the last
	 * setData.
	 */
	protected void onItemAction(Participant participant, User user) {
	}

	private void onActionClick(View view) {
		onItemAction(raise, person);
	}

	private void loadAvatar() {
		// Clearing first cancels any pending Glide load for a previously bound user, so it cannot
		// land on this avatar later.
		Glide.with(this).clear(avatarView);
		// A 40dp placeholder bitmap built from the display name and colour shows at once, and it
		// stays if the picture URL is blank.
		Bitmap drawable = AvatarUtils.createAvatar(person.getDisplayName(), person.color, Utils.dpToPxRounded(40));
		avatarView.setImageBitmap(drawable);
		if (!Utils.isBlank(person.getPictureUrl())) {
			Glide.with(this)
					.load(person.getPictureUrl())
					.circleCrop()
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(avatarView);
		}
	}

	public void setData(Participant data) {
		raise = data;
		person = ChatManager.getInstance().getUser(data.userId);
		nameView.setText(person.getDisplayName());
		// A removable row shows the user text from DateFormatter. Any other row shows the
		// hand_raised string, plus a relative time when raisedTime is positive. With raisedTime 0,
		// only the plain string remains.
		String status = removable ? DateFormatter.getInstance().format(person)
				: getResources().getString(R.string.hand_raised);
		if (!removable && data.raisedTime > 0) {
			// raisedTime is narrowed to int before being passed to getRelativeTime.
			status = status.concat(" ").concat(String.valueOf(RelativeTimeUtils.getRelativeTime(getContext(), (int) data.raisedTime)));
		}
		statusView.setText(status);
		loadAvatar();
	}
}
