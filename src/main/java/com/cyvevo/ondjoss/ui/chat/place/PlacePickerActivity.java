/*
 * Hosts a place picker: a map with a fixed center marker, a bottom card for the current location,
 * a list of nearby places, and a search mode with its own result list. It finishes with the chosen
 * text as its result. onCreate binds the views, builds the presenter and styles the screen. Input
 * from the map, list rows, menu and search box goes to the presenter, which calls back the
 * PlacePickerView methods here to change visibility, text, camera and marker animation. The
 * googleMap field stays null until Y6 receives it, and light-theme styling runs only when the
 * presenter's isDarkTheme() is false.
 */
package com.cyvevo.ondjoss.ui.chat.place;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.b;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.base.activity.BaseActivity;
import com.cyvevo.ondjoss.components.PlaceDividerDecoration;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.widget.CustomMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Objects;

/**
 * Acts as the view half of a view and presenter pair: besides the two list adapters it keeps no
 * place data, only the widgets and the map handle that presenter callbacks drive.
 */
public class PlacePickerActivity extends BaseActivity implements PlacePickerView, f_2 {

    AppBarLayout appBar;

    CardView bottomCard;

    Toolbar toolbar;

    /**
     * Each activity lifecycle callback below calls super and then one method of this map widget,
     * and its drag listener reports to the presenter.
     */
    CustomMap mapView;

    /**
     * The shadow and center marker stay fixed over the map; only animateMarkerUp and
     * animateMarkerDown move them.
     */
    ImageView markerShadow;

    ImageView markerCenter;

    FloatingActionButton myLocationFab;

    RecyclerView nearestList;

    ProgressBar nearestProgress;

    TextView nearestError;

    /**
     * toggleSearchMode shows searchContainer and mapsContainer one at a time.
     */
    private View searchContainer;
    private View mapsContainer;

    private RecyclerView searchList;
    private ProgressBar searchProgress;
    private TextView searchEmpty;

    private TextView placeTitle;
    private TextView placeSubtitle;
    private ImageButton placeIcon;

    /**
     * Created in onCreate before setupViews, which already asks it for the theme.
     */
    private PlacePickerPresenter<PlacePickerView> presenter;
    /**
     * Null until Y6 stores it; setMapType, moveCamera and onPause check for null, so those calls
     * do nothing before the map arrives.
     */
    private c googleMap;

    /**
     * Wired to the floating button in onCreateOptionsMenu, not in setupViews.
     */
    private void onMyLocationClicked(View view) {
        presenter.onMyLocationClick();
    }

    /**
     * Returning true marks the menu click as handled.
     */
    private boolean onMapTypeItemClicked(MenuItem item) {
        presenter.showMapTypes();
        return true;
    }

