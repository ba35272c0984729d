/*
 * Shows a sticker set as a five-column grid with a header card, install and uninstall buttons and
 * a hint footer, and opens a full-screen zoom overlay when a sticker is tapped or long-pressed.
 * StickerDetailsPresenter owns the set and the loading state. The inner adapter reads them on
 * every getItemCount call to lay out its rows, and the presenter calls back through showLoading
 * and showForwardDialog. The zoom overlay is a separate view added to the activity's
 * WindowManager; updatePreview creates it on demand, and it is removed on pause or when the
 * preview is cleared. Forwarding opens a share screen that returns a result, and that result is
 * passed back to the presenter.
 */
package stickers;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.SquareFrameLayout;

import app.base.Navigator;
import app.base2.ContainerBaseFragment;
import app.chat.message.MessageItem;
import app.dispatch.ChatSyncManager;
import app.protocol.GroupData;
import app.session.ChatManager;
import app.stories.ShareSelectFragment;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.MediaFiles;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.LoadingView;
import net.tl.MessageMedia;

/**
 * Registers for STICKERS_CHANGED in onCreate and unregisters in onDestroy, so the install row is
 * redrawn when installed sets change elsewhere.
 */
public class StickerDetailsFragment extends ContainerBaseFragment implements StickerDetailsView, EventBus.EventListener {
	private StickerDetailsPresenter presenter;
	private ODRecyclerView recyclerView;
	private StickerAdapter adapter;
	/**
	 * Non-null while the zoom overlay is attached to the window manager; removeOverlay resets it
	 * so the next preview builds a fresh one.
	 */
	public FrameLayout overlay;
	public ImageView previewImage;

