/*
 * Shows one user's stories full-screen inside a parent fragment that implements StoryShowListener,
 * which receives every navigation, audio-focus and menu request. The story list comes either from
 * the listener as a single item or from ChatManager through the EventBus; showStories then hands
 * it to both the progress bar and the pager. Progress-bar callbacks, taps on the pager and long
 * presses all go through onNextTap, onPreviousTap and updatePlayback. Playback runs only while
 * neither the paused flag (driven by the activity's lifecycle) nor the pressed flag (driven by
 * long presses and the host's menus) is set. The header row and reply bar fade out on a long press
 * and fade back in when playback resumes.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.base.BaseFragment;
import app.base.Navigator;

import chat.MessageDetailFragment;
import chat.PendingMessage;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.emoji.SmileyTextView;
import com.cyvevo.ondjoss.widget.CircleImageView;
import com.cyvevo.ondjoss.widget.CollapsibleTextView;
import com.cyvevo.ondjoss.widget.StoryProgressBar;

import app.chat.message.MessageItem;
import app.chat.message.User;

import protocol.Message;

import app.session.ChatManager;
import app.session.MessageSender;

import app.settings.AppPreferences;

import app.util.AppLog;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import util.ScreenMetrics;
import app.util.ThemeColors;
import app.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the pager's listener, the progress bar's duration source and progress listener, an
 * EventBus subscriber, and an observer of the host activity's lifecycle, registered in onResume
 * and removed in onPause.
 */
public class StoryShowFragment extends BaseFragment implements EventBus.EventListener, StoryProgressBar.DurationProvider, StoryProgressBar.ProgressListener, LifecycleObserver {

    /**
     * Id of the user whose stories are shown; it is compared with the current user's id to build
     * the header in its self variant.
     */
    private int uid;
    /**
     * Story id passed through to the pager; -1 asks the loader to choose, and the id it returns in
     * STORIES_LOADED is used instead.
     */
    private int fmId;

    private boolean forSingle;
    private boolean focused;
    /**
     * Starts true together with stopped, so updatePlayback sees no change until something clears
     * paused or pressed.
     */
    private boolean paused = true;
    private boolean pressed = false;
    /**
     * Last stop state applied by updatePlayback; compared with paused || pressed to detect a
     * transition.
     */
    private boolean stopped = true;
    /**
     * Guards onPressStart and onPressEnd so that each runs only once per press.
     */
    private boolean longPressed;
    /**
     * True from the loadStories request until the matching STORIES_LOADED event, so late or
     * repeated events are ignored.
     */
    private boolean awaitingStories;
    /**
     * Story list shared by getDuration, onBarStart and advanceToNextPage; it stays null until
     * showStories runs.
     */
    private ArrayList<MessageItem> stories;

    private StoryShowListener listener;
    /**
     * Story on the current page, set in onPageSelected; every click handler and onSeenUpdate act
     * on it.
     */
    private MessageItem currentStory;

    private StoryHeaderView header;

    /**
     * Everything this fragment cannot do by itself is delegated to the parent fragment through
     * this interface; onCreate refuses any parent that does not implement it.
     */
    public interface StoryShowListener {
        void withReadPermission(Runnable runnable);

        void acquireAudioFocus();
        void releaseAudioFocus();

        MessageItem getSingleStory();

        void openUrl(String url);

        void advanceToNextPage(ArrayList<MessageItem> stories);
        void markStoryViewed(int position, ArrayList<MessageItem> storyList);

        void onClose();
        void replyToStory(MessageItem story);

        void showStoryMenu(MessageItem story);
        void showComments(MessageItem story);
        void onStoryViews(MessageItem story);
    }

    /**
     * Bottom overlay: a caption above a row that opens a reply, both on a translucent black
     * background.
     */
    private static class ReplyBar extends LinearLayout {

        private final CollapsibleTextView collapsibleText;
        private final LinearLayout sendRow;

