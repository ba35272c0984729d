/*
 * Builds and runs the document picker screen: a file list, an empty or loading message, a search
 * action, a browse action that opens the system file chooser, and a bottom bar that slides in
 * during multi-selection. The views are built in code in populateLayout and wired in
 * onViewCreated. Only after that does the presenter start loading, so the adapter exists when
 * results arrive. Taps, long presses, search text, the bar's buttons and back presses go to the
 * presenter, which calls back through DocumentPickerView to change what is shown. Selected files
 * live in the adapter's selectedItems set, while the presenter holds the selection-mode flag that
 * row binding reads.
 */
package documents.picker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ContainerBaseFragment;
import app.ui.ChatRowView;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

public class DocumentPickerFragment extends ContainerBaseFragment implements DocumentPickerView, BackHandler {
	private DocumentPickerPresenter<DocumentPickerView> presenter;
	private ODRecyclerView documentList;
	private TextView emptyText;
	/**
	 * Created in onViewCreated; refreshItem, setSelectionMode, the click handlers and
	 * bindViewHolder use it directly, so they assume the view has been created.
	 */
	private FileListAdapter adapter;
	/**
	 * Selection toolbar, 57dp tall. It is hidden by translating it down by its own height and
	 * springs back to 0 while selection mode is on.
	 */
	private FrameLayout bottomBar;
	private TextView selectionText;
	private ImageButton closeButton;
	private ImageButton sendButton;

	/**
	 * Styles the SearchView's inner EditText, found by its AppCompat id, with the app font, theme
	 * colors and no padding. The submit button stays off because filtering runs on every text
	 * change.
	 */
	private SearchView createSearchView() {
		SearchView searchView = new SearchView(requireContext());
		searchView.setSubmitButtonEnabled(false);

		EditText searchText = searchView.findViewById(R.id.search_src_text);
		searchText.setHint(R.string.action_search);
		searchText.setTypeface(Fonts.getRegular());
		searchText.setPadding(0, 0, 0, 0);
		searchText.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
		searchText.setHintTextColor(ColorUtils.getColor(R.color.grey_500));

		return searchView;
	}

