package chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import net.tl.ByteBlob;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.ViewCallback;
import com.cyvevo.ondjoss.widget.CustomDateView;
import com.cyvevo.ondjoss.widget.ThumbnailTextHelper;

import protocol.GroupInfoPacket;
import protocol.Message;

import app.chat.message.MessageItem;

import java.util.ArrayList;

import app.util.AppLog;
import app.util.DateFormatter;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import app.ui.ServiceMessageView;
import app.ui.UnsupportedMessageCell;
import app.ui.MessageView;

/**
 * Adapter for the chat list. Row positions come from updateIndices(), which must run before any
 * count or type lookup so positions match the delegate's current message list.
 */
public class MessageListAdapter extends RecyclerAdapters.AdapterDelegate implements ViewCallback {
    private final MessageListDelegate delegate;
    private final boolean grouped;
    int messagesStart;
    int headerIndex = 0;
    int footerIndex = 0;
    private int itemCount = 0;
    private int messagesEnd = 0;
    private final ArrayList<MessageView> recycledViews = new ArrayList<>();

    public interface MessageListDelegate {
        String getHighlightedText();

        ArrayList<MessageItem> getMessages();

        float getTextSize();

        boolean hasFooter();

        boolean isDarkTheme();

        boolean isGrouped();

        boolean isHeaderHidden();

        boolean isLoading();

        boolean isMessageBlinking(long messageId);

        boolean isMessageHighlighted(long messageId);

        boolean isMessagePending(MessageItem messageItem);

        boolean isMessageSelected(MessageItem messageItem);

        boolean isSelectionMode();

        boolean isTyping();

        void onLinkClick(String url, MessageItem messageItem, boolean longPress);

        void onMessageAction(MessageItem messageItem);

        void onMessageBound(MessageView messageView, MessageItem messageItem);

        void onMessageClick(MessageView messageView, int position);

        void onMessageDelete(MessageItem messageItem);

        void onMessageEdit(MessageItem messageItem);

        void onMessageLongClick(MessageItem messageItem, View view);

        void onMessageRemove(MessageItem messageItem);

        void onMessageReply(MessageItem messageItem);

        void onMessageResend(MessageItem messageItem);

        void onMessageUpdate(MessageItem messageItem, MessageView messageView, boolean animated);

        void onRefresh();

        void onSwipeMessage(float offset, MessageItem messageItem);

        void onTextSelected(String text);

        void runOnUi(Runnable runnable);

        void scrollToPosition(int position);

        void showMessageMenu(final MessageItem messageItem, ThumbnailTextHelper.PreviewItem selectedItem);

        void showMessageOptions(MessageItem messageItem, boolean firstInGroup, View anchor, boolean edited);

        void showTextPrompt(String text);
    }

    /**
     * Static accessor for the delegate; the anonymous divider view in onCreateViewHolder reads the
     * theme flag through it.
     */
    static MessageListDelegate getDelegate(MessageListAdapter messageListAdapter) {
        return messageListAdapter.delegate;
    }

    /**
     * Builds 8 message views up front. onCreateViewHolder takes views from this pool before
     * creating new ones, and only this constructor ever fills it.
     */
    MessageListAdapter(Context context, MessageListDelegate delegate) {
        this.delegate = delegate;
        this.grouped = delegate.isGrouped();
        if (this.recycledViews.isEmpty()) {
            for (int i = 0; i < 8; i++) {
                this.recycledViews.add(new MessageView(context, delegate.isGrouped()));
            }
        }
    }

    /**
     * Converts an adapter position to a list index by subtracting messagesStart. For example, with
     * a header row, position 3 maps to message index 2.
     */
    private MessageItem getMessageAt(int i) {
        ArrayList<MessageItem> messages = this.delegate.getMessages();
        int index = i - this.messagesStart;
        // neighbour lookups may step past either end of the list
        if (index < 0 || index >= messages.size()) {
            return null;
        }
        return messages.get(index);
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Service rows (0), messages (2) and unsupported-media rows (3) are enabled. Loading rows,
        // dates and the unread divider are not.
        return holder.getItemViewType() == 2 || holder.getItemViewType() == 3 || holder.getItemViewType() == 0;
    }

    public int getMessagesEnd() {
        return this.messagesEnd;
    }

    public int getMessagesStart() {
        return this.messagesStart;
    }

    /**
     * The list is changed first, because the notify override recomputes indices from the list
     * size. The adapter position passed on is the list index plus messagesStart.
     */
    public void removeMessage(MessageItem messageItem) {
        int indexOf = this.delegate.getMessages().indexOf(messageItem);
        if (indexOf == -1) {
            return;
        }
        this.delegate.getMessages().remove(indexOf);
        notifyRowRemoved(this.messagesStart + indexOf);
    }