        public ReplyBar(Context context) {
            super(context);

            setOrientation(VERTICAL);

            int padding = Utils.dpToPxRounded(8);

            collapsibleText = new CollapsibleTextView(context);
            addView(collapsibleText, LayoutParamsFactory.createLinearParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

            // The caption starts hidden; onPageSelected shows it only for stories that have a
            // non-blank caption.
            collapsibleText.setMaxLines(5);
            collapsibleText.setTextColor(Color.WHITE);
            collapsibleText.setTextSize(Utils.dpToPx(AppPreferences.getInstance().getFontSize()));
            collapsibleText.setVisibility(GONE);
            collapsibleText.setBackgroundColor(0x70000000);
            collapsibleText.setPadding(padding, padding, padding, padding * 2);

            sendRow = new LinearLayout(context);
            addView(sendRow, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Being clickable makes the row consume taps, so a tap on it reaches onReplyClick and
            // not the views beneath.
            sendRow.setClickable(true);
            sendRow.setBackgroundColor(0x70000000);
            sendRow.setOrientation(HORIZONTAL);

            sendRow.setId(R.id.tmp_id_2);

            ImageView moodImageView = new ImageView(context);
            sendRow.addView(moodImageView, LayoutParamsFactory.createLinearParamsFull(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48), Gravity.BOTTOM, 0, 0, 0, Utils.dpToPxRounded(3)));
            moodImageView.setColorFilter(ColorUtils.getResolvedColor(R.color.grey_200), PorterDuff.Mode.SRC_IN);
            moodImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            moodImageView.setImageResource(R.drawable.ic_mood_blue_grey_700_24dp);

            TextView sendLabel = new TextView(context);
            LinearLayout.LayoutParams labelLayoutParams = LayoutParamsFactory.createLinearParamsWithGravity(0, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
            labelLayoutParams.weight = 1f;
            sendRow.addView(sendLabel, labelLayoutParams);

            sendLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            sendLabel.setText(R.string.send_message);
            sendLabel.setMinHeight(Utils.dpToPxRounded(48));
            sendLabel.setPadding(0, Utils.dpToPxRounded(10), 0, Utils.dpToPxRounded(10));
            sendLabel.setTextColor(Color.WHITE);

            ImageView sendIcon = new ImageView(context);
            sendRow.addView(sendIcon, LayoutParamsFactory.createFrameParams(Utils.dpToPxRounded(48), ViewGroup.LayoutParams.MATCH_PARENT));

            sendIcon.setContentDescription(context.getString(R.string.send));
            sendIcon.setImageResource(R.drawable.ic_send_24dp);
            sendIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            sendIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Frame that stacks, from back to front, the pager, the reply bar, a 150dp top gradient, and
     * bottomLayout, which holds the progress bar and the header row. With default frame gravity,
     * bottomLayout sits at the top of the screen.
     */
    private static class StoryHeaderView extends FrameLayout {
        private final BaseView pager;
        private final ImageButton backButton;
        private final CircleImageView avatarView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageButton moreButton;

        private ImageView likesIcon;
        private TextView likesCount;
        private FrameLayout likesFrame;

        private ImageView viewsIcon;
        private TextView viewsCount;
        private FrameLayout viewsFrame;
        private final StoryProgressBar progressBar;
        private final FrameLayout bottomLayout;
        private final View gradientView;

        private final ReplyBar replyBar;

        /**
         * Kept as one instance so that postDelayed in onPressStart and removeCallbacks in
         * showOverlays refer to the same runnable.
         */
        private final Runnable hideRunnable;

        public StoryHeaderView(Context context, boolean self, BaseView.PagerListener pagerListener) {
            super(context);

            pager = new BaseView(context, pagerListener);
            addView(pager, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            replyBar = new ReplyBar(context);
            addView(replyBar, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            gradientView = new View(context);
            addView(gradientView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(150)));

            // Fades from transparent at the bottom to 0x61000000 at the top, darkening the area
            // behind the progress bar and header row.
            gradientView.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0, 0x61000000}));

            bottomLayout = new FrameLayout(context);
            addView(bottomLayout, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            progressBar = new StoryProgressBar(context);
            bottomLayout.addView(progressBar, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Utils.dpToPxRounded(15), 0, Utils.dpToPxRounded(15), 0));

            LinearLayout topHeader = new LinearLayout(context);
            bottomLayout.addView(topHeader, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenMetrics.getToolbarHeight(context)));

            topHeader.setOrientation(LinearLayout.HORIZONTAL);
            topHeader.setGravity(Gravity.CENTER_VERTICAL);
            topHeader.setPadding(0, Utils.dpToPxRounded(14), 0, 0);

            backButton = new ImageButton(context);
            topHeader.addView(backButton, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48)));
            backButton.setImageResource(R.drawable.ic_cam_back);
            ViewCompat.setBackground(backButton, ScreenMetrics.getRippleBackground(context));

            avatarView = new CircleImageView(context);
            topHeader.addView(avatarView, LayoutParamsFactory.createLinearParams(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40)));

