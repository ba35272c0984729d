/*
 * Runs a screen for picking a location: a map with a marker fixed at its centre sits above a card
 * listing nearby places, and a toolbar search can swap that whole area for a list of search
 * results. The fragment builds its view tree in code and forwards its lifecycle callbacks to the
 * embedded map container. It sends user input (camera moves, drags, clicks, search submissions) to
 * a MapPresenter, which drives the screen back through the MapView methods implemented here.
 * onViewCreated relies on the presenter from onCreate and the views from populateLayout. googleMap
 * stays null until onMapReady runs. A chosen point goes back to the caller as serialized bytes
 * through dispatchResult, and then the screen navigates back.
 */
package app.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.DividerDecoration;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.widget.DragInterceptLayout;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ContainerBaseFragment;
import serialization.BinaryReader;
import app.net.venues.Venue;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

import net.tl.GeoPoint;

import java.util.ArrayList;

import static android.util.TypedValue.COMPLEX_UNIT_SP;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static app.util.LayoutParamsFactory.createFrameParams;
import static app.util.LayoutParamsFactory.createFrameParamsWithGravity;
import static app.util.LayoutParamsFactory.createFrameParamsWithMargins;
import static app.util.LayoutParamsFactory.createLinearParams;
import static app.util.LayoutParamsFactory.createLinearParamsFull;
import static app.util.LayoutParamsFactory.createLinearParamsWithGravity;

public class LocationPickerFragment extends ContainerBaseFragment implements MapView, OnMapReadyCallback, BackHandler {
    /**
     * Round button in the header card, taken from headerView in populateLayout; its icon is
     * swapped by setLocationIcon.
     */
    private ImageButton locationButton;
    private TextView titleText;
    private TextView subtitleText;
    private TextView messageText;
    /**
     * Nearby-places list inside the bottom card, fed by showSearchResults.
     */
    private RecyclerView resultsList;
    /**
     * Search-results list shown in resultsContainer while the toolbar search is active, fed by
     * showPlaces.
     */
    private RecyclerView searchResultsList;
    /**
     * Hosts the Google map; the fragment forwards its lifecycle calls here, and it reports drags
     * through onMapDragStart.
     */
    private DragInterceptLayout mapView;
    /**
     * Null until onMapReady accepts the map, so callers either check it or run only from map
     * listeners registered there.
     */
    private GoogleMap googleMap;
    /**
     * Spinner inside the bottom card; clearMap shows it and the result and error methods hide it.
     */
    private ProgressBar loadingProgress;
    private ProgressBar searchProgress;
    private TextView searchEmptyText;
    private FloatingActionButton myLocationButton;
    /**
     * Created in onCreate with this fragment as its view; every user action on the screen is
     * routed through it.
     */
    private MapPresenter<MapView> presenter;
    /**
     * Shadow and icon drawn at the centre of the map; the map pans beneath them, and the camera
     * listeners report the target under them to the presenter.
     */
    private ImageView markerShadow;
    private ImageView markerIcon;
    /**
     * The two sibling layers swapped by setSearchVisible: search results versus map plus card.
     */
    private FrameLayout resultsContainer;
    private LinearLayout mapLayout;
    private LocationHeaderView headerView;
    /**
     * Shared by the header row click, so tapping anywhere on the header does the same as the
     * button.
     */
    private void onLocationButtonClicked(View view) {
        presenter.showCurrentLocation();
    }
    private void onSearchItemClicked(Venue venue) {
        presenter.showPlaceInfo(venue);
    }
    /**
     * i is the row index picked in the single-choice dialog; the dialog is dismissed at once, so
     * one tap both selects and closes.
     */
    private void onMapTypeSelected(DialogInterface dialogInterface, int i) {
        presenter.setMapType(i);
        dialogInterface.dismiss();
    }