	private void addOverlay() {
		// The overlay is its own window, so the fragment never sees its key presses: BACK is
		// consumed here and closes the preview on key down, while other keys return false and pass
		// on.
		overlay = new FrameLayout(requireContext()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						updatePreview(null);
					}
					return true;
				}
				return false;
			}
		};
		overlay.setBackgroundColor(0x80000000);

		// The preview image is a fixed 200dp square centered on the scrim.
		previewImage = new ImageView(overlay.getContext());
		overlay.addView(previewImage, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(200), Utils.dpToPxRounded(200), Gravity.CENTER));

		// Clickable and focusable so the overlay takes touches and key events; any tap on it
		// clears the preview.
		overlay.setClickable(true);
		overlay.setFocusable(true);
		overlay.setOnClickListener(this::onOverlayClick);

		// A full-screen TYPE_APPLICATION window over the activity, translucent so the content
		// beneath shows through the scrim.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.TRANSLUCENT;
		params.gravity = Gravity.TOP;
		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			params.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		}

		// Lets the overlay lay out under the status and navigation bars; light bar icons are
		// requested only when isFeatureEnabled() is true and the API level supports each flag (M
		// for the status bar, O for the navigation bar).
		int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		if (isFeatureEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				flag |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
		}
		overlay.setSystemUiVisibility(flag);

		// Adding the view to the activity's WindowManager places it outside the fragment's view
		// tree, so removeOverlay has to detach it explicitly.
		requireActivity().getWindowManager().addView(overlay, params);
	}

	private void onOverlayClick(View view) {
		updatePreview(null);
	}

	private boolean onForwardClick(MenuItem item) {
		presenter.onForwardClick();
		return true;
	}

	/**
	 * Taps on the header, button or footer rows are ignored; only sticker cells open the preview.
	 */
	private void onItemClick(View view, int position) {
		if (adapter.isSticker(position)) {
			updatePreview(adapter.getStickerAt(position));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleRes2(R.string.details);

		// The presenter reads the arguments and saved state here, before any view exists; loading
		// starts later, from onViewCreated.
		presenter = new StickerDetailsPresenter(this, getArguments(), savedInstanceState);

		EventBus.getInstance().register(this, EventBus.STICKERS_CHANGED);
	}

	/**
	 * true redraws only the install/uninstall row after the installed state changes; false rebinds
	 * every row, which is what makes the loading row or the loaded stickers appear. Before the
	 * adapter exists the call does nothing.
	 */
	@Override
	public void showLoading(boolean load) {
		if (adapter != null) {
			if (load) {
				adapter.refreshInstallButton();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(R.string.forward);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(R.drawable.ic_action_forward);
		// mutate() gives this icon its own drawable state, so the tint does not carry over to
		// other users of the same resource.
		item.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolveColor(ThemeColors.ICON_COLOR), PorterDuff.Mode.SRC_IN));
		item.setOnMenuItemClickListener(this::onForwardClick);
	}

	@Override
	public void onDestroy() {
		EventBus.getInstance().unregister(this, EventBus.STICKERS_CHANGED);

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The overlay window is removed whenever the fragment pauses, so it cannot stay on screen
		// over another screen.
		removeOverlay();

		super.onPause();
	}

	private void removeOverlay() {
		if (overlay != null) {
			// Cancels any Glide load into the preview before its view is detached.
			Glide.with(this).clear(previewImage);

			overlay.setVisibility(View.GONE);
			requireActivity().getWindowManager().removeView(overlay);
			overlay = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		presenter.saveState(outState);

		super.onSaveInstanceState(outState);
	}

	/**
	 * null closes the overlay. A sticker opens the overlay if needed and loads into the same
	 * previewImage, replacing whatever was shown.
	 */
	private void updatePreview(MessageMedia media) {
		if (media != null) {
			if (overlay == null) {
				addOverlay();
			}
			// The image source depends on isStickerDownloaded for the document id. onBindViewHolder makes the
			// same choice, so keep the two in step.
			if (!ChatSyncManager.getInstance().isStickerDownloaded(media.getDocumentId())) {
				Glide.with(this).load(MessageItem.getMediaUrl(media)).into(previewImage);
			} else {
				Glide.with(this).load(MediaFiles.getFileFor(media, true, true)).fitCenter().into(previewImage);
			}
		} else {
			removeOverlay();
		}
	}

	/**
	 * Only one source is passed on, in this order of priority: a ready set goes through
	 * PendingStickerSet rather than the bundle, then the short name, then the id. Example: open(a,
	 * null, null, 0) returns without navigating; open(a, null, "x", 5) puts only short_name in the
	 * arguments.
	 */
	public static void open(Activity activity, GroupData stickerSet, String shortName, long setId) {
		Bundle args = new Bundle();
		if (stickerSet != null) {
			PendingStickerSet.setPending(stickerSet);
		} else if (shortName != null) {
			args.putString("short_name", shortName);
		} else {
			if (setId <= 0) {
				return;
			}
			args.putLong("set_id", setId);
		}
		Navigator.navigate(activity, new StickerDetailsFragment(), args);
	}

	@Override
	public void onEvent(int type, Object... args) {
		// Installed sets changed elsewhere, so only the install/uninstall row is redrawn.
		if (type == EventBus.STICKERS_CHANGED) {
			showLoading(true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// recyclerView was created in populateLayout; the adapter is kept in a field so
		// showLoading and the span lookup can reach it.
		recyclerView.setAdapter(adapter = new StickerAdapter());
		// Five columns: each sticker cell takes one span, and every other row spans all five (see
		// getSpanSize).
		GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 5);
		recyclerView.setLayoutManager(layoutManager);

		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return adapter.getSpanSize(position);
			}
		});

		recyclerView.setInstantClick(true);
		recyclerView.setOnItemClickListener(this::onItemClick);
		// A long press on a sticker opens the preview; returning false on other rows leaves the
		// press unhandled, and onCancel clears the preview again.
		recyclerView.setOnItemLongClickListener(new RecyclerAdapters.OnItemLongClickListener() {
			private float downX, downY;
			private View downView;

			@Override
			public boolean onLongPress(View view, int position, float x, float y) {
				if (!adapter.isSticker(position)) {
					return false;
				}
				downX = x;
				downY = y;
				updatePreview(adapter.getStickerAt(position));
				downView = view;
				return true;
			}

			@Override
			public void onMove(float x, float y) {
			}

			@Override
			public void onCancel() {
				updatePreview(null);
			}
		});

		// Runs after the adapter is attached, so the showLoading calls the presenter makes while
		// loading reach a live adapter.
		presenter.loadIfNeeded();
	}

	@Override
	protected void populateLayout(FrameLayout frameLayout, Bundle savedInstanceState, LayoutInflater inflater) {
		// Returning false from hasOverlappingRendering lets the framework apply alpha to this list
		// without an offscreen layer; -1 is MATCH_PARENT for both width and height.
		frameLayout.addView(recyclerView = new ODRecyclerView(frameLayout.getContext()) {
			@Override
			public boolean hasOverlappingRendering() {
				return false;
			}
		}, LayoutParamsFactory.createFrameParams(-1, -1));
	}

	@Override
	public void onDataReceived(int requestCode, boolean success, Bundle data) {
		super.onDataReceived(requestCode, success, data);

		// The presenter checks the request code itself, against the 1 passed in showForwardDialog.
		presenter.forwardStickers(requestCode, success, data);
	}

	@Override
	public void showForwardDialog() {
		Bundle args = new Bundle();
		args.putBoolean("need_story_row", true);
		args.putString("android.intent.extra.TITLE", getString(R.string.forward));

		// Request code 1 must match the check in StickerDetailsPresenter.forwardStickers; the
		// chosen ids come back through onDataReceived.
		Navigator.navigateForResult(getActivity(), ShareSelectFragment.class, args, 1, this);
	}

	/**
	 * Row positions are recomputed on each getItemCount call and stored in the fields below, with
	 * -1 marking a row that is not present.
	 */
	private class StickerAdapter extends RecyclerAdapters.AdapterDelegate {
		private int infoPosition;
		private int loadingPosition;
		private int buttonsPosition;
		private int firstStickerPosition;
		private int endStickerPosition;
		private int footerPosition;

		private void onInstallClick(View view) {
			presenter.install();
		}

		private void onUninstallClick(View view) {
			presenter.uninstall();
		}

		@Override
		public boolean isEnabled(RecyclerView.ViewHolder viewHolder) {
			// Only the buttons row and the sticker cells are enabled; the header, loading and
			// footer rows are not.
			return viewHolder.getAdapterPosition() == buttonsPosition || viewHolder.getAdapterPosition() >= firstStickerPosition && viewHolder.getAdapterPosition() < endStickerPosition;
		}

		public int getSpanSize(int position) {
			return position >= firstStickerPosition && position < endStickerPosition ? 1 : 5;
		}

		public MessageMedia getStickerAt(int position) {
			// Turns an adapter position into an index into the set's items; this is valid only
			// where isSticker(position) holds, which both callers check first.
			return presenter.getStickerSet().items.get(position - firstStickerPosition);
		}

		public boolean isSticker(int position) {
			return position >= firstStickerPosition && position < endStickerPosition;
		}

		public void refreshInstallButton() {
			// With no set loaded there is no buttons row to redraw.
			if (buttonsPosition == -1) {
				return;
			}
			notifyItemChanged(buttonsPosition);
		}

		// Rows: info header, install buttons, the stickers, then a hint footer
		@Override
		public int getItemCount() {
			// Example: with no set while loading, there is one loading row (count 1); with no set
			// and no load running, there are no rows at all. A set of 10 items gives info 0,
			// buttons 1, stickers 2 to 11 (first 2, end 12 exclusive), footer 12 and count 13, so
			// endStickerPosition always equals footerPosition.
			int count = 0;
			infoPosition = loadingPosition = buttonsPosition = firstStickerPosition = endStickerPosition = footerPosition = -1;

			GroupData sticker = presenter.getStickerSet();
			if (sticker == null) {
				if (presenter.isLoading()) {
					loadingPosition = count++;
				}
			} else {
				infoPosition = count++;
				buttonsPosition = count++;

				firstStickerPosition = count;
				endStickerPosition = (count += sticker.items.size());
				footerPosition = count++;
			}
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			// Loading is checked first. With no set, every other position is -1 and the sticker
			// range from -1 to -1 is empty, so row 0 can only match the loading branch.
			if (position == loadingPosition) {
				return 4;
			} else if (position == buttonsPosition) {
				return 2;
			} else if (position >= firstStickerPosition && position < endStickerPosition) {
				return 3;
			} else if (position == infoPosition) {
				return 1;
			} else if (position == footerPosition) {
				return 5;
			} else {
				throw new AssertionError("Unknown vt for position " + position);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			// Sticker cells are recognized by their SquareFrameLayout root, which
			// onCreateViewHolder makes for type 3; apart from the buttons row, no other row needs
			// binding.
			if (viewHolder.itemView instanceof SquareFrameLayout) {
				ImageView imageView = (ImageView) ((SquareFrameLayout) viewHolder.itemView).getChildAt(0);
				MessageMedia media = presenter.getStickerSet().items.get(position - firstStickerPosition);

				// Loads from the remote URL until the document has been downloaded, then from the
				// local file.
				if (!ChatSyncManager.getInstance().isStickerDownloaded(media.getDocumentId())) {
					Glide.with(imageView).load(MessageItem.getMediaUrl(media)).into(imageView);
				} else {
					Glide.with(imageView).load(MediaFiles.getFileFor(media, true, true)).fitCenter().into(imageView);
				}
			} else if (viewHolder.getAdapterPosition() == buttonsPosition) {
				// Child 0 is the install button and child 1 the uninstall button, in the order
				// onCreateViewHolder adds them, so only one of them is visible at a time.
				boolean installed = presenter.isInstalled();
				FrameLayout frameLayout = (FrameLayout) viewHolder.itemView;
				frameLayout.getChildAt(0).setVisibility(installed ? View.GONE : View.VISIBLE);
				frameLayout.getChildAt(1).setVisibility(installed ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// View types are 1 info, 2 buttons, 3 sticker, 4 loading and 5 footer, matching
			// getItemViewType.
			if (viewType == 4) {
				LoadingView loadingView = new LoadingView(parent.getContext());
				FrameLayout frameLayout = new FrameLayout(parent.getContext());
				frameLayout.addView(loadingView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
				// The loading row fills the whole list, so the spinner sits in its center.
				frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
				return new RecyclerAdapters.SectionViewHolder(frameLayout);
			} else if (viewType == 2) {
				FrameLayout frameLayout = new FrameLayout(parent.getContext());
				Button button = new Button(parent.getContext());
				frameLayout.addView(button, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, Gravity.CENTER, Utils.dpToPxRounded(16), Utils.dpToPxRounded(12), Utils.dpToPxRounded(16), Utils.dpToPxRounded(12)));
				button.setText(R.string.install);
				button.setTypeface(Fonts.getMediumTypeface());
				button.setAllCaps(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					button.setOutlineProvider(null);
				}
				button.setPadding(Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8), 0);
				button.setMinWidth(Utils.dpToPxRounded(60));
				button.setMinimumWidth(Utils.dpToPxRounded(60));
				button.getBackground().setColorFilter(ThemeColors.resolveColor(ThemeColors.ACCENT_COLOR), PorterDuff.Mode.SRC_IN);
				button.setTextColor(presenter.isDarkTheme() ? 0xffffffff : 0xfff5f5f5);
				button.setMinHeight(Utils.dpToPxRounded(48));
				button.setMinimumHeight(Utils.dpToPxRounded(48));
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

				// Uninstall is a borderless MaterialButton with an accent stroke and a cleared
				// background tint. It shares the frame with the install button, and
				// onBindViewHolder shows only one of the two.
				com.google.android.material.button.MaterialButton button2 = new com.google.android.material.button.MaterialButton(new ContextThemeWrapper(parent.getContext(), R.style.Widget_AppCompat_Button_Borderless));
				frameLayout.addView(button2, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, Gravity.CENTER, Utils.dpToPxRounded(16), Utils.dpToPxRounded(12), Utils.dpToPxRounded(16), Utils.dpToPxRounded(12)));
				button2.setText(R.string.uninstall);
				button2.setTypeface(Fonts.getMediumTypeface());
				button2.setAllCaps(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					button2.setOutlineProvider(null);
				}
				button2.setPadding(Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8), 0);
				button2.setMinWidth(Utils.dpToPxRounded(60));
				button2.setStrokeWidth(Utils.dpToPxRounded(2));
				button2.setStrokeColorResource(R.color.colorAccent);
				button2.setMinimumWidth(Utils.dpToPxRounded(60));
				button2.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_IN);
				button2.setTextColor(ThemeColors.resolveColor(ThemeColors.ACCENT_COLOR));
				button2.setMinHeight(Utils.dpToPxRounded(48));
				button2.setMinimumHeight(Utils.dpToPxRounded(48));
				button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

				button.setOnClickListener(this::onInstallClick);
				button2.setOnClickListener(this::onUninstallClick);
				frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
				return new RecyclerAdapters.SectionViewHolder(frameLayout);
			} else if (viewType == 3) {
				ImageView imageView = new ImageView(parent.getContext());
				// Cells wider than 82dp (8dp margins on each side plus a 66dp image) have the
				// image remeasured to exactly 66dp, which caps sticker size; narrower cells let
				// the image fill the space inside the margins. Example: a 100dp cell gets a 66dp
				// image instead of an 84dp one.
				SquareFrameLayout squareFrameLayout = new SquareFrameLayout(parent.getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);

						if (getMeasuredWidth() > Utils.dpToPxRounded(82)) { // 16(padding) + 66(imageView)
							imageView.measure(View.MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(66), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(66), View.MeasureSpec.EXACTLY));
						}
					}
				};
				squareFrameLayout.addView(imageView, LayoutParamsFactory.createFrameParamsWithMargins(-1, -1, Gravity.CENTER, Utils.dpToPxRounded(8), Utils.dpToPxRounded(8), Utils.dpToPxRounded(8), Utils.dpToPxRounded(8)));
				return new RecyclerAdapters.SectionViewHolder(squareFrameLayout);
			} else if (viewType == 1) {
				// The header's contents are filled in here from the presenter's set, because
				// onBindViewHolder leaves this row alone; this type is only requested once a set
				// exists.
				FrameLayout frameLayout = new FrameLayout(parent.getContext());

				CardView cardView;
				// In the light theme the card gets a dark overlay theme; in the dark theme it uses
				// the plain context.
				if (presenter.isDarkTheme()) {
					cardView = new CardView(frameLayout.getContext());
				} else {
					cardView = new CardView(new ContextThemeWrapper(frameLayout.getContext(), R.style.ThemeOverlay_MaterialComponents_Dark));
				}
				cardView.setRadius(Utils.dpToPxRounded(8));
				cardView.setCardBackgroundColor(ThemeColors.resolveColor(ThemeColors.CARD_COLOR));
				cardView.setCardElevation(Utils.dpToPxRounded(2));
				frameLayout.addView(cardView, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(72), Utils.dpToPxRounded(72), Gravity.TOP | Gravity.START, Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(4)));

				ImageView imageView = new ImageView(cardView.getContext());
				cardView.addView(imageView, LayoutParamsFactory.createFrameParamsWithGravity(Utils.dpToPxRounded(66), Utils.dpToPxRounded(66), Gravity.CENTER));
				imageView.setVisibility(View.VISIBLE);
				Glide.with(imageView).load(ChatManager.getInstance().getImageUrl(presenter.getStickerSet().height, presenter.getStickerSet().title)).into(imageView);

				TextView title = new TextView(frameLayout.getContext());
				frameLayout.addView(title, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.TOP | Gravity.START, Utils.dpToPxRounded(114), Utils.dpToPxRounded(24), Utils.dpToPxRounded(4), 0));
				title.setMaxLines(1);
				title.setSingleLine();
				title.setTypeface(Fonts.getBoldTypeface());
				// The title shows the set's host field; the line below shows stickerCount through
				// the _d_stickers format string.
				title.setText(presenter.getStickerSet().host);
				title.setTextColor(ThemeColors.resolveColor(ThemeColors.TITLE_COLOR));
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);

				TextView count = new TextView(frameLayout.getContext());
				frameLayout.addView(count, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.TOP | Gravity.START, Utils.dpToPxRounded(114), Utils.dpToPxRounded(52), Utils.dpToPxRounded(8), 0));
				count.setMaxLines(1);
				count.setSingleLine();
				count.setTypeface(Fonts.getRegularTypeface());
				count.setText(getString(R.string._d_stickers, presenter.getStickerSet().stickerCount));
				count.setTextColor(ThemeColors.resolveColor(ThemeColors.SUBTITLE_COLOR));
				count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);

				frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
				return new RecyclerAdapters.SectionViewHolder(frameLayout);
			} else if (viewType == 5) {
				FrameLayout frameLayout = new FrameLayout(parent.getContext());
				TextView info = new TextView(parent.getContext());
				frameLayout.addView(info, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, 0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(8), Utils.dpToPxRounded(8), Utils.dpToPxRounded(8)));
				// The footer hint explains the tap and long-press zoom handled by onItemClick and
				// onLongPress.
				info.setText(R.string.click_or_hold_to_zoom);
				info.setTextColor(ThemeColors.resolveColor(ThemeColors.SUBTITLE_COLOR));
				frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
				return new RecyclerAdapters.SectionViewHolder(frameLayout);
			} else {
				throw new AssertionError();
			}
		}
	}
}
