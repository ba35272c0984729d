/*
 * Adapts a list of ContactListItem into letter headers and contact rows. An item whose __viewType
 * is 0 becomes a header (view type 1); any other value makes it a row (view type 2). Headers are
 * bound by bindItemView, and rows are bound through ItemHolder into a ListRowView. getViewType
 * maps a position to the header above it, unless a search query is set.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.ViewCallback;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import java.util.List;

import app.session.ChatManager;

import app.serial2.ContactListItem;

import app.util.Utils;

import app.ui.ListRowView;

import app.contacts.AppDataStore;

class ItemAdapter extends RecyclerAdapters.AdapterDelegate implements ViewCallback {
   private List<ContactListItem> items;
   private String query;

   ItemAdapter() {
      this.setHasStableIds(true);
   }

   // View type 1 is a letter header, 2 is a contact row
   @Override
   public boolean isSelectable(RecyclerView.ViewHolder holder) {
      return holder.getItemViewType() != 1;
   }

   public void setItems(List<ContactListItem> data) {
      // Only a different list reference triggers a refresh; changing the same list in place goes
      // unreported here.
      if (data == this.items) {
         return;
      }

      this.items = data;
      notifyDataSetChanged();
   }

   public void setQuery(String query) {
      this.query = query;
   }

   @Override
   public boolean isValidPosition(int position) {
      // True only at header positions.
      return this.getItemViewType(position) == 1;
   }

   @Override
   public void bindItemView(View view, int itemView) {
      ElidedTextView headerView = (ElidedTextView) view;
      headerView.setText(this.items.get(itemView).__letter);
   }

   /**
    * Walks back from position to the nearest header. With a header at 0 and rows at 1 and 2,
    * position 2 gives 0. It returns -1 when a non-blank query is set or when no header comes
    * before the position.
    */
   @Override
   public int getViewType(int position) {
      if (!Utils.isBlank(this.query)) {
         return -1;
      }

      while (! this.isValidPosition(position)) {
         if (--position < 0) {
            return -1;
         }
      }

      return position;
   }

   @Override
   public int getItemCount() {
      return this.items == null ? 0 : this.items.size();
   }

   @Override
   public long getItemId(int position) {
      // Ids must be stable: headers use their letter's hash, and rows use their userId.
      return getItemViewType(position) == 1 ? items.get(position).__letter.hashCode() : this.items.get(position).userId;
   }

   @Override
   public int getItemViewType(int position) {
      return this.items.get(position).__viewType == 0 ? 1 : 2;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof ItemHolder itemHolder) {
         itemHolder.bind(this.items.get(position));
      } else {
         this.bindItemView(holder.itemView, position);
      }
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Context ctx  =  parent.getContext();
      // Headers get a plain holder, so onBindViewHolder sends them to bindItemView.
      if (viewType == 1)
         return new RecyclerView.ViewHolder(new ElidedTextView(ctx, Utils.dpToPxRounded(18f))) {};
      return new ItemHolder(new ListRowView(ctx));
   }

   @Override
   public void onViewRecycled(RecyclerView.ViewHolder holder) {
      if (holder instanceof ItemHolder) {
         var rowData = ((ItemHolder)holder).viewOf((ItemHolder)holder).getData();
         // A non-zero mode is looked up as a user id, and a restricted user is removed from the
         // app data store when its row is recycled.
         if (rowData.isPresent() && rowData.get().getMode() != 0) {
            var u = ChatManager.instance().getUserById(rowData.get().getMode());
            if (u.isRestricted())
               AppDataStore.instance().removeUser(u);
         }
      }
   }

   class ItemHolder extends RecyclerView.ViewHolder {
      private final ListRowView rowView;

      ItemHolder(View itemView) {
         super(itemView);
         this.rowView = (ListRowView) itemView;

         // The delegate reads the adapter's query each time it is asked, so a later setQuery
         // reaches existing rows.
         this.rowView.setDelegate(() -> this.currentQuery());
      }

      static ListRowView viewOf(ItemHolder holder) {
         return holder.rowView;
      }

      private String currentQuery() {
         return ItemAdapter.this.query;
      }

      void bind(ListRowView.RowData item) {
         this.rowView.setData(item);
      }
   }


}
