package app.mention;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.ttv.TapTarget;
import com.cyvevo.ondjoss.components.ttv.TapTargetView;

import app.chat.message.User;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import app.session.ChatManager;

import app.util.AvatarUtils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.util.Fonts;

import app.base.BaseActivity;
import app.base.BaseFragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Bottom-sheet list of mention candidates. The parent fragment must implement
 * MentionPickerListener.
 */
public class MentionPickerFragment extends BaseFragment {

	public static final String TAG = MentionPickerFragment.class.getName();

	private BottomSheetBehavior<View> bottomSheet;
	private RecyclerView recyclerView;
	private View topDivider;
	private View bottomDivider;
	private MentionAdapter adapter;
	private MentionPickerListener listener;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One Runnable instance, so removeCallbacks in applySheetState can cancel a pending post.
	 */
	private final Runnable disableHidingTask = this::disableHiding;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fragment parent = getParentFragment();
		// Fails fast when the fragment from getParentFragment() does not implement MentionPickerListener.
		if(!(parent instanceof MentionPickerListener))
			throw new AssertionError(getParentFragment() + " must fill contract");
		listener = (MentionPickerListener) parent;
	}

	public void updateMentions(String query, List<Integer> mentionables) {
		// Ignored until onViewCreated has built the adapter.
		if(adapter == null)
			return;
		// An empty result while rows are shown hides the sheet instead. Hiding then empties the
		// adapter through onStateChanged.
		if(adapter.getItemCount() > 0 && mentionables.isEmpty()) {
			applySheetState(0);
		} else
			adapter.setMentions(mentionables, query);
	}

	/**
	 * Shown only when the listener allows it and the first visible row is a negative-id entry with
	 * its help button visible.
	 */
	private void triggerShortcutTooltip() {
		if(listener == null)
			return;
		if(!listener.canShowTooltip())
			return;
		View firstListItem = recyclerView.getChildAt(0);
		if(firstListItem instanceof MentionItemView) {
			ImageButton helpIcon = ((MentionItemView) firstListItem).helpButton;
			if(helpIcon.getVisibility() == View.VISIBLE)
				TapTargetView.showFor((BaseActivity) getContext(), TapTarget.forView(helpIcon, getString(R.string.magic_mention_sc_title), getString(R.string.magic_mention_sc_desc)).transparentTarget(true).outerCircleColor
						(R.color.colorAccent).outerCircleAlpha(0.9f).targetCircleColor(R.color.white).titleTextColor(R.color.white).drawShadow(true).titleTypeface(Fonts.titleTypeface()).descriptionTextSize(15).descriptionTextColor(R.color.white)
						.descriptionTextAlpha(0.9f).descriptionTypeface(Fonts.bodyTypeface()), new TapTargetView.Listener(){
					@Override
					public void onTargetClick(TapTargetView view) {
						super.onTargetClick(view);
						// Tapping the tooltip target acts like tapping the help button itself.
						helpIcon.performClick();
					}
				});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mention_picker, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		recyclerView = view.findViewById(R.id.mention_picker_list);
		topDivider = view.findViewById(R.id.mention_top_divider);
		bottomDivider = view.findViewById(R.id.mention_picker_bottom_divider);

		View bottomSheetView = view.findViewById(R.id.mentions_picker_bottom_sheet);
		bottomSheet = BottomSheetBehavior.from(bottomSheetView);
		bottomSheet.setHideable(true);
		bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
		bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onSlide(View sheetView, float slideOffset) {
				// Dividers stay visible until the sheet has slid below -0.8, i.e. nearly hidden.
				// NaN counts as visible.
				setDividersVisible(Float.isNaN(slideOffset) || slideOffset > -0.8F);
			}

			@Override
			public void onStateChanged(View sheetView, int newState) {
				if(newState == BottomSheetBehavior.STATE_HIDDEN){
					// Emptying on hide means the same list arriving later counts as a change and
					// shows the sheet again.
					if(adapter != null)
						adapter.setMentions(Collections.emptyList(), null);
					setDividersVisible(false);
				}else {
					setDividersVisible(true);
					if(newState == BottomSheetBehavior.STATE_COLLAPSED &&
							!bottomSheet.isHideable() &&
							adapter != null)
						triggerShortcutTooltip();
				}
			}
		});

		if(listener != null)
			recyclerView.setBackgroundColor(listener.isDarkMode() ? 0xfff2f5f7 : ThemeColors.getColor(ThemeColors.listBackground));

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setItemAnimator(null);
		// Row clicks forward the id. List changes reapply the sheet state. Help clicks go to the
		// listener.
		recyclerView.setAdapter(adapter = new MentionAdapter(mentionId -> forwardMentionSelected(mentionId.intValue()),
				this::refreshSheetState,
				this::onHelpClicked));
	}

	/**
	 * Runs only as the adapter's change callback, so adapter is non-null here.
	 */
	private void refreshSheetState() {
		applySheetState(adapter.getItemCount());
	}

	private void forwardMentionSelected(int mentionId) {
		listener.onMentionSelected(mentionId);
	}

	private void onHelpClicked() {
		listener.onHelpRequested();
	}

	private void setDividersVisible(boolean visible){
		topDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
		bottomDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void disableHiding() {
		bottomSheet.setHideable(false);
	}

	/**
	 * Any positive size shows the sheet, and disableHidingTask is posted to run after this state
	 * change. Zero cancels that pending post before Q(true), so a late Q(false) cannot follow the
	 * hide.
	 */
	private void applySheetState(int adapterSize) {
		boolean shouldShow = adapterSize > 0;
		if(shouldShow){
			recyclerView.scrollToPosition(0);
			bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
			handler.post(disableHidingTask);
			setDividersVisible(true);
		}else {
			handler.removeCallbacks(disableHidingTask);
			bottomSheet.setHideable(true);
			bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
		}
	}

	public interface MentionPickerListener {
		void onMentionSelected(int mentionId);

		void onHelpRequested();

		boolean isDarkMode();

		boolean canShowTooltip();
	}

	/**
	 * Row of fixed 52dp height. The 32dp avatar sits 16dp from the start, so the name starts at
	 * 56dp to clear it. The 48dp help button sits at the end.
	 */
	private static class MentionItemView extends FrameLayout {

		private final TextView nameView;
		private final ImageView avatarView;
		private final ImageButton helpButton;
		private Drawable magicIcon;

		public MentionItemView(Context context) {
			super(context);

			setClickable(true);
			setForeground(KeyboardUtils.getSelectableForeground(context));

			avatarView = new ImageView(context);
			ViewGroup.LayoutParams avatarParams = LayoutParamsFactory.createFrame(Utils.dpToPxRounded(32), Utils.dpToPxRounded(32),
					Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(16), 0, 0, 0);
			addView(avatarView, avatarParams);

			helpButton = new ImageButton(context);
			ViewGroup.LayoutParams helpParams = LayoutParamsFactory.createFrame(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48), Gravity.END | Gravity.CENTER_VERTICAL, 0, 0, Utils.dpToPxRounded(4), 0);
			addView(helpButton, helpParams);
			helpButton.setBackground(ThemeColors.getDrawable(ThemeColors.selectableBackground));
			helpButton.setImageResource(R.drawable.outline_help_outline_black_24);
			helpButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.iconColor), PorterDuff.Mode.SRC_IN));

			nameView = new TextView(context);
			ViewGroup.LayoutParams nameParams = LayoutParamsFactory.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_VERTICAL, Utils.dpToPxRounded(56), 0, 0, 0);
			addView(nameView, nameParams);
			nameView.setTextColor(ThemeColors.getColor(ThemeColors.textColor));
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			nameView.setTypeface(Fonts.bodyTypeface());
		}

		void bind(User user, String query) {
			String displayName = user.getDisplayName();
			SpannableString name = new SpannableString(displayName);
			// Highlights only the first case-insensitive match of query. query must be non-null.
			int start = displayName.toLowerCase().indexOf(query.toLowerCase());
			if (start >= 0) {
				name.setSpan(new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.accentColor)), start,
						start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			nameView.setText(name);

			// Negative ids mark the "Magic" entry: help button and icon instead of a user avatar.
			helpButton.setVisibility(user.id < 0 ? View.VISIBLE : View.GONE);

			Glide.with(this).clear(avatarView);
			if(user.id < 0){
				// Loaded once per row. mutate() keeps the tint from affecting other users of the
				// same drawable.
				if(magicIcon == null){
					magicIcon = ContextCompat.getDrawable(getContext(), R.drawable.baseline_auto_awesome_white_24);
					if(magicIcon != null)
						magicIcon.mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.accentColor), PorterDuff.Mode.SRC_IN));
				}

				avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				avatarView.setImageDrawable(magicIcon);
			}else{
				// The letter avatar is set first, so it remains when there is no picture URL.
				Bitmap picture = AvatarUtils.createLetterAvatar(displayName, user.color, Utils.dpToPxRounded(32));
				avatarView.setImageBitmap(picture);
				if (!Utils.isBlank(user.getPictureUrl())) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isHostFinishing())
						return;
					Glide.with(this)
							.load(user.getPictureUrl())
							.placeholder(avatarView.getDrawable())
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.circleCrop()
							.into(avatarView);
				}
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Height is forced to exactly 52dp whatever the parent offers.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(52), MeasureSpec.EXACTLY));
		}

	}

	/**
	 * Holds mention ids. Negative ids become a synthetic "Magic" user at bind time. Others are
	 * looked up in ChatManager.
	 */
	private static class MentionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private final Consumer<Integer> mentionClickListener;
		private final Runnable onItemsChanged;
		private final Runnable onHelpClickListener;
		private String query;
		private List<Integer> mentions;

		private MentionAdapter(Consumer<Integer> mentionClickListener, Runnable onItemsChanged, Runnable onHelpClickListener) {
			this.mentionClickListener = mentionClickListener;
			this.onItemsChanged = onItemsChanged;
			this.onHelpClickListener = onHelpClickListener;
		}

		private void onHelpIconClick(View view) {
			onHelpClickListener.run();
		}

		public void setMentions(List<Integer> mentionables, String queryText) {
			// The query is always stored. An equal list only rebinds to refresh highlighting,
			// without rerunning onItemsChanged and the sheet state.
			query = queryText;
			if(mentions != null && mentions.equals(mentionables)){
				notifyDataSetChanged();
				return;
			}

			mentions = mentionables;
			notifyDataSetChanged();
			onItemsChanged.run();
		}

		@Override
		public int getItemCount() {
			return mentions == null ? 0 : mentions.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Integer mentionId = mentions.get(position);
			User user;
			if(mentionId.intValue() < 0){
				user = new User();
				user.displayName = "Magic";
				user.id = mentionId;
			}else
				user = ChatManager.getInstance().getUser(mentionId);
			((MentionItemView) holder.itemView).bind(user, query);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			MentionItemView mentionItemView = new MentionItemView(parent.getContext());
			mentionItemView.helpButton.setOnClickListener(view -> onHelpIconClick(view));
			mentionItemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new ItemViewHolder(mentionItemView) {
				{
					itemView.setOnClickListener(v -> onMentionClick(v));
				}

				private void onMentionClick(View view) {
					int position = getAdapterPosition();
					if(position == RecyclerView.NO_POSITION)
						return;
					mentionClickListener.accept(mentions.get(position));
				}

			};
		}
	}

}
