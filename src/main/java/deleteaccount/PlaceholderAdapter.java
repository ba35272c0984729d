/*
 * RecyclerView adapter that shows one prebuilt view as its only row.
 */
package deleteaccount;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.components.ItemViewHolder;

public class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final View view;

    public PlaceholderAdapter(View view) {
        this.view = view;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int n) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
        // Wraps the view given to the constructor; with no per-position data, onBindViewHolder is
        // empty.
        return new ItemViewHolder(view);
    }
}