    /** A new message goes to the bottom of the list (index 0, the newest), unless it is there already. */
    public void addMessage(MessageItem messageItem) {
        if (this.delegate.getMessages().contains(messageItem)) {
            updateMessage(messageItem);
            return;
        }
        this.delegate.getMessages().add(0, messageItem);
        updateIndices();
        notifyRowInserted(this.messagesStart);
    }

    /** Rebinds the row of a message that is in the list; does nothing otherwise. */
    public void updateMessage(MessageItem messageItem) {
        int indexOf = this.delegate.getMessages().indexOf(messageItem);
        if (indexOf != -1) {
            notifyRowChanged(this.messagesStart + indexOf);
        }
    }

    /** The row of the oldest message, drawn at the top of the reversed list; -1 when empty. */
    public int getTopRow() {
        return this.messagesEnd - 1 < this.messagesStart ? -1 : this.messagesEnd - 1;
    }

    /** The row of the newest message, drawn at the bottom; -1 when empty. */
    public int getBottomRow() {
        return this.messagesStart;
    }

    /**
     * Does nothing for items that are not in the delegate's list.
     */
    public void scrollToMessage(MessageItem messageItem) {
        int indexOf = this.delegate.getMessages().indexOf(messageItem);
        if (indexOf == -1) {
            return;
        }
        this.delegate.scrollToPosition(indexOf + this.messagesStart);
    }

    // Rows: an optional loading row on top, the messages, an optional loading row at the bottom.
    void updateIndices() {
        this.itemCount = 0;
        if (!this.delegate.getMessages().isEmpty()) {
            if (!this.delegate.isHeaderHidden()) {
                this.headerIndex = this.itemCount;
                this.itemCount++;
            } else {
                this.headerIndex = -1;
            }
            // Example: 5 messages, header shown and hasFooter() false gives header 0, messages 1
            // to 5, messagesEnd 6, footer 6 and itemCount 7.
            this.messagesStart = this.itemCount;
            int size = this.itemCount + this.delegate.getMessages().size();
            this.itemCount = size;
            this.messagesEnd = size;
            // A footer row is added only when hasFooter() returns false.
            if (!this.delegate.hasFooter()) {
                this.footerIndex = this.itemCount;
                this.itemCount++;
            } else {
                this.footerIndex = -1;
            }
        } else {
            // An empty list produces no rows at all, not even loading rows, and every index is set
            // to -1.
            this.headerIndex = -1;
            this.footerIndex = -1;
            this.messagesStart = -1;
            this.messagesEnd = -1;
        }
    }

    @Override
    public boolean isValidPosition(int i) {
        // True only for date rows (item type 16).
        MessageItem messageAt = getMessageAt(i);
        if (messageAt == null) {
            return false;
        }
        return messageAt.getType() == 16;
    }

    @Override
    public void bindItemView(View view, int i) {
        MessageItem messageAt = getMessageAt(i);
        if (messageAt == null) {
            return;
        }
        long date = messageAt.message.date;
        // A zero date leaves the view's existing text unchanged.
        if (date == 0) {
            return;
        }
        ((CustomDateView) view).setText(DateFormatter.getInstance().formatDate(date));
    }

    @Override
    public int getViewType(int i) {
        // Walks back from i to the nearest date row and returns its position, or -1 when no row at
        // or above i is one.
        do {
            if (isValidPosition(i)) {
                return i;
            }
            i--;
        } while (i >= 0);
        return -1;
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, -1.
        return -1L;
    }

    // 0: service message, 1: loading row, 2: message, 3: unsupported media, 4: date, 5: unread divider
    @Override
    public int getItemViewType(int i) {
        // Header and footer are checked first. When they are hidden their index is -1, so position
        // -1 reports as a loading row.
        if (i == this.footerIndex || i == this.headerIndex) {
            return 1;
        }
        if (i < this.messagesStart || i >= this.messagesEnd) {
            return 3;
        }
        MessageItem messageAt = getMessageAt(i);
        Message message = messageAt.message;
        // The order of checks matters: a GroupInfoPacket is a service row even if it has media,
        // and ByteBlob media wins over the date and divider types.
        if (message instanceof GroupInfoPacket) {
            return 0;
        }
        if (message.media instanceof ByteBlob) {
            return 3;
        }
        if (messageAt.getType() == 16) {
            return 4;
        }
        if (messageAt.getType() == 17) {
            return 5;
        }
        return 2;
    }

