/*
 * Lays out a fixed five-row invite-link list: the link itself, a description header, then share,
 * copy and reset actions. Rows are identified by position constants, and the link text is pulled
 * from an InviteLinkSource each time row 0 is bound. Taps on the link and action rows forward the
 * adapter position to a LinkActionListener.
 */
package invitelink;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.IconListItemView;

import app.ui.SectionHeaderView;

class InviteLinkAdapter extends RecyclerView.Adapter
{
    /**
     * Declared before the constants so each initializer reads and bumps it in order: ITEM_LINK 0,
     * ITEM_DESCRIPTION 1, ITEM_SHARE 2, ITEM_COPY 3 and ITEM_RESET 4, leaving it at 5.
     */
    private static int itemCount = 0;
    // Row positions in display order; itemCount ends as the number of rows
    static final int ITEM_LINK               = itemCount++;
    private static final int ITEM_DESCRIPTION = itemCount++;
    static final int ITEM_SHARE              = itemCount++;
    static final int ITEM_COPY               = itemCount++;
    static final int ITEM_RESET              = itemCount++;
    private final InviteLinkSource    linkSource;
    private final LinkActionListener clickHandler;

    public  interface InviteLinkSource
    {
        String getInviteLink();
    }

    public interface LinkActionListener
    {
        void onItemClick(int Position);
    }

    InviteLinkAdapter(InviteLinkSource linkSource, final LinkActionListener clickHandler)
    {
        this.linkSource = linkSource;
        this.clickHandler = clickHandler;
    }

    @Override
    public int getItemCount()
    {
        return itemCount;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 1 is the header (type 1), position 0 the link (type 2), and each action row is
        // type 3.
        return position == ITEM_DESCRIPTION ? 1 : position == ITEM_LINK ? 2 : 3;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int viewType = getItemViewType(position);
        if(viewType == 2 || viewType == 3)
        {
            String text;
            int    icon;

            IconListItemView itemView = (IconListItemView)holder.itemView;
            if(position == ITEM_LINK)
            {
                text = linkSource.getInviteLink();
                icon = 0;
            }else if(position == ITEM_SHARE)
            {
                text = AppShell.getLocalizedString(R.string.share_link);
                icon = R.drawable.ic_share_black_24dp;
            }else if(position == ITEM_COPY)
            {
                text = AppShell.getLocalizedString(R.string.copy_link);
                icon = R.drawable.ic_content_copy_white_24dp;
            }else
            {
                text = AppShell.getLocalizedString(R.string.reset_link);
                icon = R.drawable.outline_remove_circle_outline_black_24;
            }

            // Only the share and copy rows get bottom spacing; the link row is bound with icon 0.
            boolean bottomSpace = position != ITEM_LINK && position != ITEM_RESET;
            itemView.bindWithIcon(text, null, icon, bottomSpace);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Comparing the view type with ITEM_DESCRIPTION works because that constant and the
        // header's view type are both 1.
        if(viewType == ITEM_DESCRIPTION)
        {
            SectionHeaderView itemView = new SectionHeaderView(parent.getContext());
            itemView.setText(parent.getContext().getString(R.string.invite_link_desc));
            return new ItemViewHolder(itemView);
        }
        // The second argument is true only for action rows (type 3) and false for the link row.
        IconListItemView itemView = new IconListItemView(parent.getContext(), viewType == 3);
        return new RecyclerView.ViewHolder(itemView)
        {
            {
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The adapter position matches the ITEM_ constants because the rows never
                        // move.
                        clickHandler.onItemClick(getAdapterPosition());
                    }
                });
            }
        };
    }
}
