/*
 * Shows nearby profiles as cards in a list driven by NearbyPresenter. onViewCreated builds the
 * list and calls presenter.start, which reads a last known fix through getLastKnownLocation. When
 * there is none, onResume asks the GPS and network providers for updates, and the first fix goes
 * to the presenter before both are removed. Whenever the presenter calls updateAdapter, the inner
 * adapter lays the rows out again from the presenter's places, loading, no-location and more-pages
 * state. A card tap opens a room sheet, and closing the sheet reloads the list.
 */
package app.nearby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import app.room.RoomSheetFragment;

import java.util.ArrayList;
import java.util.List;

import app.base2.RecyclerFragment;

import app.voip.group.GroupCallFragment;

import app.util.Utils;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;

import app.ui.LiveRoomView;

import app.widget.InviteView;
import app.widget.LoadingView;

import brivovia.Profile;

import app.permission.RuntimePermissions;

public class NearbyFragment extends RecyclerFragment implements NearbyView, LocationListener, RoomSheetFragment.DismissListener {
    /**
     * The presenter and location manager are created in onCreate and the adapter in onViewCreated,
     * so the adapter is null before the view exists.
     */
    private NearbyPresenter presenter;
    private NearbyAdapter adapter;
    private LocationManager locationManager;

    @Override
    public void openPlace(long userId, boolean callDirectly) {
        // callDirectly is true when the card's call button was tapped and false for a plain card
        // tap.
        RoomSheetFragment.showForRoom(requireActivity(), userId, callDirectly);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new NearbyPresenter(this);
        locationManager = (LocationManager) getHostContext().getSystemService(Context.LOCATION_SERVICE);
        setTitleRes2(R.string.nearby_brivovia);
    }

