/*
 * Feeds a RecyclerView with an account section (phone, name, username) and a settings section of
 * action rows, separated by two headers and one divider. getItemCount recomputes every row index
 * into static fields each time it runs, and getItemViewType, onBindViewHolder and the setters all
 * read those fields, so they reflect the payments flag as of the last count. Only action rows are
 * clickable; a click hands its adapter position to the supplied consumer, which can compare it
 * with the package-visible position fields.
 */
package app.profile;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.ActionRowView;
import com.cyvevo.ondjoss.widget.MessageBar;

import app.chat.message.User;

import java.util.function.Consumer;

import app.session.ChatManager;

import app.util.Utils;

import app.ui.DividerView;

class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Row indices are static, so every adapter instance shares them, and they hold meaningful
	 * values only after getItemCount has run.
	 */
	static int phonePosition;
	static int brivoviaPosition;
	static int securityPosition;
	static int usernamePosition;
	static int dataUsagePosition;
	static int namePosition;

	private final User user;
	private static int headerPosition;
	private static int spacerPosition;
	private final Consumer<Integer> onItemClick;
	static int privacyPosition;
	static int paymentPosition;
	static int soundsPosition;
	static int mediasPosition;
	static int languagePosition;
	static int aboutPosition;
	/**
	 * Count cached by the last getItemCount; onBindViewHolder uses it to recognise the final row.
	 */
	private int itemCount = 0;
	private static int settingsHeaderPosition;

	SettingsAdapter(User user,Consumer<Integer> onItemClick)
	{
		this.user = user;
		this.onItemClick = onItemClick;
	}

	/**
	 * Each setter writes into the shared User and rebinds just that one row, using the index from
	 * the last count.
	 */
	void setPhone(String phone)
	{
		user.e164Phone = phone;
		notifyItemChanged(phonePosition);
	}

	void setName(String name)
	{
		user.pseudo = name;
		notifyItemChanged(namePosition);
	}

	void setUsername(String username)
	{
		user.username = username;
		notifyItemChanged(usernamePosition);
	}

	// Positions follow display order; the payment row only exists when enabled
	@Override public int getItemCount()
	{
		// With payments enabled: header 0, phone 1, name 2, username 3, spacer 4, settings header
		// 5, privacy 6, payment 7, sounds 8 through about 14, returning 15. Disabled: payment is
		// -1, sounds 7 through about 13, returning 14.
		headerPosition = 0;
		phonePosition = headerPosition + 1;
		namePosition = phonePosition + 1;
		usernamePosition = namePosition + 1;
		spacerPosition = usernamePosition + 1;
		settingsHeaderPosition = spacerPosition + 1;
		privacyPosition = settingsHeaderPosition + 1;
		itemCount = privacyPosition + 1;
		// The post-increment stores the current count (7) as the payment index and then bumps the
		// count to 8. The value -1 never equals a bound position, so the payment branch is never
		// taken.
		paymentPosition = ChatManager.getInstance().paymentsEnabled ? (itemCount++) : -1;
		soundsPosition = itemCount;
		mediasPosition = soundsPosition + 1;
		brivoviaPosition = mediasPosition + 1;
		languagePosition = brivoviaPosition + 1;
		securityPosition = languagePosition + 1;
		dataUsagePosition = securityPosition + 1;
		aboutPosition = dataUsagePosition + 1;
		return (itemCount = aboutPosition + 1);
	}

	@Override public int getItemViewType(int position)
	{
		// Type 1 is a header, type 2 the divider, and type 3 (everything else) an action row.
		if (position == headerPosition || position == settingsHeaderPosition)
			return 1;
		else if (position == spacerPosition)
			return 2;

		return 3;
	}

	@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		int viewType = getItemViewType(position);
		if (viewType == 1)
		{
			MessageBar mb = (MessageBar) holder.itemView;
			// The header at position 0 titles the account section, and the other header titles the
			// settings section.
			mb.setText(position == headerPosition ? R.string.my_account : R.string.action_settings);
		}
		else if (getItemViewType(position) == 3)
		{
			ActionRowView actionRow = (ActionRowView) holder.itemView;

			int res;
			String subtitle, content;

			if (position == phonePosition)
			{
				res = R.drawable.outline_call_black_24;
				subtitle = AppShell.stringOf(R.string.phone_number);
				content = user.e164Phone;
			}
			else if (position == namePosition)
			{
				res = R.drawable.ic_person_outline_blue_grey_700_24dp;
				subtitle = AppShell.stringOf(R.string.name);
				content = user.getPseudo();
			}
			else if (position == usernamePosition)
			{
				res = R.drawable.baseline_alternate_email_black_24;
				subtitle = AppShell.stringOf(R.string.username);
				// A blank username shows the "none" string instead of an empty field.
				content = Utils.isBlank(user.username) ? AppShell.stringOf(R.string.none) : user.username;
			}
			else if (position == privacyPosition)
			{
				res = R.drawable.ic_lock_outline_black_24dp;
				subtitle = AppShell.stringOf(R.string.privacy_setting_subtitle);
				content = AppShell.stringOf(R.string.privacy);
			}
			else if (position == paymentPosition)
			{
				res = R.drawable.outline_account_balance_wallet_black_24;
				subtitle = AppShell.stringOf(R.string.receiving_account_and_others);
				content = AppShell.stringOf(R.string.payment_methods);
			}
			else if (position == soundsPosition)
			{
				res = R.drawable.outline_notifications_black_24;
				subtitle = AppShell.stringOf(R.string.sound_notif_setting_subtitle);
				content = AppShell.stringOf(R.string.sounds_and_notifications);
			}
			else if (position == languagePosition)
			{
				res = R.drawable.ic_language_black_24dp;
				subtitle = AppShell.stringOf(R.string.resolved_lang);
				content = AppShell.stringOf(R.string.language);
			}
			else if (position == mediasPosition)
			{
				res = R.drawable.outline_chat_black_24;
				subtitle = AppShell.stringOf(R.string.media_discuss_setting_subtitle);
				content = AppShell.stringOf(R.string.medias_and_discusses);
			}
			else if (position == securityPosition)
			{
				res = R.drawable.ic_security_black_24dp;
				subtitle = AppShell.stringOf(R.string.security_setting_subtitle);
				content = AppShell.stringOf(R.string.security);
			}
			else if (position == dataUsagePosition)
			{
				res = R.drawable.ic_data_usage_black_24dp;
				subtitle = AppShell.stringOf(R.string.data_usage_setting_subtitle);
				content = AppShell.stringOf(R.string.data_usage);
			}
			else if (position == aboutPosition)
			{
				res = R.drawable.outline_help_outline_black_24;
				subtitle = AppShell.stringOf(R.string.about_setting_subtitle);
				content = AppShell.stringOf(R.string.about);
			}
			else if (position == brivoviaPosition)
			{
				res = R.drawable.outline_hub_black_24;
				subtitle = AppShell.stringOf(R.string.brivovia_settings_subtitle);
				content = AppShell.stringOf(R.string.brivovia);
			}
			else throw new IllegalArgumentException("unknown position " + position);

			// The last flag is false for the final row (about) and for the row just before the
			// spacer (username), and true for every other row.
			actionRow.bind(res,content,subtitle,
					position != (itemCount - 1) && getItemViewType(position + 1) != 2);
		}
	}

	@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                            int viewType)
	{
		View v;

		if (viewType == 1)
			v = new MessageBar(parent.getContext());
		else if (viewType == 2)
			v = new DividerView(parent.getContext());
		else
		{
			// Action rows get an anonymous holder whose initializer attaches the click listener
			// once. Headers and dividers use the plain ItemViewHolder and receive no clicks.
			View row = new ActionRowView(parent.getContext());
			return new RecyclerView.ViewHolder(row)
			{
				{
					row.setOnClickListener(new View.OnClickListener()
					{
						@Override public void onClick(View v)
						{
							// getAdapterPosition returns a negative NO_POSITION when the holder is
							// no longer tied to an adapter row, so such taps are dropped.
							if (getAdapterPosition() < 0)
								return;

							onItemClick.accept(getAdapterPosition());
						}
					});
				}
			};
		}

		return new ItemViewHolder(v);
	}
}
