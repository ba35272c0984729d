/*
 * Builds a RecyclerView list of search hits: matching dialogs first, then a "messages" header, the
 * matching messages and a trailing progress row. When nothing matched, the list is instead a
 * single progress or empty-text row. getItemCount recomputes position bands from the presenter's
 * lists and flags, and getItemViewType and onBindViewHolder read those bands, so the count must be
 * taken before rows are typed or bound. View type 1 is progress, 2 a dialog row, 3 the header, 4 a
 * message row and 5 the empty-text row. ResultRowView draws one message hit.
 */
package app.braritor;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.message.MessageItem;
import app.session.ChatManager;
import app.settings.AppPreferences;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import app.ui.ConversationItemView;

import app.util.DateFormatter;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import rpc.RpcObject;

public class SearchAdapter extends RecyclerAdapters.AdapterDelegate {
    /**
     * Source of every list and flag the adapter reads; the adapter only reads presenter state and
     * never changes it.
     */
    private final SearchPresenter<SearchView2> presenter;
    /**
     * Row bands, each -1 when absent; starts are inclusive, ends exclusive, and all are recomputed
     * on each getItemCount call.
     */
    private int loadingPosition = -1;
    private int emptyPosition = -1;
    private int resultsStart = -1;
    private int resultsEnd = -1;
    private int headerPosition = -1;
    private int messagesStart = -1;
    private int messagesEnd = -1;
    private int loadMorePosition = -1;

    SearchAdapter(SearchPresenter<SearchView2> searchPresenter) {
        this.presenter = searchPresenter;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Dialog rows can be clicked only once the local search has finished, message rows always,
        // and progress, header and empty rows never.
        int l = holder.getItemViewType();
        if (l == 2) {
            return !this.presenter.searching;
        }
        if (l != 4) {
            return false;
        }
        return true;
    }

