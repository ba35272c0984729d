/*
 * Builds the form for creating a brivovia and relays user actions to MessageComposePresenter,
 * which calls back through the MessageComposeView methods. In onViewCreated the fragment gives the
 * list a layout manager and asks the presenter to load. The presenter answers through
 * showSheetContent, which builds the whole form as a single RecyclerView item whose rows depend on
 * a preset number. Row widgets are kept in fields so later presenter callbacks can update them.
 * Theme and language pickers are opened for a result, and the result is routed back to the
 * presenter. A location is taken from a cached fix, the providers' last known fix, or a one-off
 * update request behind a progress dialog.
 */
package app.compose;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import language.LanguageFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.TextInputDialog;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.widget.CheckableItemView;
import com.cyvevo.ondjoss.widget.DualTextRow;
import com.cyvevo.ondjoss.widget.IconListItemView;
import com.cyvevo.ondjoss.widget.MessageBar;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.base.Navigator;
import app.base2.RecyclerFragment;
import app.chat.message.Chat;
import app.chat.message.User;
import app.permission.RuntimePermissions;
import app.themes.ThemesFragment;
import app.ui.SectionHeaderView;
import app.util.AvatarUtils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;
import app.util.ThemeColors;
import app.util.Fonts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.ui.DividerView;

public class CreateBrivoviaFragment extends RecyclerFragment implements MessageComposeView {