    /**
     * Styles the toolbar and bottom card, connects both lists to adapters whose row clicks reach
     * presenter.onPlaceSelected, and recolors widgets when the theme is light.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void setupViews() {
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).v(true);
        // Assumes the toolbar's first child is its title TextView; any other child type fails the
        // cast.
        TextView titleView = (TextView) toolbar.getChildAt(0);
        titleView.setTypeface(FontUtils.titleTypeface());

        placeTitle.setTypeface(FontUtils.regularTypeface());
        placeSubtitle.setTypeface(FontUtils.regularTypeface());

        nearestList.setHasFixedSize(true);
        NearestPlacesAdapter adapter = new NearestPlacesAdapter(json -> {
            onNearestPlaceSelected(json);
        });
        nearestList.setLayoutManager(new LinearLayoutManager(this));
        nearestList.setAdapter(adapter);
        // Picks the divider drawable by theme: R.drawable.divider when isDarkTheme() is true,
        // R.drawable.divider_dark otherwise. The value is passed as the decoration's second
        // argument.
        int rightPadding = presenter.isDarkTheme()
                ? R.drawable.divider
                : R.drawable.divider_dark;
        PlaceDividerDecoration decoration = new PlaceDividerDecoration(this, rightPadding, 72, 0, 2);
        nearestList.i(decoration);

        // Tapping the bottom card row asks the presenter to act on the location shown there.
        View placesItem = findViewById(R.id.place_item_container);
        placesItem.setOnClickListener(v -> onPlaceItemClicked(v));

        searchList.setHasFixedSize(true);
        PlaceSearchAdapter adapter1 = new PlaceSearchAdapter(json -> {
            onSearchResultSelected(json);
        });
        searchList.setAdapter(adapter1);

        // mutate() gives this view its own drawable state, so the filter does not spread to other
        // views sharing the same background resource.
        placeIcon.getBackground().mutate().setColorFilter(ThemeColors.iconTint, PorterDuff.Mode.SRC_IN);

        // Everything in this block runs only for the light theme; the dark theme keeps the
        // layout's own colors.
        if (!presenter.isDarkTheme()) {
            appBar.setBackgroundColor(ThemeColors.resolve(ThemeColors.appBarColor));
            toolbar.setTitleTextColor(ThemeColors.resolve(ThemeColors.primaryText));
            nearestError.setTextColor(ThemeColors.resolve(ThemeColors.primaryText));
            searchEmpty.setTextColor(ThemeColors.resolve(ThemeColors.primaryText));
            // Replaces the iconTint filter set just above with the accent color.
            placeIcon.getBackground()
                    .mutate()
                    .setColorFilter(new PorterDuffColorFilter(
                            ThemeColors.resolve(ThemeColors.accentColor),
                            PorterDuff.Mode.SRC_IN));
            placeTitle.setTextColor(ThemeColors.resolve(ThemeColors.primaryText));
            placeSubtitle.setTextColor(ThemeColors.resolve(ThemeColors.secondaryText));

            myLocationFab.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ThemeColors.resolve(ThemeColors.accentColor)));
            myLocationFab.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);

            markerCenter.setColorFilter(new PorterDuffColorFilter(
                    ThemeColors.resolve(ThemeColors.accentColor),
                    PorterDuff.Mode.SRC_IN));
            bottomCard.findViewById(R.id.bottom_card_head_divider)
                    .setBackgroundColor(
                            ThemeColors.resolve(ThemeColors.dividerColor.getColor()));
            int backgroundColor = ThemeColors.resolve(ThemeColors.backgroundColor);
            getWindow().getDecorView().setBackgroundColor(backgroundColor);

            // The navigation and overflow icons may be absent, hence the null checks before
            // tinting.
            if (toolbar.getNavigationIcon() != null) {
                toolbar.getNavigationIcon()
                        .mutate()
                        .setColorFilter(new PorterDuffColorFilter(
                                ThemeColors.resolve(ThemeColors.iconColor),
                                PorterDuff.Mode.SRC_IN));
            }

            if (toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon()
                        .mutate()
                        .setColorFilter(new PorterDuffColorFilter(
                                ThemeColors.resolve(ThemeColors.iconColor),
                                PorterDuff.Mode.SRC_IN));
            }

            bottomCard.setCardBackgroundColor(ThemeColors.cardBackgroundColor.getColor());
            updateSystemBarColors();
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void Y6(c googleMap) {
        this.googleMap = googleMap;
        googleMap.g(true);
        googleMap.d().b(false);
        googleMap.d().b(false);
        googleMap.d().a(false);
        googleMap.j(reason -> onCameraMoveStarted(reason));
        googleMap.i(() -> onCameraIdle());
        googleMap.h(() -> onCameraMoved());
        googleMap.k(location -> onLocationReceived(location));
        presenter.onMapLoaded(googleMap.b().f);
    }

    private void onLocationReceived(Location location) {
        presenter.onLocationChanged(location);
    }

    /**
     * The reason code is dropped, so every camera start is reported the same way.
     */
    private void onCameraMoveStarted(int reason) {
        presenter.onCameraMoveStarted();
    }

