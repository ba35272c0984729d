package app.chat;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.util.ColorUtils;
import app.util.Utils;

import com.cyvevo.ondjoss.R;

/**
 * Strip of the items being sent from the viewer. The selected one is framed; a tap selects an
 * item, a long press removes it. The list is the viewer's own, so removals show here once the
 * viewer notifies.
 */
class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {

    interface Callback {
        void onRemove(Suggestion item, int position);

        void onClick(Suggestion item, int position);
    }

    private final Callback callback;
    private List<Suggestion> items = new ArrayList<>();
    private int selected;

    ThumbnailAdapter(Callback callback) {
        this.callback = callback;
    }

    void setItems(List<Suggestion> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    void setSelected(int position) {
        int old = selected;
        selected = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        int size = Utils.dpToPxRounded(56);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Suggestion item = items.get(position);
        ImageView view = (ImageView) holder.itemView;
        Glide.with(view).load(item.getPath()).centerCrop().into(view);
        if (position == selected) {
            GradientDrawable frame = new GradientDrawable();
            frame.setStroke(Utils.dpToPxRounded(2), ColorUtils.getResolvedColor(R.color.colorAccent));
            frame.setColor(Color.TRANSPARENT);
            view.setForeground(frame);
        } else {
            view.setForeground(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        Holder(ImageView view) {
            super(view);
            view.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position >= 0) {
                    callback.onClick(items.get(position), position);
                }
            });
            view.setOnLongClickListener(v -> {
                int position = getBindingAdapterPosition();
                if (position >= 0) {
                    callback.onRemove(items.get(position), position);
                }
                return true;
            });
        }
    }
}