	/**
	 * Exists only for preset 0; the show* callbacks null-check this and the other row fields
	 * because presets that leave a row out never create it.
	 */
	private CheckableItemView mapRow;
	private MessageComposePresenter presenter;
	private IconListItemView themesRow;
	private IconListItemView pinnedRow;
	private DualTextRow languageRow;
	private EditText subjectInput;
	private LinearLayoutManager layoutManager;
	/**
	 * A fix received from live updates, paired with lastLocationTime (wall-clock millis when it
	 * arrived); getCurrentLocation uses both to decide whether the fix is still fresh.
	 */
	private Location lastLocation;
	private long lastLocationTime;
	/**
	 * Fetched once in onCreate and shared by the update request, the listener removal and the
	 * last-known lookups.
	 */
	private LocationManager locationManager;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Bundle inputBundle = getArguments();
		// The presenter is created before any view exists, so it must not need views until
		// loadData runs in onViewCreated.
		presenter = new MessageComposePresenter(this, inputBundle);
		locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
		setHasOptionsMenu(true);
		setTitleRes2(R.string.new_brivovia);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		MenuItem menuItem = menu.add(R.string.brivovia_menu_create)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
				.setIcon(R.drawable.ic_done_white_24dp)
				.setOnMenuItemClickListener(item -> {
					onCreateMenuItemClick(item);
					return true;
				});
		if (presenter.isDarkTheme()) {
			// mutate() gives this item its own icon state, so tinting it black for the dark theme
			// does not recolour other users of the same drawable.
			menuItem.getIcon().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The return value is ignored; the menu listener returns true itself after calling this
	 * method.
	 */
	private boolean onCreateMenuItemClick(MenuItem item) {
		presenter.send();
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		// The layout manager is kept in a field because showEmptyTextError scrolls through it, and
		// it is set before loadData so the list can lay out any adapter the presenter causes to be
		// set.
		layoutManager = new LinearLayoutManager(requireContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setBackgroundColor(ThemeColors.getColor(ThemeColors.windowBackground));
		// Animations are turned off; the form is a single static item, so there is no change to
		// animate.
		recyclerView.setItemAnimator(null);
		presenter.loadData();
	}

	@Override
	public void returnResult(byte[] initialTheme, int requestCode) {
		Bundle extras = new Bundle();
		extras.putByteArray("current", initialTheme);
		Navigator.startForResult(requireContext(),
				ThemesFragment.class,
				extras, requestCode, this);
	}

	@Override
	public void onDataReceived(int requestCode, boolean success, Bundle extras) {
		super.onDataReceived(requestCode, success, extras);
		// Every picker result, whether themes or language (request code 3), is passed to the
		// presenter, which tells them apart by requestCode.
		presenter.onResult(success, requestCode, extras);
	}

	@Override
	public void showCaption(CharSequence unwrappedCaption) {
		if (pinnedRow != null) {
			pinnedRow.setSubtitle(unwrappedCaption);
		}
	}

	/**
	 * Finishes with a success result. The extras carry "access_hash" only
	 * when one is given; otherwise the extras are null.
	 */
	@Override
	public void finishWithResult(String accessHash) {
		Intent intent = null;
		if (accessHash != null) {
			intent = new Intent();
			intent.putExtra("access_hash", accessHash);
		}
		dispatchResult(true, intent != null ? intent.getExtras() : null);
		Navigator.close(this);
	}

	@Override
	public void showEmptyTextError() {
		if (subjectInput != null) {
			subjectInput.setError(getString(R.string.field_required));
			KeyboardUtils.showKeyboard(subjectInput, requireContext());
			if (layoutManager != null) {
				// Position 0 is the only item, because the whole form is one list row, so this
				// brings the top of the form, where the subject field sits, into view.
				layoutManager.scrollToPositionWithOffset(0, 0);
			}
		}
	}

	@Override
	public void showLanguageCode(String code) {
		Bundle extras = new Bundle();
		extras.putString("current", code);
		// Request code 3 marks the language picker; the presenter receives it back in onResult and
		// tells it apart from the themes request.
		Navigator.startForResult(requireContext(), LanguageFragment.class, extras, 3, this);
	}

	@Override
	public void showCaptionEditor(CharSequence partialText, Consumer<CharSequence> consumer) {
		TextInputDialog dialog = new TextInputDialog(requireContext());
		// The pinned text editor allows several lines, up to 10 visible, unlike the single-line
		// subject field.
		dialog.getInput().setSingleLine(false);
		dialog.getInput().setMaxLines(10);
		dialog.setTitle(R.string.brivovia_pinned_text);
		dialog.getInput().setText(partialText);
		dialog.getInput().setFlags(256);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			dialog.getInput().setExtendMenuDelegate(menu -> dialog.getInput().fillExtendMenu(menu, false));
		} else {
			dialog.getInput().setExtendMenuEnabled(false);
		}
		if (partialText != null) {
			// Places the cursor after the existing text so editing continues at the end; null text
			// leaves the default cursor.
			dialog.getInput().setSelection(partialText.length());
		}
		dialog.getCancelButton().setOnClickListener(v -> dialog.dismiss());
		dialog.getConfirmButton().setOnClickListener(v -> {
			// The consumer gets the trimmed text, so leading and trailing whitespace never reaches
			// the presenter.
			consumer.accept(dialog.getInput().getTextTrimmed());
			dialog.dismiss();
		});
		dialog.show();
	}

	@Override
	public void showNotConnected() {
		DialogBuilder.create(requireContext()).setMessage(R.string.not_connected)
				.setTitle(R.string.error_occur)
				.setPositiveButton("OK", null).setCancelable(true).show();
	}

	@Override
	public void showLocationState(boolean hasLocation) {
		// Only updates the switch when its state differs from the presenter's, which avoids
		// calling setChecked with a value the row already has.
		if (mapRow != null && mapRow.isChecked() != hasLocation) {
			mapRow.setChecked(hasLocation);
		}
	}

	@Override
	public void showThemeNamesText(String combinedThemeName) {
		if (themesRow != null) {
			themesRow.setSubtitle(combinedThemeName);
		}
	}

	@Override
	public void showLanguageName(String languageName) {
		if (languageRow != null) {
			languageRow.bind(getString(R.string.language), languageName, true);
		}
	}

	@Override
	public DialogInterface showProgressDialog(Runnable onCancel) {
		ProgressDialog dialog = new ProgressDialog(requireContext());
		dialog.setMessage(getString(R.string.brivovia_fetching_link));
		// The back key and the Cancel button both cancel the dialog, which runs onCancel; a touch
		// outside does nothing. The caller may dismiss the returned dialog instead, and a plain
		// dismiss does not run onCancel.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog1, which) -> dialog.cancel());
		dialog.setOnCancelListener(dialog1 -> onCancel.run());
		dialog.show();
		return dialog;
	}

	@Override
	public void requestLocation(Consumer<Location> consumer) {
		// With location services off, the consumer gets null at once and the dialog only offers to
		// open system settings; no location is delivered after the user returns.
		if (Utils.isLocationEnabled()) {
			// Either fine or coarse permission is enough for the later steps, which check for at
			// least one of them.
			RuntimePermissions.withFragment(this)
					.permissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
					.rationale(getString(R.string.requires_location_information_in_order_to_attach_a_location))
					.onGranted(() -> {
						onLocationGranted(consumer);
					})
					.onDenied(() -> {
						acceptNullLocation(consumer);
					}).request();
		} else {
			consumer.accept(null);
			DialogBuilder.create(requireContext()).setTitle(R.string.location_disabled)
					.setMessage(R.string.location_disabled_desc)
					.setNegativeButton(R.string.cancel, null)
					.setCancelable(true)
					.setPositiveButton(R.string.yes, (dialog, which) -> {
						dialog.dismiss();
						openLocationSettings();
					}).show();
		}
	}

	private void openLocationSettings() {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	private static void acceptNullLocation(Consumer<Location> consumer) {
		consumer.accept(null);
	}

	private void onLocationGranted(Consumer<Location> consumer) {
		requestLocationUpdates(consumer);
	}

	/**
	 * Tries a cached or last known fix first and only falls back to live updates when neither
	 * exists.
	 */
	private void requestLocationUpdates(Consumer<Location> consumer) {
		Location location = getCurrentLocation();
		if (location != null) {
			consumer.accept(location);
			return;
		}
		// The second check guards the live request itself: if neither fine nor coarse permission
		// is held, the consumer gets null and no dialog is shown.
		if (ContextCompat.checkSelfPermission(requireContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(requireContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			consumer.accept(null);
			return;
		}
		ProgressDialog dialog = new ProgressDialog(requireContext());
		dialog.setMessage(getString(R.string.please_wait__));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// The same listener is registered with both GPS and network providers, so whichever
		// delivers first completes the request.
		LocationListener listener = fix -> onLocationReceived(consumer, dialog, fix);
		// Updates are requested at most every 60000 ms and 100 m, but only the first fix matters,
		// since handling it dismisses the dialog.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, listener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, listener);
		// Both cancel and dismiss remove the listener, so updates stop when a fix arrives (which
		// dismisses) or when the user cancels. After a cancel the consumer is not called.
		dialog.setOnCancelListener(dialog1 -> locationManager.removeUpdates(listener));
		dialog.setOnDismissListener(dialog1 -> locationManager.removeUpdates(listener));
		dialog.show();
	}

	private void onLocationReceived(Consumer<Location> consumer, ProgressDialog dialog, Location location) {
		lastLocation = location;
		// Stamping the time here is what lets getCurrentLocation reuse this fix for the next hour.
		lastLocationTime = System.currentTimeMillis();
		if (consumer != null) {
			consumer.accept(lastLocation);
		}
		// Dismissing triggers the dismiss listener, which unregisters the shared listener from
		// both providers.
		dialog.dismiss();
	}

	private Location findLastKnownLocation() {
		if (ContextCompat.checkSelfPermission(requireContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(requireContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		// Only enabled providers are asked, in the order the system returns them, and the first
		// non-null last known fix wins; if none has one, null is returned.
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	public Location getCurrentLocation() {
		if (lastLocation != null) {
			// A received fix is reused for an hour, then the providers' last known one is preferred
			if (System.currentTimeMillis() - lastLocationTime < TimeUnit.MINUTES.toMillis(60)) {
				return lastLocation;
			}
			Location lastLocation = findLastKnownLocation();
			// The local variable shadows the field. Example: a fix stored 90 minutes ago is older
			// than 60 minutes, so a provider's last known fix is returned if one exists; if none
			// exists, the 90-minute-old stored fix is returned rather than null.
			return lastLocation == null ? this.lastLocation : lastLocation;
		} else {
			return findLastKnownLocation();
		}
	}

	/**
	 * Builds every row eagerly into one vertical LinearLayout. Preset 1 makes the subject
	 * optional, preset 0 alone adds the map row, and presets 0 and 2 add the themes and language
	 * rows. The preset also selects the header tile through buildTile.
	 */
	private RecyclerView.Adapter<RecyclerView.ViewHolder> buildContent(int preset, Chat chat, ArrayList<User> invited) {
		LinearLayout linearLayout = new LinearLayout(requireContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout headerLayout = buildTile(preset, chat, invited);
		linearLayout.addView(headerLayout, LayoutParamsFactory.createLinearWithMargins(MATCH_PARENT, WRAP_CONTENT, 0, Utils.dp(16), 0, Utils.dp(16), Utils.dp(16)));

		DividerView dividerView1 = new DividerView(requireContext());
		linearLayout.addView(dividerView1, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));

		MessageBar messageBar = new MessageBar(requireContext());
		linearLayout.addView(messageBar, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
		messageBar.setText(R.string.brivovia_settings);

		TextInputLayout inputLayout = (TextInputLayout)
				getLayoutInflater().inflate(R.layout.view_input_with_field, linearLayout, false);
		linearLayout.addView(inputLayout,
				LayoutParamsFactory.createLinearWithMargins(MATCH_PARENT, WRAP_CONTENT, 0, Utils.dp(16), 0, Utils.dp(16), 0));
		inputLayout.setCounterEnabled(true);
		// The counter only shows the count against 56; TextInputLayout's counter does not by
		// itself stop longer input.
		inputLayout.setCounterMaxLength(56);
		subjectInput = inputLayout.getEditText();
		subjectInput.setSingleLine();
		subjectInput.setHint(preset == 1 ? R.string.subject_optional : R.string.subject);
		subjectInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		subjectInput.setTypeface(Fonts.regular());
		inputLayout.setTypeface(Fonts.regular());
		// The field is made non-focusable, so a tap runs onSubjectClick rather than focusing
		// normally.
		subjectInput.setFocusable(false);
		subjectInput.setFocusableInTouchMode(false);
		subjectInput.setOnClickListener(this::onSubjectClick);
		subjectInput.setHintTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
		subjectInput.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
		subjectInput.setInputType(InputType.TYPE_CLASS_TEXT);

		subjectInput.setMaxLines(1);
		// Every edit is pushed to the presenter immediately, so the presenter always holds the
		// current subject without reading the field back.
		subjectInput.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				presenter.setMessageText(s);
			}
		});

		SectionHeaderView subjectDesc = new SectionHeaderView(requireContext());
		linearLayout.addView(subjectDesc, LayoutParamsFactory.createLinearWithMargins(MATCH_PARENT, WRAP_CONTENT, 0, 0, Utils.dp(12), 0, 0));
		subjectDesc.setText(getString(preset == 1 ? R.string.brivovia_subject_optional_text_desc
				: R.string.brivovia_subject_require_text_desc));

		pinnedRow = new IconListItemView(requireContext(), false);
		linearLayout.addView(pinnedRow, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
		pinnedRow.bindWithoutIcon(getString(R.string.brivovia_pinned_text), getString(R.string.none), false);
		pinnedRow.setOnClickListener(this::onPinnedClick);

		SectionHeaderView pinnedTextDesc = new SectionHeaderView(requireContext());
		linearLayout.addView(pinnedTextDesc, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
		pinnedTextDesc.setText(getString(R.string.brivovia_pinned_text_desc));

		CheckableItemView anonymousRow = new CheckableItemView(requireContext());
		linearLayout.addView(anonymousRow, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
		anonymousRow.bind(getString(R.string.brivovia_new_participants_can_speak), false, null, null);

		SectionHeaderView anonymousDesc = new SectionHeaderView(requireContext());
		linearLayout.addView(anonymousDesc, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
		anonymousDesc.setText(getString(R.string.brivovia_new_participants_can_speak_desc_off));

		CheckableItemView silentRow = new CheckableItemView(requireContext());
		linearLayout.addView(silentRow, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
		silentRow.bind(getString(R.string.brivovia_raise_hand), true, null, null);
		// The initial check is set before the listener is attached, so this starting value is not
		// reported through onRaiseHandChanged.
		silentRow.setChecked(true);

		// The listener is attached before the initial setChecked below, so a preset that starts
		// checked goes through the same path as a user tap: the presenter is told, the raise-hand
		// row is hidden and the description switches.
		anonymousRow.setOnCheckedChangeListener((btn, isChecked) ->
				onNewParticipantsChecked(silentRow, anonymousDesc, btn, isChecked));

		silentRow.setOnCheckedChangeListener((btn, isChecked) ->
				onRaiseHandChanged(btn, isChecked));

		// Only preset 0 starts with new participants unable to speak; every other preset starts
		// checked.
		anonymousRow.setChecked(preset != 0);

		if (preset == 0) {
			mapRow = new CheckableItemView(requireContext());
			linearLayout.addView(mapRow, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
			mapRow.bind(getString(R.string.brivovia_show_on_map), false, null, null);
			mapRow.setOnCheckedChangeListener((buttonView, isChecked) -> onShowOnMapChanged(buttonView, isChecked));
			// The map switch starts off; turning it on asks the presenter, which later reports the
			// outcome through showLocationState.
			mapRow.setChecked(false);

			SectionHeaderView mapDesc = new SectionHeaderView(requireContext());
			linearLayout.addView(mapDesc, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
			mapDesc.setText(getString(R.string.brivovia_show_on_map_desc));
		}

		if (preset == 0 || preset == 2) {
			themesRow = new IconListItemView(requireContext(), false);
			linearLayout.addView(themesRow, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
			themesRow.bindWithoutIcon(getString(R.string.brivovia_themes), getString(R.string.none), true);
			themesRow.setOnClickListener(v -> onThemesClick(v));

			languageRow = new DualTextRow(requireContext());
			linearLayout.addView(languageRow, LayoutParamsFactory.createLinear(MATCH_PARENT, WRAP_CONTENT));
			// The initial language name comes straight from the presenter; showLanguageName
			// rebinds it after the user picks another one.
			languageRow.bind(getString(R.string.language), presenter.getLanguageName(),
					true);
			languageRow.setOnClickListener(v -> onLanguageClick(v));
		}

		MaterialButton createButton = new MaterialButton(linearLayout.getContext());
		linearLayout.addView(createButton, LayoutParamsFactory.createLinearWithMargins(MATCH_PARENT, Utils.dp(64),
				0, Utils.dp(16), Utils.dp(16), Utils.dp(16), 0));
		createButton.setMinHeight(Utils.dp(56));
		createButton.setTypeface(Fonts.bold());
		createButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		createButton.setText(R.string.create_the_brivovia);
		createButton.setCornerRadius(Utils.dp(12));
		createButton.setAllCaps(false);
		createButton.setOnClickListener(v -> onCreateClick(v));
		// The whole form is shown as a single list item
		return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
				final ViewGroup.MarginLayoutParams p2 = new RecyclerView.LayoutParams(
						MATCH_PARENT, WRAP_CONTENT);
				p2.topMargin = Utils.dp(16);
				p2.bottomMargin = Utils.dp(16);
				// RecyclerView needs RecyclerView.LayoutParams on its children, so the layout's
				// params are replaced here, adding 16dp above and below.
				linearLayout.setLayoutParams(p2);
				return new ItemViewHolder(linearLayout);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {

			}

			@Override
			public int getItemCount() {
				return 1;
			}
		};
	}

	private void onCreateClick(View v) {
		// Does the same as the toolbar's done action.
		presenter.send();
	}

	private void onThemesClick(View v) {
		presenter.returnThemes();
	}

	private void onLanguageClick(View v) {
		presenter.showCurrentLanguage();
	}

	private void onSubjectClick(final View view) {
		KeyboardUtils.showKeyboard(subjectInput, requireContext());
	}

	private void onShowOnMapChanged(CompoundButton v, boolean isChecked) {
		presenter.onLocationPermission(isChecked);
	}

	private void onPinnedClick(View v) {
		presenter.editCaption();
	}

	private void onRaiseHandChanged(CompoundButton silentRow, boolean isChecked) {
		presenter.setSilent(isChecked);
	}

	/**
	 * Checking the first switch hides the raise-hand row and swaps the description text;
	 * unchecking shows the row again. The raise-hand state itself is left unchanged.
	 */
	private void onNewParticipantsChecked(CheckableItemView silentRow, SectionHeaderView anonymousDesc, CompoundButton btn, boolean isChecked) {
		presenter.setAnonymous(isChecked);
		silentRow.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		anonymousDesc.setText(getString(isChecked ? R.string.brivovia_new_participants_can_speak_desc_on :
				R.string.brivovia_new_participants_can_speak_desc_off));
	}

	/**
	 * Builds the header card. The mode indexes both the icon and colour arrays and picks the title
	 * and description; modes outside 0 to 4 reach the default case and throw.
	 */
	private FrameLayout buildTile(int mode, Chat chat, ArrayList<User> users) {
		int[] icons = new int[]{R.drawable.outline_hub_black_36,
				R.drawable.outline_groups_black_36,
				R.drawable.outline_contacts_black_36, R.drawable.outline_lock_black_36,
				R.drawable.round_link_black_36, R.drawable.outline_calendar_month_black_36};
		// Dark theme uses the deeper shades (500, or 700 for amber), light theme the 300 shades.
		int[] colors = new int[]{presenter.isDarkTheme() ? R.color.green_500 :
				R.color.green_300,
				presenter.isDarkTheme() ? R.color.blue_500 :
						R.color.blue_300,
				presenter.isDarkTheme() ? R.color.purple_500 :
						R.color.purple_300,
				presenter.isDarkTheme() ? R.color.amber_700 :
						R.color.amber_300,
				presenter.isDarkTheme() ? R.color.teal_500 :
						R.color.teal_300,
				presenter.isDarkTheme() ? R.color.brown_500 :
						R.color.brown_300};
		FrameLayout headerLayout = new FrameLayout(requireContext());
		headerLayout.setBackground(ThemeColors.createRoundedBackground(Utils.dp(8),
				ThemeColors.getColor(ThemeColors.cardBackground)));

		// Image view clipped to rounded corners
		AppCompatImageView imageView = new AppCompatImageView(requireContext()) {
			private final Path clipPath = new Path();
			private final RectF bounds = new RectF();

			@Override
			protected void onDraw(Canvas canvas) {
				// Clips drawing to the rounded path built in onSizeChanged, then restores the
				// canvas so later drawing is not clipped.
				int save = canvas.save();
				canvas.clipPath(clipPath);
				super.onDraw(canvas);
				canvas.restoreToCount(save);
			}

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				clipPath.reset();
				bounds.set(0, 0, w, h);
				// The path is rebuilt on every size change so the 6dp corner rounding always
				// matches the current bounds.
				clipPath.addRoundRect(bounds, Utils.dp(6), Utils.dp(6), Path.Direction.CW);
				clipPath.close();
			}
		};
		headerLayout.addView(imageView, LayoutParamsFactory.createFrame(Utils.dp(40), Utils.dp(40),
				Gravity.START | Gravity.TOP, Utils.dp(12), Utils.dp(12), 0, 0));
		int color;
		// Without a chat photo, a tinted mode icon is shown; otherwise an avatar placeholder is
		// drawn first and Glide replaces it once the photo loads.
		if (chat == null || Utils.isEmpty(chat.getPhotoUrl())) {
			color = ContextCompat.getColor(requireContext(), colors[mode]);
			imageView.setPadding(Utils.dp(6), Utils.dp(6), Utils.dp(6), Utils.dp(6));
			Drawable drawable = ContextCompat.getDrawable(requireContext(), icons[mode]);
			drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

			imageView.setImageDrawable(drawable);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setColorFilter(color);
			// The mask keeps the colour's RGB and ANDs its alpha with 0x20; an opaque colour
			// (alpha 0xFF) ends up with alpha 0x20, a faint tint behind the icon.
			imageView.setBackground(ThemeColors.createRoundedBackground(Utils.dp(6), color & 0x20ffffff));
		} else {
			Bitmap bitmap = AvatarUtils.createPlaceholder(chat.title, chat.avatarKey, Utils.dp(40));
			imageView.setImageBitmap(bitmap);
			// DiskCacheStrategy.ALL caches both the original download and the resized image on
			// disk.
			com.bumptech.glide.Glide.with(imageView)
					.load(chat.getPhotoUrl())
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(imageView);
		}
		TextView titleView = new TextView(requireContext());
		headerLayout.addView(titleView, LayoutParamsFactory.createFrame(MATCH_PARENT, WRAP_CONTENT, Gravity.START | Gravity.TOP,
				Utils.dp(64), Utils.dp(12), Utils.dp(12), 0));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
		titleView.setIncludeFontPadding(false);
		titleView.setTypeface(Fonts.medium());
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setSingleLine();

		TextView desc = new TextView(requireContext());
		headerLayout.addView(desc, LayoutParamsFactory.createFrame(MATCH_PARENT, WRAP_CONTENT, Gravity.START | Gravity.TOP,
				Utils.dp(64), Utils.dp(36), Utils.dp(10), Utils.dp(12)));
		desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		desc.setTextColor(ThemeColors.getColor(ThemeColors.textSecondary));
		desc.setTypeface(Fonts.regular());
		desc.setEllipsize(TextUtils.TruncateAt.END);
		String titleString;
		String descString;
		switch (mode) {
			case 0:
				titleString = getString(R.string.public_brivovia);
				descString = getString(R.string.public_brivovia_desc);
				break;
			case 1:
				titleString = chat.title;
				descString = getString(R.string.chat_brivovia_desc);
				break;
			case 2:
				titleString = getString(R.string.my_contact_brivovia);
				descString = getString(R.string.my_contact_brivovia_desc);
				break;
			case 3:
				StringBuilder names = new StringBuilder();
				// Joins invited users' display names with ", ", so two users A and B give "A, B",
				// which fills the description's format argument.
				for (User user : users) {
					if (names.length() != 0) {
						names.append(", ");
					}
					names.append(user.getDisplayName());
				}
				titleString = getString(R.string.invite_brivovia);
				descString = getString(R.string.invite_brivovia_desc, names.toString());
				break;
			case 4:
				titleString = getString(R.string.linked_brivovia);
				descString = getString(R.string.linked_brivovia_desc);
				break;
			default:
				throw new AssertionError("BAD state");
		}
		titleView.setText(titleString);
		desc.setText(descString);
		return headerLayout;
	}

	@Override
	public void showSheetContent(int mode, Chat chat, ArrayList<User> users) {
		// Each call builds a new form and replaces the adapter, recreating all row fields for the
		// given mode.
		recyclerView.setAdapter(buildContent(mode, chat, users));
	}
}