	/**
	 * Puts the list into an Intent only to get a Bundle holding it under
	 * "extra_selected_documents". It sends that as a successful result and then closes the screen,
	 * for both a single confirmed file and a multi-selection.
	 */
	@Override
	public void onDocumentsSelected(ArrayList<FileItem> documents) {
		Intent result = new Intent();
		result.putParcelableArrayListExtra("extra_selected_documents", documents);

		dispatchResult(true, result.getExtras());
		Navigator.finish(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both ids default to 0, which the presenter treats as absent; getArguments() must not be
		// null here.
		long chatId = getArguments().getLong("chat_id", 0);
		int recipientId = getArguments().getInt("recipient_id", 0);
		presenter = new DocumentPickerPresenter<>(this, chatId, recipientId);
		setHasOptionsMenu(true);
		setTitleRes2(R.string.documents);
		setSubtitle(getString(R.string.hold_for_multi_selection));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds two always-shown actions: search, whose action view collapses back to an icon until
		// tapped, and browse.
		MenuItem searchMenu = menu.add(R.string.action_search);
		searchMenu.setIcon(R.drawable.ic_search_black_24dp);

		SearchView searchView = createSearchView();
		// Zeroes the edit frame's side margins and clears the plate background so the field sits
		// flush in the toolbar.
		ViewGroup.MarginLayoutParams searchFrameParams = (LinearLayout.LayoutParams) ((LinearLayout) searchView.findViewById(R.id.search_edit_frame)).getLayoutParams();
		searchFrameParams.leftMargin = 0;
		searchFrameParams.rightMargin = 0;
		searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
		searchMenu.setActionView(searchView);
		searchMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				// The adapter gets the query before the presenter replaces its items; with no
				// adapter attached, only the presenter's filter runs.
				FileListAdapter adapter = (FileListAdapter) documentList.getAdapter();
				if (adapter != null)
					adapter.setQuery(query);

				presenter.filterDocuments(query);
				return true;
			}
		});


		searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Hiding the keyboard is deferred through Utils.post instead of running inside the
				// expand callback; returning true lets the expand go ahead.
				Utils.post(()-> hideKeyboard(searchView));
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}

			private void hideKeyboard(SearchView searchView) {
				KeyboardUtils.hideKeyboard(searchView);
			}
		});

		MenuItem browseMenu = menu.add(R.string.browse)
			.setIcon(R.drawable.ic_storage_black_24dp)
			.setOnMenuItemClickListener(this::openFilePicker)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Icons are tinted with ICON_TINT only in the light theme. mutate() gives each menu icon
		// its own drawable state, so the filter does not reach other users of the same resource.
		if (!presenter.isDarkTheme()) {
			int  color = ThemeColors.ICON_TINT;
			searchMenu.getIcon().mutate()
				.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(color), PorterDuff.Mode.SRC_IN));

			browseMenu.getIcon().mutate()
				.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(color), PorterDuff.Mode.SRC_IN));
		}
	}

	/**
	 * Toggles one file in the adapter's selection and rebinds its row if that row is on screen.
	 * findViewHolderForAdapterPosition returns null for an off-screen row, and bindViewHolder
	 * ignores null.
	 */
	public void refreshItem(FileItem file, int position) {
		adapter.toggleSelection(file);
		bindViewHolder(documentList.findViewHolderForAdapterPosition(position));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setSubtitleTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		documentList.setLayoutManager(new LinearLayoutManager(getActivity()));
		documentList.setItemAnimator(null);
		documentList.setHasFixedSize(true);
		documentList.setInstantClick(true);
		// A tap goes to openDocument (send confirmation, or a toggle while selecting); a long
		// press goes to onItemClick (enter selection mode, or a toggle).
		documentList.setOnItemClickListener(this::onDocumentClick);
		documentList.setOnItemLongClickListener(this::onDocumentLongClick);

		// The adapter reports selection changes to the presenter, which ends selection mode when
		// the set empties. The adapter also asks the presenter whether selection mode is on.
		adapter = new FileListAdapter(new ChatRowView.RowSelectionDelegate() {
			@Override
			public void onSelectionChanged(Set<FileItem> selectedItems) {
				presenter.onSelectionChanged(selectedItems);
			}

			@Override
			public boolean isSelectionMode() {
				return presenter.isSelectionMode();
			}
		});

		documentList.setAdapter(adapter);

		emptyText.setTypeface(Fonts.getRegular());

		// Starts the bar below the bottom edge by its full 57dp height, the same target used when
		// selection mode ends.
		bottomBar.setTranslationY(bottomBar.getLayoutParams().height);
		closeButton.setOnClickListener(this::onCloseClick);
		sendButton.setOnClickListener(this::onSendClick);

		// Loading starts last, after the adapter is attached, because showDocuments drops the list
		// when the RecyclerView has no adapter.
		presenter.startLoading();
	}

	/**
	 * Rebinds only the rows currently attached to the RecyclerView, so their highlight and check
	 * state follow the presenter's selection-mode flag.
	 */
	public void refreshAll() {
		for (int i = 0; i < documentList.getChildCount(); i++) {
			View child = documentList.getChildAt(i);
			RecyclerView.ViewHolder holder = documentList.getChildViewHolder(child);
			bindViewHolder(holder);
		}
	}

	@Override
	protected void populateLayout(FrameLayout view, Bundle savedInstanceState, LayoutInflater inflater) {
		// Returning false from hasOverlappingRendering lets the list skip an offscreen buffer when
		// it is drawn with alpha.
		view.addView(documentList = new ODRecyclerView(view.getContext()) {
				@Override
				public boolean hasOverlappingRendering() {
					return false;
				}
			},
			LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		);

		documentList.setVerticalScrollBarEnabled(true);
		documentList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// no results text
		int margin = Utils.dpToPxRounded(64);
		view.addView(emptyText = new TextView(view.getContext()),
			LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP,
				margin, margin, margin, 0));

		emptyText.setGravity(Gravity.CENTER);
		emptyText.setTypeface(Fonts.getRegular());
		emptyText.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));

		// selection toolbar
		view.addView(bottomBar = new FrameLayout(view.getContext()),
			LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(57f), Gravity.BOTTOM));
		bottomBar.setFocusable(true);
		bottomBar.setFocusableInTouchMode(true);

		Context context = view.getContext();

		// The 57dp bar holds a 1dp black line at 10% alpha along its top as a shadow, and a 56dp
		// panel below it.
		View shadow = new View(context);
		shadow.setBackgroundColor(Color.BLACK);
		shadow.setAlpha(0.1f);
		bottomBar.addView(shadow,
			LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(1f), Gravity.TOP));

		LinearLayout container = new LinearLayout(context);
		bottomBar.addView(container,
			LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(56f), Gravity.BOTTOM));
		container.setBackgroundColor(ThemeColors.getColor(ThemeColors.PANEL_BACKGROUND));
		container.setOrientation(LinearLayout.HORIZONTAL);

		// Panel row: a 56dp close button, the count text taking all remaining width by weight 1,
		// then a 56dp send button.
		container.addView(closeButton = new ImageButton(context),
			LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56f), ViewGroup.LayoutParams.MATCH_PARENT));

		ViewCompat.setBackground(closeButton, KeyboardUtils.getSelectorBackground(context));

		closeButton.setImageResource(R.drawable.ic_close_white_24dp);
		closeButton.setColorFilter(ThemeColors.getColor(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN);

		container.addView(selectionText = new TextView(context),
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

		// Clickable with no click listener, so it consumes touches that land on it.
		selectionText.setClickable(true);
		selectionText.setFocusable(true);
		selectionText.setFocusableInTouchMode(true);
		// Long counts stay on one line and are cut with an ellipsis at the end.
		selectionText.setSingleLine();
		selectionText.setMaxLines(1);
		selectionText.setEllipsize(TextUtils.TruncateAt.END);
		selectionText.setTextAppearance(context, R.style.TextAppearance_AppCompat_Subhead);
		selectionText.setTypeface(Fonts.getRegular());
		selectionText.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
		selectionText.setGravity(Gravity.CENTER_VERTICAL);

		container.addView(sendButton = new ImageButton(context),
			LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(56f), ViewGroup.LayoutParams.MATCH_PARENT));

		ViewCompat.setBackground(sendButton, KeyboardUtils.getSelectorBackground(context));

		sendButton.setImageResource(R.drawable.ic_send_24dp);
		sendButton.setColorFilter(ThemeColors.getColor(ThemeColors.ACCENT), PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void showEmptyMessage(int id, String query) {
		emptyText.setVisibility(View.VISIBLE);
		documentList.setVisibility(View.GONE);

		if (query != null) {
			emptyText.setText(getString(id, query));
		} else {
			emptyText.setText(id);
		}
	}

	@Override
	public void showDocuments(List<FileItem> filteredGifs) {
		emptyText.setVisibility(View.GONE);
		documentList.setVisibility(View.VISIBLE);

		FileListAdapter adapter = (FileListAdapter) documentList.getAdapter();

		if (adapter == null) {
			return;
		}

		adapter.setItems(filteredGifs);
	}

	/**
	 * size is both the plural quantity and the format argument; e.g. 3 selects the plural form for
	 * 3 and fills it in with 3.
	 */
	public void showSelectedCount(int size) {
		selectionText.setText(getResources()
			.getQuantityString(R.plurals._d_document_selected_s, size, size));
	}

	@Override
	public void setSelectionMode(boolean selectionMode, FileItem initiatedSelectionItem) {
		if (slideAnimator != null) {
			slideAnimator.cancel();
		}

		adapter.selectedItems.clear();

		if (selectionMode) {
			slideAnimator = new SpringAnimation(bottomBar, DynamicAnimation.TRANSLATION_Y, 0);
			adapter.toggleSelection(initiatedSelectionItem);
		} else {
			slideAnimator = new SpringAnimation(bottomBar, DynamicAnimation.TRANSLATION_Y,
				bottomBar.getLayoutParams().height);
		}

		presenter.setSelectionMode(selectionMode);

		// A damping ratio of 1 is critical damping, so the bar settles without bouncing; 1500 is
		// the library's medium stiffness.
		slideAnimator.getSpring().setDampingRatio(1.0f);
		slideAnimator.getSpring().setStiffness(1500);
		// The end listener clears the field; the update listener resizes the list's bottom padding
		// on every frame.
		slideAnimator.addEndListener(this::onSlideEnd);
		slideAnimator.addUpdateListener(this::onSlideUpdate);
		slideAnimator.start();
	}


	@Override
	public boolean onBackPressed() {
		if (getToolbar() != null && getToolbar().hasExpandedActionView()) {
			getToolbar().collapseActionView();
			return true;
		}

		if (!presenter.clearSelectionIfActive()) {
			dispatchResult(false, null);
			Navigator.finish(this);
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		presenter.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks any app handling ACTION_GET_CONTENT for an openable, on-device file of any type.
	 * Multiple picks are requested on API 18 and up, where EXTRA_ALLOW_MULTIPLE exists. Request
	 * code 1 is the one handleActivityResult checks. With no such app an error is shown, and the
	 * method returns true to mark the click handled.
	 */
	private boolean openFilePicker(MenuItem menuItem) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException ex) {
			showErrorCode(R.string.no_app_found_for_that);
		}

		return true;
	}

	private void onDocumentClick(View view, int position) {
		presenter.openDocument(adapter.getItem(position), position);
	}

	private boolean onDocumentLongClick(View view, int position) {
		presenter.onItemClick(adapter.getItem(position), position);
		return true;
	}

	private void onCloseClick(View view) {
		// Ending selection through the presenter keeps its flag and the bar in step.
		presenter.onCloseSelection();
	}

	private void onSendClick(View view) {
		// Passes the live adapter set; the presenter copies it into a list before confirming.
		presenter.onSendSelected(adapter.selectedItems);
	}

	/**
	 * Runs whether the spring finished or was cancelled, so the field is non-null only while a
	 * spring is still running.
	 */
	private void onSlideEnd(DynamicAnimation properties, boolean isAtEnd, float value, float velocity) {
		slideAnimator = null;
	}

	/**
	 * Sets the list's bottom padding to the visible part of the bar (bar height minus
	 * translation), so the last rows can scroll clear of it. E.g. with a 150px bar, a translation
	 * of 150 gives 0 padding, 50 gives 100 and 0 gives 150.
	 */
	private void onSlideUpdate(DynamicAnimation properties, float value, float velocity) {
		int height = (int) (bottomBar.getLayoutParams().height - value);
		documentList.setPadding(documentList.getPaddingLeft(),
			documentList.getPaddingTop(),
			documentList.getPaddingRight(),
			height);
	}

	/**
	 * Every holder is assumed to be an ItemViewHolder, and the highlight always follows selection
	 * mode. The check is true only in selection mode for an item in selectedItems. A row already
	 * checked that should stay checked is left untouched. Every other case sets the check, which
	 * also unchecks rows when the mode ends.
	 */
	private void bindViewHolder(RecyclerView.ViewHolder holder) {
		if (holder == null) return;

		FileListAdapter.ItemViewHolder item = (FileListAdapter.ItemViewHolder) holder;
		item.setHighlighted(presenter.isSelectionMode());

		boolean isChecked = false;
		if (presenter.isSelectionMode()) {
			FileItem selectedItem = adapter.getItem(item.getAdapterPosition());
			isChecked = adapter.selectedItems.contains(selectedItem);
			if (isChecked && item.isChecked()) {
				return;
			}
		}

		item.setChecked(isChecked);
	}

	/**
	 * The spring currently moving the bar, or null when none is running.
	 */
	private SpringAnimation slideAnimator;
}
