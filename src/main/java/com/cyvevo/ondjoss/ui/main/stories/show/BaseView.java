/*
 * Shows a list of MessageItem stories as pages that cannot be swiped and plays video for the
 * visible one. setStories builds a StoryPagerAdapter whose pageViews array maps positions to the
 * StoryItemViews created so far. BaseView reads that array to find the current page for taps, zoom
 * and playback. Page views call back through StoryListener, and BaseView forwards most of those
 * events to the PagerListener given at construction. At most one VideoPlayer is held in a field:
 * playStory sets it and releasePlayer clears it.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.chat.message.MessageItem;
import app.util.AppLog;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.PageChangeAdapter;
import com.cyvevo.ondjoss.widget.SwipeLockViewPager;

import media.MediaFrame;

import app.download.DownloadManager2;

import java.io.File;
import java.util.ArrayList;

import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;

import protocol.Message;

import zoom.ZoomController;
import com.cyvevo.ondjoss.widget.ImagePreviewView;

import app.player.VideoPlayer;

@SuppressLint("ViewConstructor")
public class BaseView extends SwipeLockViewPager implements StoryListener, ImagePreviewView {
    private final PagerListener listener;
    private StoryPagerAdapter adapter;
    /**
     * Position whose view was not yet created when playCurrent ran; -1 means none. onFailed clears
     * it once that page is instantiated.
     */
    private int pendingPage = -1;
    /**
     * Current player, or null after releasePlayer; pausePlayer and resumePlayer do nothing while
     * it is null.
     */
    private VideoPlayer player;

    public BaseView(Context context, PagerListener pagerListener) {
        super(context);
        listener = pagerListener;
        setId(R.id.view_pager_child);
        // With swiping off, the page changes only through code, such as the tap callbacks the
        // listener receives.
        setCanSwipe(false);
    }

    /**
     * If the current page has no view yet, its position is stored so that onFailed, called from
     * instantiateItem, can start playback once the view exists.
     */
    public void playCurrent() {
        if (adapter == null || adapter.pageViews == null) {
            return;
        }
        int currentPage = getCurrentItem();
        StoryItemView currentView = adapter.pageViews.get(currentPage);
        if (currentView == null) {
            pendingPage = currentPage;
            return;
        }
        playStory(currentView);
    }

    /**
     * Media path comes from linkPreview.text when a preview exists, otherwise from the story's
     * file. A blank path returns before onLoadingDone is sent. Only active or pinned stories start
     * a player. Text stories, and stories that are neither active nor pinned, go straight to
     * onLoadingDone.
     */
    public void playStory(final StoryItemView storyView) {
        if (!storyView.getStory().isTextMessage()) {
            String videoPath = storyView.getStory().linkPreview != null ? storyView.getStory().linkPreview.text :
                    storyView.getStory().getFilePath();
            if (Utils.isBlank(videoPath)) {
                return;
            }

            if (storyView.getStory().isActive() || storyView.getStory().isPinned()) {
                listener.onLoadingStart();
                player = new VideoPlayer();
                player.addListener(new VideoPlayer.Listener() {

                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                        int w = width;
                        int h = height;

                        if (storyView.getVideoView() == null) {
                            return;
                        }

                        // dimensions are swapped unless the video is rotated by a quarter turn
                        if ((unappliedRotationDegrees != 90 && unappliedRotationDegrees != 270)) {
                            int tempFinalHeight = w;
                            w = h;
                            h = tempFinalHeight;
                        }

                        // Example: width 1920, height 1080, rotation 0, ratio 1 swaps to w=1080,
                        // h=1920, giving 1920/1080 ≈ 1.78. With rotation 90 there is no swap,
                        // giving 1080/1920 = 0.5625. A zero w gives 1 so the division never runs.
                        final float scale = w == 0 ? 1 : (h * pixelWidthHeightRatio) / w;
                        MediaFrame mFrame = storyView.getMediaContainer();
                        if (mFrame != null) {
                            mFrame.setScale(scale, unappliedRotationDegrees);
                        }
                    }

                    @Override
                    public void onRenderedFirstFrame() {

                    }

                    @Override
                    public void onStateChanged(boolean playWhenReady, int playbackState) {

                    }

                    @Override
                    public boolean onSurfaceDestroyed(SurfaceTexture surface) {
                        return false;
                    }

                    @Override
                    public void onError(VideoPlayer videoPlayer, Exception error) {
                        AppLog.logException(error);
                        storyView.showMedia();
                        int msg = R.string.error_when_process;
                        // The message text is also checked because the player can report this
                        // format failure wrapped in another exception.
                        if (error instanceof UnrecognizedInputFormatException ||
                                (error.getMessage() != null && error.getMessage().contains("UnrecognizedInputFormatException"))) {
                            msg = R.string.media_not_supported;
                        }
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });

                player.setTextureView(storyView.getVideoView());
                player.preparePlayer(Uri.fromFile(new File(videoPath)), "other");
                player.setPlayWhenReady(true);

                if (storyView.getStory().isImageOrVideo()) {
                    storyView.setMediaVisible(true);
                }
            }
        }
        // This is sent right after preparation starts, not after the first frame is drawn.
        listener.onLoadingDone();
    }

    StoryItemView currentPage() {
        if (adapter == null) {
            return null;
        }
        // Returns null when the current position has no created view.
        return adapter.pageViews.get(getCurrentItem());
    }

    /**
     * A tap on a span in the current story is left to the span and does not change the page.
     * Otherwise the horizontal position picks the direction: on a 1080-px-wide view, x=700 gives
     * 0.65 and goes next, x=300 gives 0.28 and goes back. The tap is always reported as consumed.
     */
    public boolean handleTap(MotionEvent motionEvent) {
        StoryItemView currentView = currentPage();
        boolean canNext = true;
        if (currentView != null) {
            canNext = !currentView.hitTestSpan(motionEvent);
        }

        if (canNext) {
            float value = (motionEvent.getX()) / getMeasuredWidth();
            if (value > 0.5) {
                listener.onNextTap();
            } else {
                listener.onPreviousTap();
            }
        }
        return true;
    }

    public void setStories(ArrayList<MessageItem> stories, int position) {
        // Out-of-range positions fall back to the first story, so with 5 stories a position of 5
        // or -1 becomes 0. storyAt is called straight away, so the list must not be empty.
        if (position <= 0 || position >= stories.size()) {
            position = 0;
        }
        adapter = new StoryPagerAdapter(stories, this);
        setAdapter(adapter);
        setCurrentItem(position);
        AppLog.logMessage("On page selected pvp " + position + " initial call");
        // setCurrentItem on a freshly set adapter does not reach the change listener added below,
        // so the first selection is reported by hand.
        listener.onPageSelected(position, adapter.storyAt(position));

        addOnPageChangeListener(new PageChangeAdapter() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                AppLog.logMessage("On page selected pvp " + position);
                listener.onPageSelected(position, adapter.storyAt(position));
            }
        });
    }

    /**
     * Walks every created page and calls invalidateText on it; the player is not touched.
     */
    public void pauseAll() {
        if (adapter != null && adapter.pageViews != null) {
            for (int i = 0; i < adapter.pageViews.size(); i++) {
                StoryItemView va = adapter.pageViews.valueAt(i);
                if (va != null) {
                    va.invalidateText();
                }
            }
        }
    }

    public boolean isZoomed() {
        StoryItemView currentView = currentPage();
        // Any scale other than exactly 1 counts as zoomed.
        return currentView != null && currentView.getZoomView() != null && currentView.getZoomView().getScale() != 1f;
    }

    /**
     * Assumes a current page view exists; resetZoom depends on this as well.
     */
    public ZoomController getImagePreview() {
        return currentPage().getZoomView();
    }

    /**
     * Runs only when the last story has a negative id. It walks back from the end, sets sendState
     * to 2 on every match, and stops at the first positive id.
     */
    public void markStoryError(long id) {
        if (adapter.stories.get(adapter.stories.size() - 1).getId() < 0) {
            for (int index = adapter.stories.size() - 1; index >= 0; index--) {
                MessageItem story = adapter.stories.get(index);
                if (story.getId() == id) {
                    story.message.sendState = 2;
                    StoryItemView currentView = currentPage();
                    if (currentView != null && currentView.getStory().getId() == id) {
                        currentView.refresh();
                    }
                } else if (story.getId() > 0) {
                    break;
                }
            }
        }
    }

    public void onStoryUpdate(Object... params) {
        if (adapter == null || adapter.stories == null) {
            return;
        }
        // Same tail scan as markStoryError. params must hold the old id (Long), the new id (Long)
        // and a Message that may be null, in that order.
        if (adapter.stories.get(adapter.stories.size() - 1).getId() > 0) {
            return;
        }

        Long oldId = (Long) params[0];

        for (int index = adapter.stories.size() - 1; index >= 0; index--) {
            MessageItem story = adapter.stories.get(index);
            if (story.getId() == oldId) {
                Long id = (Long) params[1];
                AppLog.logMessage("Old " + oldId + "... new " + id);
                Message msg = (Message) params[2];
                AppLog.logMessage("Message " + msg);
                if (msg != null) {
                    story.message.media = msg.media;
                    story.copyMediaBytes();
                    story.updateType();
                }
                // The id is changed after the media copy, so the refresh check below compares
                // against the new id.
                story.message.id = id;
                story.message.sendState = 0;
                StoryItemView currentView = currentPage();
                if (currentView != null && currentView.getStory().getId() == id) {
                    currentView.refresh();
                }
            } else if (story.getId() > 0) {
                break;
            }
        }
    }

    /**
     * Gaining focus releases the player; losing focus leaves it as it is.
     */
    public void onFocusChanged(boolean focused) {
        if (focused) {
            releasePlayer();
        }
    }

    public void pausePlayer() {
        if (player != null) {
            listener.onPlaybackStop();
            player.pause();
        }
    }

    public void resumePlayer() {
        // Does nothing while the player is already playing; otherwise loading start is signalled
        // before play.
        if (player != null && !player.isPlaying()) {
            listener.onLoadingStart();
            player.play();
        }
    }

    /**
     * The texture view is detached before release, and the field is nulled so that later pause and
     * resume calls do nothing.
     */
    public void releasePlayer() {
        if (player != null) {
            player.pause();
            player.setTextureView(null);
            player.releasePlayer(false);
            listener.onPlaybackStop();
            player = null;
        }
    }

    public void resetZoom() {
        getImagePreview().setScale(1.0F, true);
    }

    @Override
    public void postTask(Runnable r) {
        if (listener != null) {
            listener.post(r);
        }
    }

    @Override
    public void onOpen(MessageItem itm) {
        if (listener != null) {
            listener.onStoryReady(itm);
        }
    }

    @Override
    public void onUpload(MessageItem itm) {
        if (listener != null) {
            listener.onStoryEnded(itm);
        }
    }

    @Override
    public void onLinkClick(String url) {
        if (listener != null) {
            listener.showError(url);
        }
    }

    /**
     * Finds the page position by comparing each created view by identity, then reports that
     * position with the updated story.
     */
    @Override
    public void onDownloadComplete(StoryItemView itemView, MessageItem itm, String path) {
        itemView.setStory(itm);
        if (listener != null) {
            for (int i = 0; i < adapter.pageViews.size(); i++) {
                if (adapter.pageViews.valueAt(i) == itemView) {
                    listener.onPageStoryChanged(adapter.pageViews.keyAt(i), itm);
                    break;
                }
            }
        }
    }

    /**
     * Called by the adapter each time a page view is created. It plays that view only if
     * playCurrent had marked its position as pending.
     */
    @Override
    public void onFailed(StoryItemView itemView, int position) {
        if (pendingPage == position) {
            pendingPage = -1;
            playStory(itemView);
        }
    }

    public interface PagerListener {
        void onNextTap();

        void onPreviousTap();

        void onStoryEnded(MessageItem story);

        void onLoadingDone();

        void onLoadingStart();

        void onPageSelected(int position, MessageItem story);

        void onStoryReady(MessageItem story);

        void onPageStoryChanged(int position, MessageItem story);

        void onPlaybackStop();

        void showError(String url);

        void post(Runnable r);
    }

    /**
     * Creates StoryItemViews on demand. pageViews holds only the pages that currently exist, keyed
     * by adapter position.
     */
    private static class StoryPagerAdapter extends PagerAdapter {
        private final ArrayList<MessageItem> stories;
        private final StoryListener listener;
        private final SparseArray<StoryItemView> pageViews = new SparseArray<>();

        StoryPagerAdapter(ArrayList<MessageItem> stories, StoryListener listener) {
            this.stories = stories;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return stories.size();
        }

        private MessageItem storyAt(int position) {
            return stories.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup collection, int position) {
            MessageItem si = stories.get(position);
            StoryItemView result = new StoryItemView(collection.getContext(), listener, si);
            pageViews.put(position, result);
            collection.addView(result);
            // Lets BaseView start playback for a page that playCurrent was waiting on.
            listener.onFailed(result, position);
            return result;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
            StoryItemView v = (StoryItemView) view;
            MessageItem story = v.getStory();
            v.releaseZoom();
            collection.removeView(v);
            pageViews.remove(position);
            // For stories received from others with no local file, a download the manager still
            // holds under the story's key is removed when the page is destroyed.
            if (!story.isSentByMe() && Utils.isBlank(story.getFilePath()) && DownloadManager2.getInstance().
                    hasFile(story.getFileKey())) {
                DownloadManager2.getInstance().remove(story.message.media);
            }
        }
    }
}