    /**
     * Wires adapters and theming onto views built in populateLayout, so it relies on that method
     * having filled the fields first.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resultsList.setHasFixedSize(true);
        // Rows in the nearby list and rows in the search list both end in presenter.showPlaceInfo.
        final NearbyPlacesAdapter adapter = new NearbyPlacesAdapter(this::onNearestItemClicked);
        resultsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsList.setAdapter(adapter);
        final DividerDecoration decoration = new DividerDecoration(requireContext(), presenter.isDarkTheme() ? R.drawable.divider : R.drawable.divider_dark, 72, 0, 2);
        resultsList.addItemDecoration(decoration);
        headerView.setOnClickListener(this::onLocationButtonClicked);
        searchResultsList.setHasFixedSize(true);
        searchResultsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchResultsList.setAdapter(new PlaceListAdapter(this::onSearchItemClicked));

        // mutate() gives this button its own drawable state, so the colour filter does not leak to
        // other views sharing the same background. The filter set here applies whenever the
        // feature flag is on; when it is off, the branch below replaces it with the accent colour.
        locationButton.getBackground().mutate().setColorFilter(ThemeColors.SURFACE_TINT, PorterDuff.Mode.SRC_IN);
        // With the feature flag off, text, buttons, marker and overflow icon are recoloured from
        // theme colours resolved at runtime.
        if (!isFeatureEnabled()) {
            messageText.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
            searchEmptyText.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
            locationButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ACCENT), PorterDuff.Mode.SRC_IN));
            myLocationButton.setBackgroundTintList(ColorStateList.valueOf(ThemeColors.resolve(ThemeColors.ACCENT)));
            myLocationButton.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
            markerIcon.setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ACCENT), PorterDuff.Mode.SRC_IN));
            Toolbar toolbar = toolbar2;
            // The toolbar may have no overflow icon, so the tint is applied only when one exists.
            if (toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN));
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map container save its own state into the same bundle the fragment saves.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void setMapTypeIndex(int idx) {
        // Calls before onMapReady are ignored, because googleMap is still null then.
        final GoogleMap map = this.googleMap;
        if (map != null) {
            map.setMapType(idx);
        }
    }

    @Override
    public void showMapTypePicker(int items, int checkedItemIndex) {
        // The checked index marks the current type; the selection goes to onMapTypeSelected.
        DialogBuilder.create(getActivity())
                .setTitle(R.string.map_type)
                .setSingleChoiceItems(items, checkedItemIndex, this::onMapTypeSelected)
                .setCancelable(true)
                .show();
    }

    /**
     * Shows the error message in place of both the search spinner and the list.
     */
    @Override
    public void showFilterError(int error) {
        searchProgress.setVisibility(View.GONE);
        searchEmptyText.setVisibility(View.VISIBLE);
        searchResultsList.setVisibility(View.GONE);
        searchEmptyText.setText(error);
    }

    @Override
    public void showPlaces(ArrayList<Venue> result) {
        searchProgress.setVisibility(View.GONE);
        searchEmptyText.setVisibility(View.GONE);
        searchResultsList.setVisibility(View.VISIBLE);
        final PlaceListAdapter adapter = (PlaceListAdapter) searchResultsList.getAdapter();
        // Without an adapter there is nothing to fill; the list stays visible but empty.
        if (adapter == null) return;
        adapter.setPlaces(result);
        if (adapter.getItemCount() == 0) {
            searchEmptyText.setVisibility(View.VISIBLE);
            searchResultsList.setVisibility(View.GONE);
            // The query in this message is the one stored by onQueryTextSubmit before it started
            // the search, so it names the text the user submitted.
            searchEmptyText.setText(getString(R.string.no_result_for, adapter.getQuery()));
        }
    }