    private void onCameraIdle() {
        // Idle and move both send googleMap.b().f; the presenter tells them apart only by which
        // method is called.
        presenter.onCameraIdle(this.googleMap.b().f);
    }

    private void onCameraMoved() {
        presenter.onCameraMoved(this.googleMap.b().f);
    }

    /**
     * Nearby-list picks and search-result picks both end in presenter.onPlaceSelected, so the
     * presenter gets no sign of which list the row came from.
     */
    private void onNearestPlaceSelected(JSONObject jsonObject) {
        presenter.onPlaceSelected(jsonObject);
    }

    private void onPlaceItemClicked(View view) {
        presenter.onPlaceItemClick();
    }

    /**
     * Dismisses the dialog after the presenter handles the index, so one tap both picks and
     * closes.
     */
    private void onMapTypeSelected(DialogInterface dialogInterface, int i) {
        presenter.onMapTypeSelected(i);
        dialogInterface.dismiss();
    }

    /**
     * Builds the action view for the search menu item. Hint, font, zero padding and text colors
     * are set on its inner text field, found by id.
     */
    private SearchView createSearchView() {
        SearchView searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(false);

        EditText searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setHint(R.string.action_search);
        searchText.setTypeface(FontUtils.regularTypeface());
        searchText.setPadding(0, 0, 0, 0);
        searchText.setTextColor(ThemeColors.resolve(ThemeColors.primaryText));
        searchText.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));
        return searchView;
    }

    private void onSearchResultSelected(JSONObject jsonObject) {
        presenter.onPlaceSelected(jsonObject);
    }

    private void onMapDragged() {
        presenter.onMapDragged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);
        presenter = new PlacePickerPresenter<>(this);
        appBar = findViewById(R.id.app_bar);
        bottomCard = findViewById(R.id.bottom_card_view);
        toolbar = findViewById(R.id.toolbar);
        mapView = findViewById(R.id.map_view);
        markerShadow = findViewById(R.id.marker_shadow_iv);
        markerCenter = findViewById(R.id.marker_center_iv);
        myLocationFab = findViewById(R.id.my_location_fab);
        nearestList = findViewById(R.id.list);
        nearestProgress = findViewById(R.id.progress_bar);
        nearestError = findViewById(R.id.error_display_tv);
        FrameLayout bottomSheet = findViewById(R.id.list_bottom_frame);
        placeTitle = findViewById(R.id.place_row_title_tv);
        placeIcon = findViewById(R.id.place_icon);
        placeSubtitle = findViewById(R.id.place_row_subtitle_tv);

        // mapView receives the saved state first and then this activity as its f_2 target, whose
        // Y6 later receives the map.
        mapView.b(savedInstanceState);
        mapView.a(this);
        mapView.setDragEventListener(() -> onMapDragged());

        searchContainer = findViewById(R.id.place_search_container);
        mapsContainer = findViewById(R.id.maps_container);
        searchList = findViewById(R.id.search_list);
        searchProgress = findViewById(R.id.search_progress);
        searchEmpty = findViewById(R.id.search_empty_view);

        setupViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a map-type item with id 0 and a search item with id 1, both shown always.
        MenuItem mapItem = menu.add(Menu.NONE, 0, Menu.NONE, R.string.map_type)
                .setIcon(2131231021)
                .setOnMenuItemClickListener(item -> onMapTypeItemClicked(item));
        mapItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The floating button is connected here, so it does nothing until the options menu has
        // been created.
        myLocationFab.setOnClickListener(v -> onMyLocationClicked(v));

        MenuItem searchMenuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.action_search).setIcon(2131231082);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        SearchView searchView = createSearchView();
        LinearLayout editFrame = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
        // Zeroes the edit frame's side margins and clears the search plate background so the field
        // sits flush in the toolbar.
        params.leftMargin = 0;
        params.rightMargin = 0;
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        searchMenuItem.setActionView(searchView);
        // Overrides the earlier setShowAsAction call, adding the collapse-action-view flag so the
        // item expands into the SearchView.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(new SearchView.m() {
            @Override
            public boolean i(String query) {
                // Sets the adapter's filter first, so getQuery() later holds this query for the
                // no-result message, then asks the presenter to search. Returning true marks the
                // event consumed.
                PlaceSearchAdapter adapter = (PlaceSearchAdapter) searchList.getAdapter();
                if (adapter != null) {
                    adapter.setFilter(query);
                }
                presenter.onSearchQuery(query);
                return true;
            }

            @Override
            public boolean m(String newText) {
                // Returning false leaves text changes to the default handling, and no search is
                // started from here.
                return false;
            }
        });

        // Expanding hides the map-type item and enters search mode through the presenter;
        // collapsing restores both. Returning true lets the expand or collapse go ahead.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                mapItem.setVisible(false);
                presenter.onSearchOpened();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mapItem.setVisible(true);
                presenter.onSearchClosed();
                return true;
            }

        });

        // Icons are tinted only for the light theme, matching setupViews.
        if (!presenter.isDarkTheme()) {
            searchMenuItem.getIcon()
                    .mutate()
                    .setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.iconColor), PorterDuff.Mode.SRC_IN));
            mapItem.getIcon()
                    .mutate()
                    .setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.iconColor), PorterDuff.Mode.SRC_IN));
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.c();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.d();
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onPause() {
        // googleMap.g(false) is called only when the activity is finishing and the map has
        // arrived.
        super.onPause();
        mapView.e();
        if (isFinishing() && googleMap != null) {
            googleMap.g(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.f();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.g(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.h();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.i();
    }

    @Override
    public void panCameraTo(float lat, float lng) {
        // Passes googleMap.c() minus 4 as the second argument; for example, 15 gives 11.
        googleMap.e(b.b(new LatLng(lat, lng), googleMap.c() - 4));
    }

    @Override
    public void moveCamera(LatLng latLng, boolean duration) {
        // Does nothing while the map or the target is null. Builds a CameraPosition at the target
        // with googleMap.c() minus 4 as zoom, 45 degrees tilt and 0 bearing. The boolean picks the
        // duration: true gives 300 ms, false gives 2000 ms.
        if (googleMap != null && latLng != null) {
            float zoom = googleMap.c() - 4;
            CameraPosition position = new CameraPosition(latLng, zoom, 45f, 0f);
            googleMap.a(b.a(position),
                    duration ? 300 : 2000,
                    null);
        }
    }

    @Override
    public void showTargetedLocation(String accuracy) {
        // Shows the accuracy text as given, unlike showMyLocation, which wraps it in the
        // accuracy_meter__ format string.
        placeTitle.setText(R.string.send_targeted_location);
        placeSubtitle.setText(accuracy);
    }

    @Override
    public void showMyLocation(String accuracy) {
        placeTitle.setText(R.string.send_my_location);
        placeSubtitle.setText(getString(R.string.accuracy_meter__, accuracy));
    }

    @Override
    public void showMapTypeDialog(int mapType, int itemCount) {
        // Builds a dialog titled with the map type string, passes mapType and itemCount through to
        // the builder, and sends each choice to onMapTypeSelected.
        androidx.appcompat.app.b.a builder = DialogBuilder.create(this);
        builder.z(R.string.map_type);
        builder.x(mapType, itemCount, (dialogInterface, index) -> onMapTypeSelected(dialogInterface, index));
        builder.k(true);
        builder.D();
    }

    @Override
    public void toggleSearchMode(boolean searchMode) {
        // The two containers are always opposite: search mode hides the map area and shows the
        // search area, and the reverse.
        mapsContainer.setVisibility(searchMode ? View.GONE : View.VISIBLE);
        searchContainer.setVisibility(searchMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setMapType(int mapType) {
        if (googleMap != null) {
            googleMap.f(mapType);
        }
    }

    @Override
    public void showSearchLoading() {
        // Progress, empty text and list are exclusive states of the search area, and each search
        // show method sets all three.
        searchProgress.setVisibility(View.VISIBLE);
        searchEmpty.setVisibility(View.GONE);
        searchList.setVisibility(View.GONE);
    }

    @Override
    public void showSearchResults(JSONArray places) {
        searchProgress.setVisibility(View.GONE);
        searchEmpty.setVisibility(View.GONE);
        searchList.setVisibility(View.VISIBLE);
        PlaceSearchAdapter adapter = (PlaceSearchAdapter) searchList.getAdapter();
        if (adapter == null) return;
        adapter.setItems(places);
        // After setItems, an empty result swaps the list for the empty view. For example, zero
        // items for the query cafe show no_result_for formatted with the adapter's stored query.
        if (adapter.getItemCount() == 0) {
            searchEmpty.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.GONE);
            searchEmpty.setText(getString(R.string.no_result_for, adapter.getQuery()));
        }
    }

    @Override
    public void showSearchEmpty(int place) {
        searchProgress.setVisibility(View.GONE);
        searchEmpty.setVisibility(View.VISIBLE);
        searchList.setVisibility(View.GONE);
        searchEmpty.setText(place);
    }

    @Override
    public void showNearestLoading() {
        nearestProgress.setVisibility(View.VISIBLE);
        nearestError.setVisibility(View.GONE);
        nearestList.setVisibility(View.GONE);
    }

    @Override
    public void showNearestPlaces(JSONArray results) {
        nearestList.setVisibility(View.VISIBLE);
        nearestProgress.setVisibility(View.GONE);
        nearestError.setVisibility(View.GONE);
        NearestPlacesAdapter adapter = (NearestPlacesAdapter) nearestList.getAdapter();
        adapter.setItems(results);
        // An empty result falls through to showNearestError with empty_nearest_place, so the
        // nearby list is never left visible with zero rows.
        if (adapter.getItemCount() == 0) {
            showNearestError(R.string.empty_nearest_place);
        }
    }

    @Override
    public void showNearestError(int stringId) {
        nearestList.setVisibility(View.GONE);
        nearestProgress.setVisibility(View.GONE);
        nearestError.setVisibility(View.VISIBLE);
        nearestError.setText(stringId);
    }

    @Override
    public void hideNearestProgress() {
        nearestProgress.setVisibility(View.GONE);
    }

    @Override
    public void hideNearestLoading() {
        nearestProgress.setVisibility(View.GONE);
    }

    @Override
    public void animateMarkerUp() {
        // Animate our marker up
        markerCenter
                .animate()
                .translationY(-DimenUtils.dp(10.0f))
                .setDuration(300)
                .start();

        // and its shadow
        markerShadow
                .animate()
                .scaleY(1.0f)
                .scaleX(1.0f)
                .setDuration(300)
                .alpha(0.5f)
                .start();
    }

    @Override
    public void animateMarkerDown() {
        // Animate our marker down
        markerCenter
                .animate()
                .translationY(0)
                .setDuration(200)
                .start();

        // and its shadow
        markerShadow
                .animate()
                .scaleY(.3f)
                .scaleX(.3f)
                .setDuration(200)
                .alpha(1.0f)
                .start();
    }

    @Override
    public void setLocationIcon(int icon) {
        placeIcon.setImageResource(icon);
    }

    @Override
    public void returnSelectedText(String text) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_TEXT, text);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sets the status bar color and a black navigation bar on API 21 and up, and changes the light
     * status bar flag only on API 23 and up. It is called only from the light-theme branch of
     * setupViews, where isDarkTheme() is false, so clearLightStatusBar is the branch that runs.
     */
    private void updateSystemBarColors() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusColor = ThemeColors.resolve(ThemeColors.statusBarColor);
            getWindow().setStatusBarColor(statusColor);
            getWindow().setNavigationBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (presenter.isDarkTheme()) {
                    WindowUtils.setLightStatusBar(this);
                } else {
                    WindowUtils.clearLightStatusBar(this);
                }
            }
        }
    }
}