    public void reload() {
        // Indices are recomputed before notifying. Exceptions from the superclass are logged
        // rather than propagated, here and in l, o and p.
        updateIndices();
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void notifyRowChanged(int i) {
        updateIndices();
        try {
            notifyItemChanged(i);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void notifyRowInserted(int i) {
        updateIndices();
        // Unlike the other notify methods, this one and notifyRowsChanged let exceptions from the superclass propagate.
        notifyItemInserted(i);
    }

    public void notifyRowsChanged(int positionStart, int itemCount) {
        updateIndices();
        notifyItemRangeChanged(positionStart, itemCount);
    }

    public void notifyRowsInserted(int positionStart, int itemCount) {
        updateIndices();
        try {
            notifyItemRangeInserted(positionStart, itemCount);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void notifyRowRemoved(int i) {
        updateIndices();
        try {
            notifyItemRemoved(i);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        if (itemView instanceof MessageView) {
            MessageItem messageItem = getMessageAt(position);
            if (messageItem == null) {
                return;
            }
            messageItem.position = position;
            int prevPosition = position - 1;
            int nextPosition = position + 1;
            int prevType = getItemViewType(prevPosition);
            // Neighbours may be loading rows, out-of-range positions or other row types. Any of
            // these ends a group.
            int nextType = getItemViewType(nextPosition);
            // unsupported media rows group like regular messages
            if (prevType == 3) {
                prevType = 2;
            }
            if (nextType == 3) {
                nextType = 2;
            }
            int viewType = holder.getItemViewType();
            boolean groupedWithNext = false;
            boolean groupedWithPrev;
            // A message groups with the row above only when both rows have the holder's view type.
            if (prevType == viewType) {
                MessageItem prevItem = getMessageAt(prevPosition);
                if (prevItem != null) {
                    // Grouping requires the same direction and dates no more than 300 apart. For
                    // example, dates 1000 and 1300 group, while 1000 and 1301 do not.
                    groupedWithPrev = prevItem.getDirection() == messageItem.getDirection() && Math.abs(prevItem.message.date - messageItem.message.date) <= 300;
                    // In grouped mode the sender must also match.
                    if (groupedWithPrev && this.grouped) {
                        groupedWithPrev = prevItem.message.fromId == messageItem.message.fromId;
                    }
                } else {
                    groupedWithPrev = false;
                }
            } else {
                groupedWithPrev = false;
            }
            // The same rule, applied to the row below.
            if (nextType == holder.getItemViewType()) {
                MessageItem nextItem = getMessageAt(nextPosition);
                if (nextItem != null) {
                    boolean sameSide = nextItem.getDirection() == messageItem.getDirection() && Math.abs(messageItem.message.date - nextItem.message.date) <= 300;
                    groupedWithNext = sameSide && this.grouped ? nextItem.message.fromId == messageItem.message.fromId : sameSide;
                }
            }
            MessageView messageView = (MessageView) holder.itemView;
            messageView.setMessage(messageItem, groupedWithNext, groupedWithPrev);
            messageView.setBlinked(this.delegate.isMessageBlinking(messageItem.getId()));
            String highlightedText = this.delegate.getHighlightedText();
            // Highlighting is passed only when the search text is non-empty and the delegate marks
            // this message as highlighted. Otherwise null clears it.
            messageView.setHighlightedText(Utils.isEmpty(highlightedText) || !this.delegate.isMessageHighlighted(messageItem.getId()) ? null : highlightedText);
        } else if (itemView instanceof ServiceMessageView) {
            MessageItem messageItem = getMessageAt(position);
            messageItem.position = position;
            ((ServiceMessageView) holder.itemView).setMessage(messageItem);
        } else if (holder.getItemViewType() == 4) {
            MessageItem messageItem = getMessageAt(position);
            messageItem.position = position;
            ((CustomDateView) holder.itemView).setText(messageItem.message.text);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView;
        // Types other than 0, 1, 2, 4 and 5, including unsupported media (3), get an
        // UpdateRequiredView.
        if (i == 0) {
            itemView = new ServiceMessageView(viewGroup.getContext());
            ((ServiceMessageView) itemView).setDelegate(this.delegate);
        } else if (i == 1) {
            FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
            frameLayout.addView(new ProgressBar(frameLayout.getContext()), LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32.0f), Utils.dpToPxRounded(32.0f), 17, 0, Utils.dpToPxRounded(8.0f), 0, Utils.dpToPxRounded(8.0f)));
            frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            itemView = frameLayout;
        } else if (i == 2) {
            MessageView messageView;
            // Takes from the preallocated pool first. Views are never returned to it.
            if (!this.recycledViews.isEmpty()) {
                messageView = this.recycledViews.get(0);
                this.recycledViews.remove(0);
            } else {
                messageView = new MessageView(viewGroup.getContext(), this.grouped);
            }
            messageView.setDelegate(this.delegate);
            itemView = messageView;
        } else if (i == 4) {
            CustomDateView customDateView = new CustomDateView(viewGroup.getContext());
            customDateView.setLayoutParams(new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(36.0f)));
            itemView = customDateView;
        } else if (i != 5) {
            UnsupportedMessageCell updateRequiredView = new UnsupportedMessageCell(viewGroup.getContext(), this.grouped);
            updateRequiredView.setDelegate(this.delegate);
            itemView = updateRequiredView;
        } else {
            // "unread messages" divider: a full-width strip with a centered rounded label
            View view = new View(viewGroup.getContext()) {
                // Pill geometry: it spans 10dp to 38dp. The strip extends 6dp above and below it,
                // covering 4dp to 44dp, which matches the 44dp row height.
                final int pillTop = Utils.dpToPxRounded(10.0f);
                final int pillBottom = Utils.dpToPxRounded(38.0f);
                final String label = viewGroup.getContext().getResources().getString(R.string.unread_messages).toUpperCase();
                final int labelWidth = (int) ThemeColors.measurePaint.measureText(this.label);
                // The label has 16dp padding on each side. For example, a 100px label with 16dp at
                // 2px per dp gives a 164px pill.
                final int pillWidth = this.labelWidth + (Utils.dpToPxRounded(16.0f) * 2);
                float offsetX = 0;
                final RectF rect = new RectF();

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // The pill is centred on the parent's width, not on this view's own width.
                    this.offsetX = (viewGroup.getWidth() / 2.0f) - (this.pillWidth / 2.0f);
                }

                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    this.rect.set(0, this.pillTop - Utils.dpToPxRounded(6.0f), getWidth(), this.pillBottom + Utils.dpToPxRounded(6.0f));
                    // These paints are shared, so their colours are set again on every draw.
                    Paint paint = ThemeColors.stripPaint;
                    paint.setColor(-857874979);
                    paint.setColor(MessageListAdapter.getDelegate(MessageListAdapter.this).isDarkTheme() ? -857874979 : 855638016);
                    canvas.drawRect(this.rect, paint);
                    this.rect.set(this.offsetX, this.pillTop, this.offsetX + this.pillWidth, this.pillBottom);
                    Paint paint2 = ThemeColors.pillPaint;
                    paint2.setColor(ThemeColors.getColor(ThemeColors.unreadPillColorKey));
                    canvas.drawRoundRect(this.rect, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), paint2);
                    paint2.setColor(-1);
                    // The text starts 16dp inside the pill, with its baseline 18dp below the
                    // pill's top.
                    canvas.drawText(this.label, this.offsetX + (this.pillWidth / 2.0f) + (-(this.labelWidth / 2.0f)), this.pillTop + Utils.dpToPxRounded(18.0f), ThemeColors.labelPaint);
                }
            };
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(44.0f)));
            itemView = view;
        }
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Outside selection mode, any leftover activated state is cleared. In selection mode, the
        // row's activated state follows the delegate's selection.
        if (!this.delegate.isSelectionMode()) {
            if (holder.itemView.isActivated()) {
                holder.itemView.setActivated(false);
            }
        } else {
            MessageItem messageItem = null;
            View view = holder.itemView;
            if (view instanceof MessageView) {
                messageItem = ((MessageView) view).getMessage();
            } else if (view instanceof ServiceMessageView) {
                messageItem = ((ServiceMessageView) view).getMessage();
            }
            if (messageItem != null) {
                holder.itemView.setActivated(this.delegate.isSelectionMode() && this.delegate.isMessageSelected(messageItem));
            }
        }
        View view = holder.itemView;
        if (view instanceof MessageView) {
            MessageView messageView = (MessageView) view;
            MessageItem message = messageView.getMessage();
            if (!messageView.isBlinking()) {
                messageView.setBlinked(this.delegate.isMessageBlinking(message.getId()));
            }
            // Outgoing messages that are still unread are handed to onMessageRemove whenever their
            // row passes through this method.
            if (message != null && message.isUnread() && message.isOutgoing()) {
                this.delegate.onMessageRemove(message);
            }
        }
    }
}