    @Override
    public void onDestroy() {
        // setMyLocationEnabled throws a SecurityException when neither location permission is
        // granted, so the call is made only if at least one of them is held.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // The map may not be ready yet when the screen is closed early
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
            }
        }
        // The map container is destroyed before super.onDestroy, still mirroring the fragment's
        // own teardown.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void clearMap() {
        loadingProgress.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
        resultsList.setVisibility(View.GONE);
    }

    @Override
    public void hideSearchProgress() {
        loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void showMarkerData(GeoPoint myLocation) {
        final Intent intent = new Intent();
        final Bundle data = new Bundle();
        final BinaryReader w = new BinaryReader();
        myLocation.writeTo(w);
        data.putByteArray("result", w.toByteArray());
        intent.putExtras(data);
        dispatchResult(true, intent.getExtras());
        w.cleanup();
        Navigator.back(this);
    }

    @Override
    public void showSearchResults(ArrayList<Venue> result) {
        resultsList.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        final NearbyPlacesAdapter adapter = (NearbyPlacesAdapter) resultsList.getAdapter();
        adapter.setPlaces(result);
        if (adapter.getItemCount() == 0) {
            showError(R.string.empty_nearest_place);
        }
    }

    /**
     * Lint's permission check is suppressed here for the setMyLocationEnabled call below.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap map) {
        // The map arrives asynchronously; if the fragment has been detached by then, the map is
        // not stored or set up and googleMap stays null.
        if (!isDetached()) {
            googleMap = map;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // The dark raw style is loaded only when the feature flag is off, matching the
            // recolouring in onViewCreated.
            if (!isFeatureEnabled()) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.gmap_dark_style));
            }
            googleMap.setMyLocationEnabled(true);
            // The built-in my-location button and compass are turned off; the floating
            // myLocationButton takes the role of the location button.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setCompassEnabled(false);
            // Move-started fires when a move begins (its reason is ignored), move fires on every
            // frame of movement with the live target, and idle fires once the camera settles with
            // the final target.
            googleMap.setOnCameraMoveStartedListener(this::onMapClicked);
            googleMap.setOnCameraMoveListener(this::onCameraMoveStart);
            googleMap.setOnCameraIdleListener(this::onCameraMoveEnd);
            googleMap.setOnMyLocationChangeListener(this::onLocationChanged);
            // Gives the presenter the map's starting camera target so it can decide where to place
            // the camera first.
            presenter.restoreLastLocation(googleMap.getCameraPosition().target);
        }
    }

    @Override
    public void showError(int text) {
        resultsList.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(text);
    }

    @Override
    public void setLocationIcon(int res) {
        locationButton.setImageResource(res);
    }

    @Override
    public void moveCamera(float latitude, float longitude) {
        // Zoom is four levels below the map's maximum; for a maximum of 21.0 this gives 17.0.
        // There is no null check, so this relies on onMapReady having set googleMap.
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), googleMap.getMaxZoomLevel() - 4.0f));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before populateLayout and onViewCreated run, since both end up
        // calling into it.
        presenter = new MapPresenter<>(this);
        // Without this, onCreateOptionsMenu, which adds the map-type and search items and wires
        // the floating button, would not be called.
        setHasOptionsMenu(true);
        setTitleRes2(R.string.send_position);
    }

    @Override
    protected void populateLayout(FrameLayout view, @Nullable Bundle savedInstanceState, LayoutInflater inflater) {
        view.addView(resultsContainer = new FrameLayout(view.getContext()), createFrameParams(MATCH_PARENT, MATCH_PARENT));
        resultsContainer.setVisibility(View.GONE);
        resultsContainer.addView(searchResultsList = new RecyclerView(resultsContainer.getContext()), createFrameParams(MATCH_PARENT, WRAP_CONTENT));
        searchResultsList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        searchResultsList.setVerticalScrollBarEnabled(true);
        resultsContainer.addView(searchProgress = new ProgressBar(resultsContainer.getContext()), createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPxRounded(64.0f), 0, 0));
        searchProgress.setVisibility(View.GONE);
        resultsContainer.addView(searchEmptyText = new TextView(resultsContainer.getContext()), createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPxRounded(64.0f), 0, 0));
        view.addView(mapLayout = new LinearLayout(view.getContext()), createFrameParams(MATCH_PARENT, MATCH_PARENT));
        mapLayout.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout frameLayout = new FrameLayout(mapLayout.getContext());
        // Weights 4 and 3 split the height between map and card; for 700 px free height the map
        // gets 400 px and the card 300 px.
        mapLayout.addView(frameLayout, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 4.0f));
        // With clipping off, children such as the marker icon can draw outside their bounds when
        // animated up by hideInfoCard.
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        frameLayout.addView(mapView = new DragInterceptLayout(frameLayout.getContext()), createFrameParams(MATCH_PARENT, MATCH_PARENT));
        frameLayout.addView(markerShadow = new ImageView(frameLayout.getContext()), createFrameParamsWithGravity(Utils.dpToPxRounded(20.0f), Utils.dpToPxRounded(15.0f), Gravity.CENTER));
        markerShadow.setBackgroundResource(R.drawable.marker_shadow);
        // The shadow starts at 30% scale, the resting state that clearSelection returns to.
        markerShadow.setScaleX(0.3f);
        markerShadow.setScaleY(0.3f);
        // The 16dp bottom margin shifts the icon upward from the exact centre while the shadow
        // stays centred.
        frameLayout.addView(markerIcon = new ImageView(frameLayout.getContext()), createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(16.0f)));
        markerIcon.setImageResource(R.drawable.ic_place_black_36dp);
        markerIcon.setColorFilter(ThemeColors.resolve(ThemeColors.ACCENT));
        frameLayout.addView(myLocationButton = new FloatingActionButton(frameLayout.getContext()), createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.END, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
        myLocationButton.setAlpha(0.8f);
        myLocationButton.setImageResource(R.drawable.ic_my_location_white_24dp);
        myLocationButton.setCustomSize(Utils.dpToPxRounded(40.0f));

        final View shadowView = new View(frameLayout.getContext());
        // A 6dp shadow strip along the bottom edge of the map, over the line where the card
        // begins.
        frameLayout.addView(shadowView, createFrameParamsWithGravity(MATCH_PARENT, Utils.dpToPxRounded(6.0f), Gravity.BOTTOM));
        shadowView.setBackgroundResource(R.drawable.place_picker_shadow);

        final CardView cardView = new CardView(mapLayout.getContext());
        mapLayout.addView(cardView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 3.0f));
        cardView.setCardBackgroundColor(ThemeColors.resolve(ThemeColors.CARD));
        cardView.setRadius(0);
        cardView.setCardElevation(Utils.dpToPxRounded(4.0f));
        final LinearLayout linearLayout = new LinearLayout(cardView.getContext());
        cardView.addView(linearLayout, createFrameParams(MATCH_PARENT, MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(headerView = new LocationHeaderView(linearLayout.getContext()), createLinearParamsWithGravity(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        headerView.setBackground(KeyboardUtils.getSelectableBackground(headerView.getContext()));
        headerView.setClickable(true);
        headerView.setFocusable(true);

        final View dividerView = new View(linearLayout.getContext());
        linearLayout.addView(dividerView, createLinearParams(MATCH_PARENT, 2));
        // The divider uses a drawable when the feature flag is on and a resolved theme colour when
        // it is off.
        if (isFeatureEnabled()) {
            dividerView.setBackgroundResource(R.drawable.divider);
        } else {
            dividerView.setBackgroundColor(ThemeColors.resolve(ThemeColors.DIVIDER.getColor()));
        }
        final FrameLayout frameLayout2 = new FrameLayout(linearLayout.getContext());
        linearLayout.addView(frameLayout2, createFrameParams(MATCH_PARENT, MATCH_PARENT));
        frameLayout2.addView(resultsList = new ODRecyclerView(frameLayout2.getContext()), createFrameParams(MATCH_PARENT, MATCH_PARENT));
        resultsList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        resultsList.setVerticalScrollBarEnabled(true);
        resultsList.setVisibility(View.GONE);
        frameLayout2.addView(loadingProgress = new ProgressBar(frameLayout2.getContext()), createFrameParamsWithGravity(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        loadingProgress.setVisibility(View.GONE);
        frameLayout2.addView(messageText = new TextView(frameLayout2.getContext()), createFrameParamsWithMargins(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
        messageText.setGravity(Gravity.CENTER);
        messageText.setVisibility(View.GONE);
        // The header's views are copied into fields here, so onViewCreated and the show methods
        // can use them directly.
        titleText = headerView.titleText;
        locationButton = headerView.locationButton;
        subtitleText = headerView.subtitleText;

        // The saved state given to the container is the bundle that onSaveInstanceState filled
        // through it.
        mapView.onCreate(savedInstanceState);
        // Asks for the map asynchronously; onMapReady runs later, which is why googleMap may still
        // be null in other methods.
        mapView.getMapAsync(this);
        // Drag events from the container go to the presenter as showLocationFound.
        mapView.setDragEventListener(this::onMapDragStart);
        titleText.setTypeface(Fonts.regular());
        subtitleText.setTypeface(Fonts.regular());
    }

    @Override
    public void showCoordinatesText(String text) {
        titleText.setText(R.string.send_targeted_location);
        subtitleText.setText(text);
    }

    @Override
    public void hideInfoCard() {
        markerIcon.animate().translationY(-Utils.dpToPxRounded(10.0f)).setDuration(300).start();
        markerShadow.animate().scaleY(1).scaleX(1).setDuration(300).alpha(0.5f).start();
    }

    @Override
    public void clearSelection() {
        markerIcon.animate().translationY(0).setDuration(200).start();
        markerShadow.animate().scaleY(0.3f).scaleX(0.3f).setDuration(200).alpha(1f).start();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onPause() {
        super.onPause();

        mapView.onPause();
    }

    @Override
    public void showFilterProgress() {
        // Only the spinner shows in the search area while a search runs; the empty text and list
        // are hidden until a result or error arrives.
        searchProgress.setVisibility(View.VISIBLE);
        searchEmptyText.setVisibility(View.GONE);
        searchResultsList.setVisibility(View.GONE);
    }
    @Override
    public void onResume() {
        super.onResume();

        mapView.onResume();
    }

    @Override
    public boolean onBackPressed() {
        if (toolbar2 != null && toolbar2.hasExpandedActionView()) {
            toolbar2.collapseActionView();
            return true;
        }
        dispatchResult(false, null);
        Navigator.back(this);
        return true;
    }

    @Override
    public void showAccuracy(String accuracy) {
        titleText.setText(R.string.send_my_location);
        subtitleText.setText(getString(R.string.accuracy_meter__, accuracy));
    }

    @Override
    public void animateCamera(LatLng latLng, boolean fast) {
        if (googleMap != null && latLng != null) {
            final float zoom = googleMap.getMaxZoomLevel() - 4.0f;
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, 45, 0)), fast ? 300 : 2000, null);
        }
    }

    @Override
    public void setSearchVisible(boolean visible) {
        mapLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        resultsContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void hideFilterProgress() {
        loadingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        final MenuItem layerItem = menu.add(0, 0, 0, R.string.map_type).setIcon(R.drawable.ic_layers_black_24dp).setOnMenuItemClickListener(this::onMapTypeMenuClicked);
        layerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        myLocationButton.setOnClickListener(this::onMyLocationClicked);

        MenuItem searchItem = menu.add(0, 1, 0, R.string.action_search).setIcon(R.drawable.ic_search_black_24dp);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final SearchView searchView = createSearchView();
        // The default search_edit_frame margins are set to zero and the search plate background is
        // made transparent, so the field sits flush in the toolbar.
        final LinearLayout frame = searchView.findViewById(R.id.search_edit_frame);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frame.getLayoutParams();
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.TRANSPARENT);
        searchItem.setActionView(searchView);
        // COLLAPSE_ACTION_VIEW lets the item expand into the search view and collapse on back,
        // which onBackPressed checks through hasExpandedActionView.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                final PlaceListAdapter adapter = (PlaceListAdapter) searchResultsList.getAdapter();
                if (adapter != null) {
                    // The query is stored on the adapter before the search starts, so showPlaces
                    // can name it when nothing is found.
                    adapter.setQuery(query);
                }
                presenter.searchPlace(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text changes to the SearchView's default handling;
                // searches start only on submit.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                layerItem.setVisible(true);
                presenter.showSearchBar();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                layerItem.setVisible(false);
                presenter.hideSearchBar();
                // Posted so the keyboard is hidden after the expansion has been handled.
                Utils.post(() -> hideKeyboard(searchView));
                return true;
            }

            private void hideKeyboard(SearchView searchView) {
                KeyboardUtils.hide(searchView);
            }
        });
        // Menu icons are tinted only when the feature flag is off, matching the other recolouring.
        if (!isFeatureEnabled()) {
            searchItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN));
            layerItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ICON), PorterDuff.Mode.SRC_IN));
        }
    }

    private SearchView createSearchView() {
        // A plain SearchView with its submit button disabled; the keyboard's submit action
        // triggers onQueryTextSubmit.
        final SearchView searchView = new SearchView(requireContext());
        searchView.setSubmitButtonEnabled(false);
        // Reaches into the SearchView's internal text field by its id to set hint, font, padding
        // and colours.
        EditText editText = searchView.findViewById(R.id.search_src_text);
        editText.setHint(R.string.action_search);
        editText.setTypeface(Fonts.regular());
        editText.setPadding(0, 0, 0, 0);
        editText.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
        editText.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));
        return searchView;
    }

    private boolean onMapTypeMenuClicked(MenuItem menuItem) {
        presenter.showMapTypePicker();
        return true;
    }

    private void onMapDragStart() {
        presenter.showLocationFound();
    }

    private void onMyLocationClicked(View view) {
        presenter.recenterOnMyLocation();
    }

    /**
     * Registered as the camera-move-started listener, so it also fires for moves the user did not
     * start; the reason code is dropped.
     */
    private void onMapClicked(int reason) {
        presenter.onMapDragStarted();
    }

    private void onCameraMoveStart() {
        // Runs on every camera move frame, passing the live centre target to the presenter.
        presenter.showCoordinates(googleMap.getCameraPosition().target);
    }

    private void onCameraMoveEnd() {
        // Runs once the camera settles, passing the final centre target to the presenter.
        presenter.onMapMoved(googleMap.getCameraPosition().target);
    }

    private void onLocationChanged(Location location) {
        presenter.onLocationUpdate(location);
    }

    private void onNearestItemClicked(Venue place) {
        presenter.showPlaceInfo(place);
    }

    public static class LocationHeaderView extends LinearLayout {
        /**
         * Final fields, set once in the constructor, so the fragment can read them right after
         * creating the header.
         */
        public final ImageButton locationButton;
        public final TextView     titleText;
        public final TextView     subtitleText;

        public LocationHeaderView(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            // No left padding, because the button's own 16dp left margin supplies that space.
            setPadding(0, Utils.dpToPxRounded(12.0f), Utils.dpToPxRounded(8.0f), Utils.dpToPxRounded(12.0f));

            this.locationButton = new ImageButton(context);
            addView(locationButton, createLinearParamsFull(Utils.dpToPxRounded(40.0f), Utils.dpToPxRounded(40.0f), 0, Utils.dpToPxRounded(16.0f), 0, 0, 0));
            this.locationButton.setBackgroundResource(R.drawable.circle_tintable_background);
            this.locationButton.setImageResource(R.drawable.ic_my_location_white_24dp);
            // The background is mutated before tinting, so the accent filter stays on this
            // button's copy of the circle drawable.
            this.locationButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.resolve(ThemeColors.ACCENT), PorterDuff.Mode.SRC_IN));

            final LinearLayout textLayout = new LinearLayout(context);
            // The text column is fixed at the button's 40dp height and centres its two lines
            // vertically.
            addView(textLayout, createLinearParamsFull(MATCH_PARENT, Utils.dpToPxRounded(40.0f), 0, Utils.dpToPxRounded(16.0f), 0, 0, 0));
            textLayout.setGravity(Gravity.CENTER_VERTICAL);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            this.titleText = new TextView(context);
            // The text appearance is applied first, so the explicit 15sp size set below overrides
            // the style's size.
            TextViewCompat.setTextAppearance(this.titleText, R.style.TextAppearance_AppCompat_Subhead);
            textLayout.addView(titleText, createLinearParams(WRAP_CONTENT, WRAP_CONTENT));
            this.titleText.setEllipsize(TextUtils.TruncateAt.END);
            this.titleText.setMaxLines(1);
            this.titleText.setTextSize(COMPLEX_UNIT_SP, 15);

            this.subtitleText = new TextView(context);
            // Same order for the subtitle: the caption style first, then its 12sp size and theme
            // colours override it.
            TextViewCompat.setTextAppearance(this.subtitleText, R.style.TextAppearance_AppCompat_Caption);
            textLayout.addView(subtitleText, createLinearParams(WRAP_CONTENT, WRAP_CONTENT));
            this.subtitleText.setEllipsize(TextUtils.TruncateAt.END);
            this.subtitleText.setMaxLines(1);
            this.subtitleText.setTextSize(COMPLEX_UNIT_SP, 12);
            titleText.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
            subtitleText.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_SECONDARY));
        }
    }
}