    @Override
    public int getItemCount() {
        int count;
        // Every band is reset first so a band from the previous layout cannot survive when its
        // list has become empty.
        this.loadingPosition = -1;
        this.emptyPosition = -1;
        this.resultsStart = -1;
        this.resultsEnd = -1;
        this.headerPosition = -1;
        this.loadMorePosition = -1;
        this.messagesStart = -1;
        this.messagesEnd = -1;
        int size = this.presenter.results.size();
        if (size == 0 && this.presenter.messageResults.size() == 0) {
            // With no hits at all, a spinner shows while a local search runs or a remote one is
            // pending (retrySearch sets searchDone before sending); otherwise the empty-text row
            // shows.
            if (this.presenter.searchDone || this.presenter.searching) {
                this.loadingPosition = 0;
                count = 1;
            } else {
                this.emptyPosition = 0;
                count = 1;
            }
        } else {
            int dialogCount = this.presenter.results.size();
            if (dialogCount != 0) {
                this.resultsStart = 0;
                this.resultsEnd = dialogCount;
                count = dialogCount;
            } else {
                count = 0;
            }
            int messageCount = this.presenter.messageResults.size();
            // Worked example: 3 dialogs and 5 messages with endReached false give dialogs 0–2,
            // header 3, messages 4–8, load-more 9 and a count of 10.
            if (messageCount > 0) {
                int messagesStart = count + 1;
                this.headerPosition = count;
                this.messagesStart = messagesStart;
                int messagesEnd = messagesStart + messageCount;
                this.messagesEnd = messagesEnd;
                count = messagesEnd;
                // The load-more row is added only while the last remote page was full.
                if (!this.presenter.endReached) {
                    this.loadMorePosition = messagesEnd;
                    count = messagesEnd + 1;
                }
            } else if (this.presenter.searchDone) {
                int loadMorePosition = count + 1;
                this.headerPosition = count;
                count = loadMorePosition + 1;
                this.loadMorePosition = loadMorePosition;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int i) {
        // Loading and load-more rows share view type 1 because both are plain spinners.
        if (i == this.loadingPosition || i == this.loadMorePosition) {
            return 1;
        }
        if (i == this.emptyPosition) {
            return 5;
        }
        if (i == this.headerPosition) {
            return 3;
        }
        if (i >= this.resultsStart && i < this.resultsEnd) {
            return 2;
        }
        // Unset message bounds are -1, where i >= -1 is always true, so a position outside every
        // band reaches the AssertionError.
        if (i < this.messagesStart || i >= this.messagesEnd) {
            throw new AssertionError("Unknown row type at position " + i);
        }
        return 4;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        int itemViewType = getItemViewType(i);
        // Type 1 rows need no binding; the spinner is complete from creation.
        if (itemViewType == 3) {
            ((ElidedTextView) holder.itemView).setText(AppShell.getLocalizedString(R.string.messages));
        } else if (itemViewType == 2) {
            ((ConversationItemView) holder.itemView).setItem(this.presenter.results.get(i - this.resultsStart), this.presenter.subtitles.get(i - this.resultsStart));
        } else if (itemViewType == 5) {
            FrameLayout frameLayout = (FrameLayout) holder.itemView;
            TextView textView = (TextView) frameLayout.getChildAt(0);
            textView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
            // INVISIBLE keeps the row's space while hiding the text when the search text is blank.
            if (Utils.isBlank(this.presenter.searchText)) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(frameLayout.getResources().getString(R.string.no_result_for, this.presenter.searchText));
            }
        } else if (itemViewType == 4) {
            // Message rows are offset by messagesStart, which already skips the header row.
            ResultRowView.bindRow((ResultRowView) holder.itemView, this.presenter.messageResults.get(i - this.messagesStart));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // In the layout params below, -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row
        // fills the list width and wraps its height.
        if (i != 1) {
            if (i == 2) {
                view = new ConversationItemView(viewGroup.getContext(), true);
            } else if (i == 3) {
                view = new ElidedTextView(viewGroup.getContext(), Utils.dpToPxRounded(16.0f));
            } else if (i == 4) {
                view = new ResultRowView(viewGroup.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            } else if (i == 5) {
                FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
                TextView textView = new TextView(frameLayout.getContext());
                frameLayout.addView(textView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 1, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(20.0f), Utils.dpToPxRounded(16.0f), 0));
                textView.setGravity(Gravity.CENTER);
                view = frameLayout;
                view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            } else {
                throw new AssertionError();
            }
        } else {
            FrameLayout frameLayout2 = new FrameLayout(viewGroup.getContext());
            ProgressBar progressBar = new ProgressBar(frameLayout2.getContext());
            frameLayout2.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(Utils.dpToPxRounded(32.0f), Utils.dpToPxRounded(32.0f), 17, 0, Utils.dpToPxRounded(4.0f), 0, Utils.dpToPxRounded(4.0f)));
            view = frameLayout2;
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        }
        return new ItemViewHolder(view);
    }

    /**
     * Vertical row: a top line with the dialog name beside the date, and below it the message
     * body, up to five lines and ellipsized at the end. The bound item is kept so getMessage can
     * return it.
     */
    static class ResultRowView extends LinearLayout {
        private final TextView bodyView;
        private final TextView dateView;
        private MessageItem message;
        private final TextView nameView;

        public ResultRowView(Context context) {
            super(context);
            setOrientation(1);
            LinearLayout linearLayout = new LinearLayout(context);
            addView(linearLayout, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(8.0f), Utils.dpToPxRounded(16.0f), 0));
            TextView textView = new TextView(context);
            this.nameView = textView;
            LinearLayout.LayoutParams createLinearParams = LayoutParamsFactory.createLinearParams(0, -2);
            // Width 0 with weight 1 gives the name all the width the date leaves, so a long name
            // is cut instead of pushing the date out.
            createLinearParams.weight = 1.0f;
            linearLayout.addView(textView, createLinearParams);
            textView.setTypeface(Fonts.getMedium());
            textView.setTextColor(ThemeColors.getColor(ThemeColors.textPrimary));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
            textView.setMaxLines(1);
            textView.setSingleLine();
            TextView textView2 = new TextView(context);
            this.dateView = textView2;
            linearLayout.addView(textView2, LayoutParamsFactory.createLinearParamsWithGravity(-2, -2, 16));
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
            textView2.setMaxLines(1);
            textView2.setSingleLine();
            TextView textView3 = new TextView(context);
            this.bodyView = textView3;
            addView(textView3, LayoutParamsFactory.createLinearParamsFull(-1, -2, 0, Utils.dpToPxRounded(16.0f), 0, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
            textView3.setTextColor(ThemeColors.messageTextPaint.getColor());
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
            textView3.setMaxLines(5);
            textView3.setEllipsize(TextUtils.TruncateAt.END);
            textView3.setTypeface(Fonts.getRegular());
        }

        /**
         * Returns the last bound item, or null before the first bind.
         */
        public MessageItem getMessage() {
            return this.message;
        }

        static void bindRow(ResultRowView resultRowView, MessageItem messageItem) {
            resultRowView.bindMessage(messageItem);
        }

        private void bindMessage(MessageItem messageItem) {
            this.message = messageItem;
            String prefix = "";
            // A negative dialog id means a chat dialog, and its body is prefixed with the sender.
            // A positive one is a user dialog, prefixed only for own messages. Zero gets no
            // prefix.
            if (messageItem.getDialogId() < 0) {
                // A sender equal to getCurrentUserVersion shows the localized "you"; a
                // 20-character name becomes its first 15 characters plus "...", 18 in all.
                String displayName = messageItem.message.fromId == AppPreferences.getInstance().getCurrentUserVersion() ? getResources().getString(R.string.you) : ChatManager.getInstance().getUser(messageItem.message.fromId).getDisplayName();
                if (displayName.length() > 15) {
                    displayName = displayName.substring(0, 15) + "...";
                }
                prefix = displayName + ": ";
            } else if (messageItem.getDialogId() > 0 && messageItem.message.fromId == AppPreferences.getInstance().getCurrentUserVersion()) {
                prefix = getResources().getString(R.string.you) + ": ";
            }
            // Positive dialog ids are user ids; otherwise the negated value is a chat id.
            this.nameView.setText(messageItem.getDialogId() > 0 ? ChatManager.getInstance().getUser((int) messageItem.getDialogId()).getDisplayName() : ChatManager.getInstance().getChat(-messageItem.getDialogId()).title);
            this.dateView.setText(DateFormatter.getInstance().formatDate(messageItem.message.date));
            // Unread hits get a bold date in the accent color; read ones get a regular date in the
            // secondary color.
            this.dateView.setTypeface(messageItem.isUnread() ? Fonts.getBold() : Fonts.getRegular());
            this.dateView.setTextColor(ThemeColors.getColor(messageItem.isUnread() ? ThemeColors.textAccent : ThemeColors.textSecondary));
            // The prefix is set first and the body appended after it, so the highlighting covers
            // only the body.
            this.bodyView.setText(prefix);
            // The search snippet is preferred, with the full message text as the fallback.
            String body = messageItem.snippet;
            if (body == null) {
                body = messageItem.message.text;
            }
            if (messageItem.hasSearchMatches()) {
                this.bodyView.append(Utils.highlightAll(body, messageItem.searchTerms));
            } else {
                this.bodyView.append(body);
            }
        }
    }

    /**
     * Plain holder pairing an RPC object with a position and display text.
     */
    public static class RowItem {
        public RpcObject item;
        public int position;
        public CharSequence text;
    }
}
