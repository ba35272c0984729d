/*
 * Displays a grid of colour thumbnails and reports which option was tapped. Items arrive through
 * setItems as a list of Option records. Each cell is a 4:3 frame holding one ImageView that is
 * painted with the option's colour. A click is mapped back to its option through the holder's
 * bound position and handed to the consumer given at construction.
 */
package app.chat.background;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.widget.AspectRatioFrameLayout;

import java.util.List;
import java.util.function.Consumer;

import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;

class BackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private final Consumer<Option> onClick;
  /**
   * Null until setItems is first called; getItemCount treats that as an empty grid.
   */
  private List<Option> items;

  BackgroundAdapter(Consumer<Option> onClick) {
    this.onClick = onClick;
  }

  public void setItems(List<Option> items) {
    this.items = items;
    // The whole list reference is swapped, so a full rebind is used instead of item-level change
    // events.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ((ThumbHolder) holder).bind(items.get(position));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final AspectRatioFrameLayout holder = new AspectRatioFrameLayout(parent.getContext(), 4 / 3f);
    // The ImageView must be child 0 because ThumbHolder finds it by that index.
    holder.addView(new ImageView(parent.getContext()), LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    holder.setForeground(KeyboardUtils.getForegroundDrawable(parent.getContext()));
    return new ThumbHolder(holder);
  }


  class ThumbHolder extends RecyclerView.ViewHolder {

    private final ImageView thumb;

    ThumbHolder(AspectRatioFrameLayout holder) {
      super(holder);
      thumb = (ImageView) holder.getChildAt(0);
      holder.setOnClickListener(
        view -> {
          // A negative position means the holder is no longer bound to an item, so the tap is
          // dropped rather than indexing the list with it.
          if (getBindingAdapterPosition() < 0) return;
          onClick.accept(items.get(getBindingAdapterPosition()));
        });
    }

    public void bind(Option option) {
      thumb.setBackgroundColor(option.color);
    }
  }


  /**
   * Presenter-built records, where type 1 carries a colour, 0 previews with an empty value and 2
   * carries an image path in value.
   */
  static class Option {

    int type;
    int color;
    String value;
  }
}