            avatarView.setBorderColor(Color.WHITE);
            avatarView.setBorderWidth(Utils.dpToPxRounded(1.5f));
            avatarView.setImageResource(R.drawable.avatar);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            LinearLayout titleHeader = new LinearLayout(context);
            LinearLayout.LayoutParams headerLayoutParams = LayoutParamsFactory.createLinearParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLayoutParams.weight = 1f;
            topHeader.addView(titleHeader, headerLayoutParams);

            titleHeader.setOrientation(LinearLayout.VERTICAL);
            titleHeader.setPadding(Utils.dpToPxRounded(12), 0, Utils.dpToPxRounded(12), 0);
            titleHeader.setGravity(Gravity.START);

            titleView = new SmileyTextView(context);
            titleHeader.addView(titleView, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
            titleView.setTypeface(Fonts.getMedium());
            titleView.setMaxLines(1);
            titleView.setPadding(0, Utils.dpToPxRounded(1), 0, 0);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);

            subtitleView = new TextView(context);
            titleHeader.addView(subtitleView, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            subtitleView.setMaxLines(1);
            subtitleView.setSingleLine();
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            subtitleView.setTextColor(Color.WHITE);
            subtitleView.setTypeface(Fonts.getRegular());
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);

            // Only the current user's own story header gets the views and comments buttons. The
            // reply row is hidden, so viewsFrame, likesFrame and their badges stay null in every
            // other case.
            if (self) {
                viewsFrame = new FrameLayout(new ContextThemeWrapper(context, R.style.ActionBarButtonStyle));
                topHeader.addView(viewsFrame, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                viewsIcon = new ImageView(context);
                viewsFrame.addView(viewsIcon, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                viewsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                viewsIcon.setImageResource(R.drawable.ic_remove_red_eye_white_24dp);

                viewsFrame.setClipToPadding(false);
                viewsFrame.setClipChildren(false);

                viewsCount = new TextView(context);
                viewsFrame.addView(viewsCount, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dpToPxRounded(16), Gravity.CENTER, Utils.dpToPxRounded(8), 0, 0, Utils.dpToPxRounded(8)));

                viewsCount.setBackground(ContextCompat.getDrawable(context, R.drawable.story_notification_badge_bg));
                viewsCount.setMinWidth(Utils.dpToPxRounded(16));
                viewsCount.setText("6");
                viewsCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                viewsCount.setGravity(Gravity.CENTER);
                viewsCount.setTypeface(Fonts.getBold());
                viewsCount.setMinWidth(Utils.dpToPxRounded(16));
                viewsCount.setPadding(Utils.dpToPxRounded(3), 0, Utils.dpToPxRounded(3), 0);
                viewsCount.setTextColor(Color.WHITE);

                viewsFrame.setClickable(true);

                likesFrame = new FrameLayout(new ContextThemeWrapper(context, R.style.ActionBarButtonStyle));
                topHeader.addView(likesFrame, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                likesFrame.setClipToPadding(false);
                likesFrame.setClipChildren(false);

                likesIcon = new ImageView(context);
                likesFrame.addView(likesIcon, LayoutParamsFactory.createFrameParamsWithGravity(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

                likesIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                likesIcon.setImageDrawable(AvatarUtils.createPlaceholder(context));

                likesCount = new TextView(context);
                likesFrame.addView(likesCount, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, Utils.dpToPxRounded(16), Gravity.CENTER, Utils.dpToPxRounded(8), 0, 0, Utils.dpToPxRounded(8)));

                likesCount.setBackground(ContextCompat.getDrawable(context, R.drawable.story_notification_badge_bg));
                likesCount.setText("8");
                likesCount.setMinWidth(Utils.dpToPxRounded(16));
                likesCount.setPadding(Utils.dpToPxRounded(3), 0, Utils.dpToPxRounded(3), 0);
                likesCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                likesCount.setGravity(Gravity.CENTER);
                likesCount.setTypeface(Fonts.getBold());
                likesCount.setTextColor(Color.WHITE);

                likesFrame.setClickable(true);

                replyBar.sendRow.setVisibility(GONE);
            }

            moreButton = new ImageButton(new ContextThemeWrapper(context, R.style.Widget_AppCompat_ActionButton_Overflow));
            topHeader.addView(moreButton, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            moreButton.setImageResource(R.drawable.ic_more_shadow);
            ViewCompat.setBackground(moreButton, ScreenMetrics.getRippleBackground(context));

            hideRunnable = () -> hideOverlays();
        }

        /**
         * Sets the title and avatar for the given user. A generated 40dp initials bitmap is shown
         * first, and Glide then replaces it with the remote picture when the user has one. If the
         * user cannot be found, the method returns and the header keeps its default avatar and
         * empty title.
         */
        private void bindUser(int uid) {
            User me = AppPreferences.getInstance().getCurrentUser();

            boolean self = me.id == uid;
            User user = self ? me : ChatManager.getInstance().getUserById(uid);

            if (user == null) return;

            String storyTitle = self ? getContext().getString(R.string.my_story) : user.getDisplayName();
            titleView.setText(storyTitle);

            // The bitmap doubles as the Glide placeholder and thumbnail, so the initials stay
            // visible until the picture arrives.
            Bitmap bitmap = AvatarUtils.createAvatar(self ? me.getPseudo() : user.getDisplayName(), self ? ThemeColors.selfColor : user.color, Utils.dpToPxRounded(40));
            avatarView.setImageBitmap(bitmap);

            String pictureUrl = user.getPictureUrl();

            if (pictureUrl != null) {
                // Glide refuses to start a load for a destroyed activity, so the method stops here
                // and keeps the generated avatar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getContext() instanceof AppCompatActivity && ((AppCompatActivity) getContext()).isDestroyed())
                    return;

                Glide.with(this)
                        .load(pictureUrl)
                        .centerCrop()
                        .placeholder(new BitmapDrawable(bitmap))
                        .thumbnail(Glide.with(this).load(bitmap))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .into(avatarView);
            }
        }

        /**
         * Fades the header, gradient and reply row out over 300ms; the matching showOverlays fades
         * them back in over 200ms.
         */
        private void hideOverlays() {
            gradientView.animate().alpha(0F).setDuration(300);
            bottomLayout.animate().alpha(0F).setDuration(300).start();
            replyBar.sendRow.animate().alpha(0F).setDuration(300).start();
        }
    }

    /**
     * The parameter becomes the new focused value. Nothing happens unless the stop state (paused
     * || pressed) or the focus flag changed. For example, with paused true and pressed false, a
     * call to setPaused(false) gives shouldStop false while stopped is true, so the overlays are
     * scheduled to reappear and the current story plays if focused is true or the bar is not
     * running.
     */
    private void updatePlayback(boolean change) {
        boolean shouldStop = paused || pressed;

        AppLog.logMessage("FRA check " + shouldStop + ";;" + stopped + " ... " + uid + ";;" + pressed + ";;" + paused + ";" + focused);

        if (shouldStop != stopped || focused != change) {
            stopped = shouldStop;
            focused = change;

            // Stopping pauses the progress bar; when focused is true the bar's start() is called
            // afterwards, and the pager is told the new focus value.
            if (stopped) {
                header.progressBar.pause();
                if (focused) header.progressBar.start();
                header.pager.onFocusChanged(focused);
            } else {
                scheduleShowOverlays();
                if (focused || !header.progressBar.isRunning()) header.pager.playCurrent();
            }
        }
    }

    /**
     * The bar count must be set before the pager receives the list, because page selection calls
     * setCurrentIndex on the bar.
     */
    private void showStories(ArrayList<MessageItem> items, int fmid) {
        stories = items;

        header.progressBar.setBarsCount(items.size());
        header.progressBar.setDurationProvider(this);

        header.pager.setStories(items, fmid);
    }

    private void onViewsClick(View view) {
        listener.onStoryViews(currentStory);
    }

    private void onCommentsClick(View view) {
        listener.showComments(currentStory);
    }

    private void onBackClick(View view) {
        listener.onClose();
    }

    private void onMoreClick(View view) {
        listener.showStoryMenu(currentStory);
    }

    private void onReplyClick(View view) {
        listener.replyToStory(currentStory);
    }

    /**
     * Acts only when the caption is cut off. It opens MessageDetailFragment with the header's
     * title and subtitle, plus a flag saying whether the story's local file exists.
     */
    private void onShareClick(View view) {
        if (!header.replyBar.collapsibleText.isTruncated()) return;

        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_SUBJECT, header.subtitleView.getText().toString());
        bundle.putString(Intent.EXTRA_TITLE, header.titleView.getText().toString());
        bundle.putBoolean("with_pic", currentStory.isVisible() && currentStory.getFilePath() != null && new File(currentStory.getFilePath()).exists());

        // The story is handed over through PendingMessage before navigation, not through the
        // Bundle.
        PendingMessage.setMessage(currentStory);
        Navigator.open(getActivity(), new MessageDetailFragment(), bundle);
    }

    /**
     * Uses the bottom system window inset as the reply bar's bottom margin, so the bar stays above
     * the navigation bar. The insets are returned unconsumed.
     */
    private WindowInsetsCompat applyBottomInset(View view, WindowInsetsCompat insets) {
        ((ViewGroup.MarginLayoutParams) header.replyBar.getLayoutParams()).bottomMargin = insets.getSystemWindowInsetBottom();
        return insets;
    }

    /**
     * Runs after onCreateView has built the header, so header is non-null here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        header.bindUser(uid);

        // viewsFrame and likesFrame exist only in the self header, so the listeners are attached
        // conditionally.
        if (header.viewsFrame != null)
            header.viewsFrame.setOnClickListener(this::onViewsClick);

        if (header.likesFrame != null)
            header.likesFrame.setOnClickListener(this::onCommentsClick);

        // No reply row for this account's stories
        if (uid == 4843)
            header.replyBar.sendRow.setVisibility(View.GONE);

        header.backButton.setOnClickListener(this::onBackClick);
        header.moreButton.setOnClickListener(this::onMoreClick);
        header.replyBar.sendRow.setOnClickListener(this::onReplyClick);
        header.replyBar.collapsibleText.setOnClickListener(this::onShareClick);
        header.progressBar.setProgressListener(this);

        // In single mode no loader event will come, so the one story supplied by the listener is
        // shown right away.
        if (forSingle) {
            ArrayList<MessageItem> items = new ArrayList<>();
            items.add(listener.getSingleStory());

            showStories(items, fmId);
        }

        ViewCompat.setOnApplyWindowInsetsListener(header.replyBar, this::applyBottomInset);
    }

    /**
     * The host activity's pause stops playback through the paused flag.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @Keep
    public void onActivityPause() {
        setPaused(true);
    }

    /**
     * Clearing paused resumes playback only if pressed is also false.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @Keep
    public void onActivityResume() {
        setPaused(false);
    }

    /**
     * Returns false before the view exists, so the host can call this at any time.
     */
    public boolean isZoomed() {
        if (header == null) {
            return false;
        }
        return header.pager.isZoomed();
    }
    /**
     * The argument keys must match the ones read in onCreate.
     */
    public static StoryShowFragment newInstance(int uid, int fmId, boolean single) {
        Bundle args = new Bundle();
        args.putInt("uid", uid);
        args.putInt("fmid", fmId);
        args.putBoolean("for_single", single);

        StoryShowFragment fragment = new StoryShowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The arguments set by newInstance are required here, and the parent fragment must implement
     * StoryShowListener; otherwise creation fails with a RuntimeException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        uid = args.getInt("uid");
        fmId = args.getInt("fmid");
        forSingle = args.getBoolean("for_single");

        Fragment parentFragment = getParentFragment();

        if (parentFragment instanceof StoryShowListener) {
            listener = (StoryShowListener) parentFragment;
        } else {
            throw new RuntimeException(getParentFragment() + " must implement delegate");
        }
    }

    /**
     * In list mode, loading starts before the subscriptions are made; the result is accepted only
     * while awaitingStories is true. The same four subscriptions are removed in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!forSingle) {
            awaitingStories = true;
            // The second argument tells the loader whether it must choose the starting story,
            // which is the case when fmId is -1.
            ChatManager.getInstance().loadStories(uid, fmId == -1);
        }

        EventBus bus = EventBus.getInstance();

        bus.subscribe(this, EventBus.STORIES_LOADED);
        bus.subscribe(this, EventBus.STORY_FAILED);
        bus.subscribe(this, EventBus.STORY_UPDATED);
        bus.subscribe(this, EventBus.VIEW_REFRESH);

        // The header is built in its self variant when the shown user is the current user.
        header = new StoryHeaderView(getContext(), uid == AppPreferences.getInstance().getCurrentUser().id, new BaseView.PagerListener() {
            @Override
            public void showError(String url) {
                listener.openUrl(url);
            }

            @Override
            public void onPageStoryChanged(int position, MessageItem item) {
                // Only a change to the story now on screen refreshes the header; changes to other
                // pages are ignored here.
                if (currentStory != null && currentStory.getId() == item.getId()) {
                    onPageSelected(position, item);
                }
            }

            @Override
            public void onPreviousTap() {
                StoryShowFragment.this.onPreviousTap();
            }

            // The pager reports that media has loaded, so the progress bar continues from where it
            // waited.
            @Override
            public void onLoadingDone() {
                header.progressBar.resume();
            }

            @Override
            public void onNextTap() {
                StoryShowFragment.this.onNextTap();
            }

            // Makes item the current story and updates the subtitle, the bar index, the caption
            // and, for one's own stories, the views and comments badges.
            @Override
            public void onPageSelected(int position, MessageItem item) {
                StoryHeaderView hero = header;

                currentStory = item;

                hero.subtitleView.setText(MessageItem.getStatusText(item));
                hero.progressBar.setCurrentIndex(position);

                // Starting playback is skipped while paused or pressed; updatePlayback starts it
                // later.
                if (!paused && !pressed)
                    hero.pager.playCurrent();

                // The caption is shown only for image, video or pinned stories with a non-blank
                // caption; otherwise it is hidden so the previous page's caption is not left on
                // screen.
                if ((item.isImageOrVideo() || item.isPinned()) && !Utils.isBlank(item.message.media.caption)) {
                    hero.replyBar.collapsibleText.setText(item.message.media.caption);
                    hero.replyBar.collapsibleText.setVisibility(View.VISIBLE);
                } else {
                    hero.replyBar.collapsibleText.setVisibility(View.GONE);
                }

                // The badges exist only in the self header, and this branch touches them only for
                // stories sent by the current user. A count of zero hides its badge.
                if (item.isSentByMe()) {
                    if (item.message.views > 0) {
                        hero.viewsCount.setText(String.valueOf(item.message.views));
                        hero.viewsCount.setVisibility(View.VISIBLE);
                    } else {
                        hero.viewsCount.setVisibility(View.GONE);
                    }

                    if (item.message.comments > 0) {
                        hero.likesCount.setText(String.valueOf(item.message.comments));
                        hero.likesCount.setVisibility(View.VISIBLE);
                    } else {
                        hero.likesCount.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onStoryReady(MessageItem item) {
                // markViewed runs only for stories of other users.
                if (!item.isSentByMe()) {
                    MessageSender.getInstance().markViewed(item);
                }
            }

            // When a story ends, it is passed to uploadStory with true, and the subtitle is
            // refreshed with its new status text.
            @Override
            public void onStoryEnded(MessageItem item) {
                StoryHeaderView hero = header;

                MessageSender.getInstance().uploadStory(item, true);
                hero.subtitleView.setText(MessageItem.getStatusText(item));
            }

            // The runnable runs through the host's read-permission check, not directly on the
            // view.
            @Override
            public void post(Runnable runnable) {
                listener.withReadPermission(runnable);
            }

            @Override
            public void onLoadingStart() {
                listener.acquireAudioFocus();
            }

            @Override
            public void onPlaybackStop() {
                listener.releaseAudioFocus();
            }
        });

        return header;
    }

    /**
     * Returns true when the touch falls inside the visible header block or reply bar, so the
     * caller leaves those controls alone. Any other touch goes to the pager's tap handling. Hit
     * rectangles are in the header's coordinates.
     */
    public boolean handleTouch(MotionEvent motionEvent) {
        boolean handled = false;
        StoryHeaderView hero = header;

        if (hero == null) return false;

        Rect rect = new Rect();

        if (hero.bottomLayout.getVisibility() == View.VISIBLE) {
            hero.bottomLayout.getHitRect(rect);
            handled = rect.contains((int) motionEvent.getX(), (int) motionEvent.getY());
        }

        if (!handled && hero.replyBar.getVisibility() == View.VISIBLE) {
            hero.replyBar.getHitRect(rect);
            handled = rect.contains((int) motionEvent.getX(), (int) motionEvent.getY());
        }

        return handled ? handled : hero.pager.handleTap(motionEvent);
    }

    /**
     * Reports each story as viewed when its bar starts, passing the index together with the whole
     * list.
     */
    @Override
    public void onBarStart(int index) {
        if (listener != null) listener.markStoryViewed(index, stories);
    }

    /**
     * A finished bar advances exactly like a tap on the right.
     */
    @Override
    public void onBarFinished(int index) {
        if (header != null && listener != null) onNextTap();
    }

    @Override
    public void onBarPause() {
        StoryHeaderView hero = header;

        if (hero == null) return;
        hero.pager.pausePlayer();
    }

    /**
     * After the last bar, the player is released before the host moves on to the next user's
     * stories.
     */
    @Override
    public void onBarComplete() {
        StoryHeaderView hero = header;

        if (hero == null) return;
        hero.pager.releasePlayer();

        if (listener != null) listener.advanceToNextPage(stories);
    }

    @Override
    public void onPlaybackToggle() {
        StoryHeaderView hero = header;

        if (hero == null) return;
        hero.pager.resumePlayer();
    }

    /**
     * Stores the new view or comment count on the current story's message and redraws both badges
     * from the stored values. Updates for any other story id are dropped.
     */
    public void onSeenUpdate(int seenCount, long storyId, boolean isViewCount) {
        if (currentStory != null && currentStory.getId() == storyId) {
            Message message = currentStory.message;

            if (isViewCount) {
                message.views = seenCount;
            } else {
                message.comments = seenCount;
            }

            if (currentStory.message.views > 0) {
                header.viewsCount.setText(String.valueOf(currentStory.message.views));
                header.viewsCount.setVisibility(View.VISIBLE);
            } else {
                header.viewsCount.setVisibility(View.GONE);
            }

            if (currentStory.message.comments > 0) {
                header.likesCount.setText(String.valueOf(currentStory.message.comments));
                header.likesCount.setVisibility(View.VISIBLE);
            } else {
                header.likesCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors the subscriptions made in onCreateView, so no events reach a fragment without a
     * view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus bus = EventBus.getInstance();

        bus.unsubscribe(this, EventBus.STORIES_LOADED);
        bus.unsubscribe(this, EventBus.STORY_FAILED);
        bus.unsubscribe(this, EventBus.STORY_UPDATED);
        bus.unsubscribe(this, EventBus.VIEW_REFRESH);
    }

    /**
     * Removing the observer here pairs with addObserver in onResume. The host must be a
     * StoryViewerFragment, or the cast throws.
     */
    @Override
    public void onPause() {
        super.onPause();

        StoryShowListener host = listener;

        if (host != null) {
            ((StoryViewerFragment) host).requireActivity().getLifecycle().removeObserver(this);
        }
    }

    /**
     * Moves to the next story in the list or, on the last one, asks the host to go to the next
     * page. For example, with 3 bars at index 1 the pager goes to index 2; at index 2
     * advanceToNextPage is called.
     */
    public void onNextTap() {
        StoryHeaderView hero = header;

        if (hero == null || listener == null) return;

        // The current player is released before any page change, so its media stops before the
        // next item starts.
        hero.pager.releasePlayer();

        if (hero.progressBar.getCurrentIndex() < hero.progressBar.getBarCount() - 1) {
            int current = hero.progressBar.getCurrentIndex();
            hero.pager.setCurrentItem(current + 1, false);
        } else {
            listener.advanceToNextPage(stories);
        }
    }

    /**
     * On the first story (index 0) nothing happens; otherwise the player is released, the bar
     * restarted, and the pager moved back one item.
     */
    public void onPreviousTap() {
        StoryHeaderView hero = header;

        if (hero == null || listener == null) return;

        if (hero.progressBar.getCurrentIndex() > 0) {
            hero.pager.releasePlayer();
            hero.progressBar.start();

            int current = hero.progressBar.getCurrentIndex();
            hero.pager.setCurrentItem(current - 1, false);
        }
    }

    /**
     * Stops playback through the pressed flag and schedules hideRunnable after the system
     * long-press timeout. If showOverlays runs before that delay ends, it cancels the hide.
     */
    public void onPressStart() {
        StoryHeaderView hero = header;

        if (hero == null) return;

        if (longPressed) return;

        longPressed = true;

        updatePressState(true, false);
        hero.postDelayed(hero.hideRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Gives each bar its length in milliseconds. Blank text lasts 3000. Other text lasts
     * ceil(length × 0.07) seconds, but at least 3000: 50 characters give ceil(3.5) = 4, so 4000.
     * Items for which isVisible() is true last 5000; all other media last their duration plus
     * 900ms, so 12 seconds give 12900.
     */
    @Override
    public long getDuration(int index) {
        MessageItem item = stories.get(index);

        if (item.isTextMessage()) {
            String text = String.valueOf(item.text);
            return Utils.isBlank(text) ? 3000 : (long) Math.max(3000.0, Math.ceil(text.length() * 0.07F) * 1000.0);
        }

        return item.isVisible() ? 5000 : item.message.media.duration * 1000L + 900L;
    }

    /**
     * Clears the press only if onPressStart set it. While the activity is finishing the flag is
     * left as is and playback stays stopped.
     */
    public void onPressEnd() {
        StoryHeaderView hero = header;

        if (hero == null) return;

        if (!longPressed) return;

        if (listener != null && getActivity().isFinishing()) return;

        longPressed = false;

        // Unpressing can restart playback, and through scheduleShowOverlays it fades the overlays
        // back in.
        updatePressState(false, false);
    }

    /**
     * Adding the observer to an already resumed activity delivers ON_RESUME to it at once, so
     * onActivityResume clears paused right here.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((StoryViewerFragment) listener).requireActivity().getLifecycle().addObserver(this);
    }

    /**
     * Does nothing before the view exists.
     */
    public void resetZoom() {
        StoryHeaderView hero = header;

        if (hero == null) return;

        hero.pager.resetZoom();
    }

    /**
     * cancel is passed to updatePlayback as its focus flag.
     */
    public void updatePressState(boolean pressed, boolean cancel) {
        this.pressed = pressed;
        updatePlayback(cancel);
    }

    /**
     * STORIES_LOADED carries the owner id, the list and a story id at indexes 0, 1 and 2. It is
     * accepted once, and only for this uid. An empty list, or one that arrives without a header,
     * finishes the activity.
     */
    @Override
    public void onEvent(int eventId, Object... args) {
        StoryHeaderView hero = header;

        if (eventId == EventBus.STORIES_LOADED) {
            if (!awaitingStories) return;

            int owner = (int) args[0];

            if (owner != uid) return;

            awaitingStories = false;

            ArrayList<MessageItem> items = (ArrayList<MessageItem>) args[1];

            if (items.size() == 0 || hero == null) {
                getActivity().finish();
                return;
            }

            int fmid = (int) args[2];

            // The loader's story id replaces fmId only when fmId is -1.
            showStories(items, fmId == -1 ? fmid : fmId);
        } else if (eventId == EventBus.STORY_FAILED) {
            // A failed story refreshes the subtitle if it is on screen, and the pager marks it as
            // failed.
            long id = (long) args[0];

            if (currentStory != null && currentStory.getId() == id)
                hero.subtitleView.setText(MessageItem.getStatusText(currentStory));

            hero.pager.markStoryError(id);
        } else if (eventId == EventBus.STORY_UPDATED) {
            long id = (long) args[0];

            if (currentStory != null && currentStory.getId() == id)
                hero.subtitleView.setText(MessageItem.getStatusText(currentStory));

            header.pager.onStoryUpdate(args);
        } else if (eventId == EventBus.VIEW_REFRESH && hero != null && hero.pager != null) {
            hero.pager.pauseAll();

            if (hero.replyBar != null && hero.replyBar.collapsibleText != null) {
                hero.replyBar.collapsibleText.invalidate();
            }

            hero.titleView.invalidate();
        }
    }

    /**
     * Called from the activity lifecycle callbacks; the focus flag passed on is false.
     */
    public void setPaused(boolean state) {
        paused = state;
        updatePlayback(false);
    }

    /** Holds the story while the host shows a menu or dialog over it; focus goes to updatePlayback. */
    public void setControlsVisible(boolean visible, boolean focus) {
        // Hiding the controls counts as a press, so playback stops until they are shown again.
        updatePressState(!visible, focus);
    }

    /**
     * Runs showOverlays 200ms later, and only while both the header and the listener exist.
     */
    public void scheduleShowOverlays() {
        View hero = header;

        if (hero == null || listener == null) return;

        hero.postDelayed(this::showOverlays, 200);
    }

    /**
     * Fades the header, gradient and reply row back in. It first cancels any pending hide and
     * returns early when the header is already fully opaque.
     */
    private void showOverlays() {
        if (header == null || listener == null || getActivity() == null || getActivity().isFinishing())
            return;

        // Removing the pending hideRunnable stops a long-press timer started in onPressStart from
        // fading the overlays out after they were restored.
        header.removeCallbacks(header.hideRunnable);
        header.bottomLayout.clearAnimation();

        if (header.bottomLayout.getAlpha() == 1F) return;

        header.bottomLayout.animate().alpha(1F).setDuration(200).start();
        header.replyBar.sendRow.animate().alpha(1F).setDuration(200).start();
        header.gradientView.animate().alpha(1F).setDuration(200);
    }
}
