/*
 * Shows a details screen for one message: a copy of the message that ignores touches, a line
 * saying when it was sent, and up to three sections of entries under played-by, read-by and
 * received-by headers, each ending with a count of those not listed. A MessagePresenter is built
 * in onCreate, started in onViewCreated and saved in onSaveInstanceState. showMessage builds the
 * MessageAdapter around the message, and showAttachment gives that adapter the three entry lists
 * and the total. showAttachment must therefore come after showMessage. While the fragment is
 * resumed, refreshTask keeps the sent-time text current.
 */
package chat;

import static app.util.Utils.dpToPxRounded;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import app.base2.RecyclerFragment;
import app.chat.message.MessageItem;
import app.story.StoryEntry;
import app.brirovik.StoryViewersSheet;

import app.ui.MessageView;

import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.RelativeTimeUtils;
import app.util.ThemeColors;
import app.util.Fonts;
import app.util.Utils;

import protocol.RecordBundle;

import sessionmanager.NetworkManager;

import java.util.ArrayList;

public class ConversationFragment2 extends RecyclerFragment implements MessageDetailView {
    private MessagePresenter<MessageDetailView> presenter;
    private MessageAdapter adapter;
    /**
     * Rebinds every row every 30 seconds so the relative "sent" time stays current. It re-posts
     * itself only while isRemoving() is false. onResume starts it and onPause cancels it.
     */
    private final Runnable refreshTask = new Runnable() {
        private void refreshAdapter() {
            ConversationFragment2.this.adapter.notifyDataSetChanged();
        }

        @Override
        public void run() {
            // Once the fragment is being removed, the task stops re-posting itself, which ends the
            // loop even if onPause has not cancelled it.
            if (!ConversationFragment2.this.isRemoving()) {
                if (ConversationFragment2.this.recyclerView != null) {
                    // The rebind is queued on the list view and not run here. A null list only
                    // skips this round; the 30-second loop still goes on.
                    ConversationFragment2.this.recyclerView.post(() -> refreshAdapter());
                }
                Utils.postWithDelay(refreshTask, 30000);
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The presenter receives the saved bundle so it can restore what saveState wrote. It also
        // serves as the HeaderSource of each new MessageAdapter.
        presenter = new MessagePresenter<>(this, bundle);
        setTitleRes2(R.string.details);
    }

    @Override
    public void showAttachment(RecordBundle receipts) {
        // first, second and third become the played, read and received lists, and flags becomes
        // the total the footers count against.
        adapter.setMessages(
                receipts.first,
                receipts.second,
                receipts.third,
                receipts.flags
        );
    }

    @Override
    public void showMessage(MessageItem conversationItem) {
        // Each call makes a new layout manager and a new adapter, so a repeat call drops earlier
        // entry lists until showAttachment runs again.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter = new MessageAdapter(conversationItem, presenter));
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.cancelPosted(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first run happens at once and not after the delay.
        Utils.post(refreshTask);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setBackgroundColor(ThemeColors.getThemeColor(ThemeColors.windowBackground));
        // With no item animator, the full rebinds from refreshTask and setMessages update rows in
        // place without change animations.
        recyclerView.setItemAnimator(null);
        presenter.startLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Presenter state goes into the bundle before super runs; onCreate later passes this same
        // bundle to the new presenter.
        presenter.saveState(bundle);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Lays out rows by position: 0 is the message, 1 the sent time, then either a progress row at
     * 2 or the sections (played only for voice notes, then read, then received), each a header,
     * its entries and an optional footer. getItemCount works out the section positions, and
     * getItemViewType and onBindViewHolder read them back. View types: 1 message, 2 header, 3
     * entry, 4 progress, 5 footer, 6 sent time.
     */
    static class MessageAdapter extends RecyclerAdapters.AdapterDelegate {
        private ArrayList<StoryEntry> playedMessages = new ArrayList<>();
        private ArrayList<StoryEntry> readMessages = new ArrayList<>();
        private ArrayList<StoryEntry> receivedMessages = new ArrayList<>();
        private final MessageItem conversation;
        private final HeaderSource headerSource;
        /**
         * Total the sections are measured against, set by setMessages; it decides which sections
         * appear and what the footers show.
         */
        private int totalCount;
        /**
         * A position field holds -1 while its row is absent, which no real row position can match.
         */
        private int noticePosition = -1;
        private int playedHeader = -1;
        private int readHeader = -1;
        private int receivedHeader = -1;
        private int playedFooter = -1;
        private int readFooter = -1;
        private int receivedFooter = -1;

        interface HeaderSource {
            /**
             * When true, the adapter shows only the message, the time and a progress row.
             */
            boolean showsNotice();
        }

        private MessageAdapter(MessageItem conversation, HeaderSource headerSource) {
            this.conversation = conversation;
            this.headerSource = headerSource;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder viewHolder) {
            return false;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Headers choose text and icon by comparing position with the three header fields.
            // Only played gets the microphone icon, and only received uses the secondary text
            // color.
            if (viewHolder.getItemViewType() == 2) {
                ViewGroup viewGroup = (FrameLayout) viewHolder.itemView;
                ElidedTextView elidedTextView = (ElidedTextView) viewGroup.getChildAt(0);
                ImageView imageView = (ImageView) viewGroup.getChildAt(1);
                elidedTextView.setText(elidedTextView.getResources().getString(
                        position == playedHeader
                                ? R.string.played_by
                                : position == readHeader
                                        ? R.string.read_by
                                        : R.string.received_by
                ));
                int color2 = (position == receivedHeader) ?
                        ThemeColors.getThemeColor(ThemeColors.secondaryText) :
                        ColorUtils.getColor(R.color.message_seen_color);
                imageView.setImageResource(
                        (position == playedHeader) ?
                                R.drawable.round_mic_black_24 :
                                R.drawable.ic_done_all_grey_700_36dp
                );
                imageView.setColorFilter(color2);
            } else if (viewHolder.getItemViewType() != 5 && viewHolder.getItemViewType() != 6) {
                // Type 1 and type 4 rows also reach this branch, but they hold a plain
                // SectionViewHolder. The instanceof check leaves them alone, so the message copy
                // keeps the binding it got at creation.
                if (viewHolder instanceof StoryViewersSheet.ViewerAdapter.ViewerHolder) {
                    StoryEntry item;
                    // Sections are tested from the last one back. With read header 6 and received
                    // header 9, position 7 fails the received test, is not before 6, and maps to
                    // read entry 7 - 6 - 1 = 0.
                    if (receivedHeader >= 0 && position >= receivedHeader) {
                        item = receivedMessages.get(position - receivedHeader - 1);
                    } else if (readHeader < 0 || position < readHeader) {
                        item = playedMessages.get(position - playedHeader - 1);
                    } else {
                        item = readMessages.get(position - readHeader - 1);
                    }
                    ((StoryViewersSheet.ViewerAdapter.ViewerHolder) viewHolder).bind(item);
                }
            } else {
                String msg;
                TextView textView = (TextView) ((FrameLayout) viewHolder.itemView).getChildAt(0);
                if (viewHolder.getItemViewType() == 6) {
                    int time = conversation.message.date;
                    // Dates are whole seconds; zero or less means no date, so only the bare sent
                    // label is shown.
                    if (time < 1) {
                        textView.setText(R.string.sent);
                        return;
                    } else if (NetworkManager.getInstance().getServerTime() - time <= 3600) {
                        textView.setText(textView.getResources().getString(R.string.sent).concat(" "));
                        textView.append((NetworkManager.getInstance().getServerTime() - time <= 60) ?
                                textView.getResources().getString(R.string.mif_now) :
                                DateUtils.getRelativeTimeSpanString(time * 1000L, NetworkManager.getInstance().getServerTime() * 1000L, DateUtils.SECOND_IN_MILLIS));
                        return;
                    } else {
                        // Older messages get an absolute date and time, lowercased so they read on
                        // from the label.
                        msg = textView.getResources().getString(R.string.sent) + " " + RelativeTimeUtils.formatDateWithTime(time * 1000L).toLowerCase();
                    }
                } else {
                    // Each footer counts those its own and earlier sections leave out. With total
                    // 5 and 2 played, 1 read and 1 received, the footers show 3, then 5 - 2 - 1 =
                    // 2, then 5 - 2 - 2 = 1.
                    int remaining = totalCount - playedMessages.size();
                    if (position == readFooter) {
                        remaining -= readMessages.size();
                    } else if (position == receivedFooter) {
                        remaining -= readMessages.size() + receivedMessages.size();
                    }
                    msg = textView.getResources().getQuantityString(R.plurals._d_remaining, remaining, remaining);
                }
                textView.setText(msg);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewHolder) {
            FrameLayout frameLayout;
            switch (viewHolder) {
                case 1 -> {
                    frameLayout = new FrameLayout(parent.getContext());
                    // The copy returns false from onTouchEvent, so touches pass through it. Its
                    // second constructor argument is whether the dialog id is negative.
                    MessageView view = new MessageView(
                            parent.getContext(),
                            conversation.getDialogId() < 0
                    ) {
                        @Override
                        @SuppressLint("ClickableViewAccessibility")
                        public boolean onTouchEvent(MotionEvent motionEvent) {
                            return false;
                        }
                    };
                    // Bound once here to the adapter's fixed message; onBindViewHolder never
                    // rebinds it.
                    view.setMessage(conversation, false, false);
                    frameLayout.addView(view, LayoutParamsFactory.createFrameParamsWithMargins(-1, -2, 0, 0, dpToPxRounded(8), 0, dpToPxRounded(12)));
                }
                case 2 -> {
                    frameLayout = new FrameLayout(parent.getContext());
                    frameLayout.addView(new ElidedTextView(parent.getContext(), dpToPxRounded(18)), LayoutParamsFactory.createFrameParams(-1, -2));
                    ImageView imageView = new ImageView(parent.getContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(R.drawable.ic_done_all_grey_700_36dp);
                    frameLayout.addView(imageView, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(22), dpToPxRounded(22), 8388629, 0, 0, dpToPxRounded(10), 0));
                }
                case 3 -> {
                    View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_common_group_card_item, parent, false);
                    // Entry rows return their own holder and keep the params from the inflated
                    // layout, so they skip the shared params set at the end.
                    return new StoryViewersSheet.ViewerAdapter.ViewerHolder(inflate);
                }
                case 4 -> {
                    frameLayout = new FrameLayout(parent.getContext());
                    ProgressBar progressBar = new ProgressBar(frameLayout.getContext());
                    frameLayout.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(dpToPxRounded(32), dpToPxRounded(32), 17, 0, 0, 0, 0));
                }
                case 5 -> {
                    frameLayout = new FrameLayout(parent.getContext());
                    TextView textView = new TextView(frameLayout.getContext());
                    textView.setTypeface(Fonts.regular());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                    textView.setTextColor(ThemeColors.getThemeColor(ThemeColors.secondaryText));
                    frameLayout.addView(textView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 8388627, dpToPxRounded(18), dpToPxRounded(8), 0, dpToPxRounded(8)));
                }
                case 6 -> {
                    frameLayout = new FrameLayout(parent.getContext());
                    TextView textView = new TextView(frameLayout.getContext());
                    textView.setTypeface(Fonts.medium());
                    textView.setTextColor(ThemeColors.getThemeColor(ThemeColors.primaryText));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    frameLayout.addView(textView, LayoutParamsFactory.createFrameParamsWithMargins(-2, -2, 8388627, dpToPxRounded(18), dpToPxRounded(8), 0, dpToPxRounded(8)));
                }
                // Any view type outside 1 to 6 cannot come from getItemViewType and is treated as
                // an error.
                default -> throw new AssertionError("BAD view type " + viewHolder);
            }
            // Only the progress row gets a fixed 56 dp height; every other row fills the width and
            // wraps its content.
            frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, (viewHolder == 4) ? Utils.dpToPxRounded(56) : -2));
            return new RecyclerAdapters.SectionViewHolder(frameLayout);
        }

        @Override
        public int getItemCount() {
            // Every position is reset first, so a section dropped since the last call cannot leave
            // behind a stale position that getItemViewType would still match.
            noticePosition = -1;
            playedHeader = -1;
            readHeader = -1;
            receivedHeader = -1;
            playedFooter = -1;
            readFooter = -1;
            receivedFooter = -1;
            boolean notice = headerSource.showsNotice();
            int remaining;
            int count;
            // With the notice shown the count is 3: the message, the time and the progress row at
            // 2. No section position is set.
            if (notice) {
                noticePosition = 2;
                return 3;
            }
            remaining = totalCount;
            count = 2;
            // Worked case, a voice note with total 5, 2 played, 1 read, 1 received: played header
            // 2, entries 3-4, footer 5; read header 6, entry 7, footer 8; received header 9, entry
            // 10, footer 11; count 12.
            if (conversation.isVoiceNote()) {
                playedHeader = 2;
                int played = playedMessages.size();
                count = 3 + played;
                // A footer appears only when a section lists fewer entries than are still
                // unaccounted for. remaining then drops by the number listed, and a later section,
                // header included, appears only if remaining is still above zero.
                if (played < remaining) {
                    playedFooter = count;
                    count++;
                }
                remaining -= played;
            }
            if (remaining > 0) {
                readHeader = count;
                int read = readMessages.size();
                count += 1 + read;
                if (read < remaining) {
                    readFooter = count;
                    count++;
                }
                remaining -= read;
            }
            if (remaining > 0) {
                receivedHeader = count;
                int received = receivedMessages.size();
                count += 1 + received;
                if (received < remaining) {
                    receivedFooter = count;
                    count++;
                }
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 1;
            }
            if (position == 1) {
                return 6;
            }
            // The fixed rows 0 and 1 are tested first and always win. Any position that matches no
            // notice, header or footer is an entry row.
            if (position == noticePosition) {
                return 4;
            }
            if (position == playedHeader || position == readHeader || position == receivedHeader) {
                return 2;
            }
            if (position == playedFooter || position == readFooter || position == receivedFooter) {
                return 5;
            }
            return 3;
        }

        public void setMessages(ArrayList<StoryEntry> arrayList, ArrayList<StoryEntry> arrayList2, ArrayList<StoryEntry> arrayList3, int i) {
            // The lists are stored by reference, and the whole list rebinds; positions are worked
            // out again on the next getItemCount.
            totalCount = i;
            playedMessages = arrayList;
            readMessages = arrayList2;
            receivedMessages = arrayList3;
            notifyDataSetChanged();
        }
    }
}