    @Override
    public Location getLastKnownLocation() {
        // Returns null unless at least one of the fine and coarse location permissions is granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getHostContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getHostContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null;
        // Only enabled providers are checked, and the first non-null fix in their returned order
        // is used, without comparing age or accuracy.
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null) return l;
        }
        return null;
    }

    @Override
    public void onSheetDismissed() {
        // Asks the presenter for a fresh first page at its stored location.
        presenter.reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while paused; onResume registers them again only if there is still no
        // location.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wait for a location fix while no last known location was found
        if (presenter.hasNoLocation()) {
            // requestLocationUpdates throws SecurityException without a location permission, so
            // without one the screen is only refreshed.
            if (androidx.core.content.ContextCompat.checkSelfPermission(getHostContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(getHostContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                refresh();
            else {
                // Both providers report to this listener with a minimum of 10 minutes (600000 ms)
                // and 100 m, and the first fix from either one ends both in onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 60 * 1000, 100, this);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 60 * 1000, 100, this);
            }
        }
    }

    @Override
    public void openLocationSettings() {
        // The presenter calls this when the tapped profile belongs to the group call already
        // running; it opens the group call screen.
        GroupCallFragment.launch(getHostActivity());
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        LinearLayoutManager lm = new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(lm);
        recyclerView.setItemAnimator(null);
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);
        // From here on updateAdapter has an adapter to rebuild.
        recyclerView.setAdapter(adapter = new NearbyAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Calls loadMore when hasMore() is true and e2() is at or past the last row.
                // loadMore does nothing on an empty list or while a load runs.
                if (presenter.hasMore() && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 1)
                    presenter.loadMore();
            }
        });
        // Called last because start may call updateAdapter and load data straight away, which
        // needs the adapter and scroll listener in place.
        presenter.start();
    }

    @Override
    public void updateAdapter(int position) {
        // Ignores calls made before the view is built.
        if (recyclerView == null || adapter == null) return;
        // -1 means rebuild and redraw every row; any other value redraws only that position.
        if (position == -1) adapter.rebuildAndNotifyDataSetChanged();
        else adapter.rebuildAndNotifyItemChanged(position);
    }

    @Override
    public void onLocationChanged(Location location) {
        presenter.onLocationChanged(location);
        // One fix is enough, so updates from both providers end here.
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean hasLocationPermission() {
        return RuntimePermissions.hasPermissions(getHostContext(), Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private class NearbyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Row layout computed by updateItemPositions; -1 marks a row that is absent, placesStart
         * is inclusive and placesEnd is exclusive.
         */
        private int itemCount, placesStart, placesEnd, permissionPos, locationPos, emptyPos, loadMorePos;

        /**
         * Attached to each card; child 0 is the LiveRoomView added in onCreateViewHolder, and the
         * checks skip any other view.
         */
        private void onPlaceClick(View view) {
			if (view instanceof CardView) {
                ViewGroup container = (CardView) view;
				if (container.getChildCount()>0) {
                    View child = container.getChildAt(0);
					if (child instanceof LiveRoomView) {
                        presenter.onPlaceClick(((LiveRoomView) child).getBrivovia());
                    }
                }
            }
        }

        private void onRefreshClick(View view) {
            presenter.retry();
        }

        /**
         * Empty list without a location gives one row at locationPos 0; empty while loading gives
         * one spinner row at permissionPos 0; empty and idle gives one row at emptyPos 0. Three
         * places with more pages give placesStart 0, placesEnd 3, loadMorePos 3 and itemCount 4.
         */
        private void updateItemPositions() {
            itemCount = 0;
            ArrayList<Profile> places = presenter.getPlaces();
            if (places.isEmpty()) {
                placesStart = placesEnd = loadMorePos = -1;
                // No location is checked before loading, so the waiting row wins while both are
                // true.
                if (presenter.hasNoLocation()) {
                    locationPos = itemCount++;
                    permissionPos = emptyPos = -1;
                } else {
                    if (presenter.isLoading()) {
                        permissionPos = itemCount++;
                        emptyPos = -1;
                    } else {
                        emptyPos = itemCount++;
                        permissionPos = -1;
                    }
                    locationPos = -1;
                }
            } else {
                emptyPos = locationPos = permissionPos = -1;
                placesStart = itemCount;
                // Sets placesEnd and itemCount to the same value, one past the last place.
                placesEnd = itemCount += places.size();
                if (presenter.hasMore()) loadMorePos = itemCount++;
                else loadMorePos = -1;
            }
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            // 1 is the waiting-for-location row, 2 the full-height spinner, 3 the footer spinner,
            // 4 a profile card and 5 the empty state; any other position throws, so positions must
            // come from the latest updateItemPositions.
            if (position == locationPos) return 1;
            else if (position == permissionPos) return 2;
            else if (position == loadMorePos) return 3;
            else if (position >= placesStart && position < placesEnd) return 4;
			else if(position==emptyPos) return 5;
			else throw new IllegalStateException();
        }

        public void rebuildAndNotifyDataSetChanged() {
            // Positions are recomputed before notifying, so the counts RecyclerView reads match
            // the presenter's state.
            updateItemPositions();
            notifyDataSetChanged();
        }

        public void rebuildAndNotifyItemChanged(int position) {
            updateItemPositions();
            notifyItemChanged(position);
        }

        public void rebuildAndNotifyItemRangeChanged(int positionStart, int itemCount) {
            updateItemPositions();
            notifyItemRangeChanged(positionStart, itemCount);
        }

        public void rebuildAndNotifyItemRangeInserted(int positionStart, int itemCount) {
            updateItemPositions();
            notifyItemRangeInserted(positionStart, itemCount);
        }

        public void rebuildAndNotifyItemRemoved(int fromPosition) {
            updateItemPositions();
            notifyItemRemoved(fromPosition);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            // Only type 4 rows are CardViews; subtracting placesStart turns the row position into
            // an index in the presenter's list.
            if (view instanceof CardView) {
                LiveRoomView roomView = (LiveRoomView) ((CardView) view).getChildAt(0);
                roomView.setBrivovia(presenter.getPlaces().get(position - placesStart));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Types 1 and 2 share a full-height wrapper that centres the content with a 24dp
            // bottom margin.
            if (type == 1 || type == 2) {
                View content;
                if (type == 1) {
                    content = new LoadingView(parent.getContext());
                    ((LoadingView) content).setText(getString(R.string.fetching_device_location));
                } else content = new ProgressBar(parent.getContext());
                FrameLayout wrapper = new FrameLayout(parent.getContext());
                wrapper.addView(content, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
                wrapper.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return new RecyclerAdapters.SectionViewHolder(wrapper);
            } else if (type == 3) {
				FrameLayout container=new FrameLayout(parent.getContext());
                ProgressBar progressBar = new ProgressBar(container.getContext());
                // A 32dp spinner with 4dp top and bottom margins in a footer that only wraps its
                // height.
                container.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32), Utils.dpToPxRounded(32), Gravity.CENTER, 0, Utils.dpToPxRounded(4), 0, Utils.dpToPxRounded(4)));
                container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerAdapters.SectionViewHolder(container);
            } else if(type==4){
                CardView container = new CardView(parent.getContext());
                int margin = Utils.dpToPxRounded(16);
                container.setContentPadding(margin, margin, margin, margin);
                container.setCardBackgroundColor(ThemeColors.resolve(ThemeColors.CARD_BACKGROUND));
				container.setUseCompatPadding(true);
				container.setClickable(true);
				container.setFocusable(true);
                container.setForeground(KeyboardUtils.rippleDrawable(parent.getContext()));
                container.setCardElevation(Utils.dpToPxRounded(6));
                container.setRadius(Utils.dpToPxRounded(12));
                container.setOnClickListener(this::onPlaceClick);
                // The live button goes to onPlaceCallClick, which opens with a direct call, while
                // a tap on the card goes through onPlaceClick.
                LiveRoomView liveRoomView = new LiveRoomView(container.getContext(), false) {
                    @Override
                    protected void onLiveClick(LiveRoomView view) {
                        presenter.onPlaceCallClick(view.getBrivovia());
                    }
                };
                container.addView(liveRoomView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ItemViewHolder(container);
            } else{
				InviteView inviteView=new InviteView(parent.getContext());
				inviteView.getTitle().setText(R.string.no_brivovia_nearby);
				inviteView.getSubtitle().setText(R.string.no_brivovia_nearby_desc);
				inviteView.getImage().setImageResource(R.drawable.outline_hub_black_48);
				inviteView.getButton().setVisibility(View.VISIBLE);
				inviteView.getButton().setText(R.string.refresh);
                inviteView.getButton().setOnClickListener(this::onRefreshClick);
                FrameLayout container = new FrameLayout(parent.getContext()) {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouchEvent(MotionEvent event) {
                        // Stops the parent RecyclerView from intercepting touches that start on
                        // the empty state.
                        parent.requestDisallowInterceptTouchEvent(true);
                        return super.onTouchEvent(event);
                    }
                };
                container.addView(inviteView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(24)));
				container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				return new RecyclerAdapters.SectionViewHolder(container);
            }
        }
    }
}
