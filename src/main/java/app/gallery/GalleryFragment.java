/*
 * Shows a two-column grid of media albums, or an empty-state message in its place. onCreate stores
 * the parent fragment as the Callbacks delegate. populateLayout builds the grid and the text view,
 * and onViewCreated installs the layout manager, spacing, adapter and click handling before
 * calling delegate.onReady. The parent then calls showAlbums or showEmptyMessage to switch which
 * view is visible, and a tapped tile is looked up in the adapter and passed back through
 * onAlbumSelected.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment2;
import media.MediaAlbum;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.components.ODRecyclerView;

import java.util.List;

public class GalleryFragment extends BaseFragment2 {

    public static final String TAG = GalleryFragment.class.getName();

    private ODRecyclerView recyclerView;

    private TextView emptyView;

    /**
     * The parent fragment. It is set in onCreate and cleared in onDetach.
     */
    private Callbacks delegate;

    @Override
    public void onCreate(Bundle b) {

        super.onCreate(b);

        // Whatever getParentFragment() returns must implement Callbacks. Otherwise this throws
        // IllegalStateException now, before any callback is attempted.
        if (!(getParentFragment() instanceof Callbacks))

            throw new IllegalStateException(getParentFragment() + " must be delegate");

        delegate = (Callbacks) getParentFragment();
    }

    @Override
    protected void populateLayout(FrameLayout content, Bundle savedInstanceState, LayoutInflater factory) {
        Context context = content.getContext();
        // The anonymous subclass reports no overlapping rendering, so alpha changes on the grid
        // can draw without an offscreen layer.
        content.addView(recyclerView = new ODRecyclerView(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        }, LayoutParamsFactory.createFrameParams(-1, -2));
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        emptyView = new TextView(context);
        // vs is 64dp rounded to whole pixels and is reused for three of the four margins of the
        // empty text.
        int vs = Utils.dpToPxRounded(64.0F);
        content.addView(emptyView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, vs, vs, vs, 0));
        emptyView.setTypeface(Fonts.getDefaultTypeface());
        emptyView.setTextColor(ThemeColors.getColor(ThemeColors.KEY_EMPTY_TEXT));
    }

    public void setTitle(String title) {
        super.applyTitle(title);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }

    /**
     * Returns quietly if called before populateLayout has created the views. Otherwise it hides
     * the grid and shows the given string resource.
     */
    public void showEmptyMessage(int resId) {
        if (emptyView == null)
            return;

        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setText(resId);
    }

    /**
     * Has the same early return as showEmptyMessage. The adapter check also covers the gap between
     * populateLayout and onViewCreated, when the grid exists but has no adapter yet.
     */
    public void showAlbums(List<MediaAlbum> items) {
        if (emptyView == null)
            return;

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        AlbumAdapter adapter = (AlbumAdapter) recyclerView.getAdapter();
        if (adapter == null)
            return;

        adapter.setAlbums(items);
    }

    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);
        // The position arithmetic in the item decoration below assumes exactly this span count of
        // 2.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        final int spacing = Utils.dpToPxRounded(4.0F);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect r, View v, RecyclerView p, RecyclerView.State s) {
                // two columns: full spacing on the outer edge, half on the inner edge; first row also gets top spacing
                int position = getRecyclerView(GalleryFragment.this).getChildAdapterPosition(v);
                // With spacing of 8px, position 0 in the left column gets left 8 and right 4, and
                // position 1 gets left 4 and right 8. Neighbouring tiles are then 4 + 4 = 8 apart,
                // the same as the outer edges.
                r.right = spacing / (position % 2 == 0 ? 2 : 1);
                r.left = spacing / (position % 2 == 0 ? 1 : 2);
                r.bottom = spacing;
                // Positions 0 and 1 make up the first row. Later rows get their top gap from the
                // bottom offset of the row above.
                if (position < 2)
                    r.top = spacing;
            }
        });
        // With no item animator, the full refresh from setAlbums redraws without change
        // animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        final AlbumAdapter adapter = new AlbumAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setInstantClick(true);
        recyclerView.setOnItemClickListener((view, position) -> onItemClicked(adapter, view, position));
        // Called last so that a showAlbums issued from onReady finds the adapter already attached.
        delegate.onReady();
    }

    /**
     * Static accessor that the item decoration uses to reach the grid.
     */
    static ODRecyclerView getRecyclerView(GalleryFragment fragment) {
        return fragment.recyclerView;
    }

    /**
     * index is the adapter position, resolved against the adapter's current list.
     */
    private void onItemClicked(AlbumAdapter adapter, View view, int index) {
        delegate.onAlbumSelected(adapter.getAlbum(index));
    }

    public interface Callbacks {

        void onReady();

        void onAlbumSelected(MediaAlbum album);

    }

}
