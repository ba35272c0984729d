/*
 * Builds an emoji keyboard: a row of category icons above a ViewPager whose pages are grids, page
 * 0 holding recent emoji and each later page one category. Tapping a cell commits its emoji to the
 * PickerCallback, with any saved skin tone added, and records it as recent. Long-pressing a
 * tone-capable emoji opens a popup of six variants; the grid's own touch handler then drives the
 * popup selection until the finger lifts. The skin tone map, the recents list and the last
 * selected page live in EmojiFormatter and its preferences. refresh() must run before use, because
 * it sets the pager adapter and the grid listeners.
 */
package com.cyvevo.ondjoss.components.emoji;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyvevo.ondjoss.R;

import app.util.AppLog;
import app.util.ColorUtils;
import app.util.LayoutParamsFactory;
import app.util.Utils;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Vertical layout: the PageIndicator strip on top, then a frame holding a faint divider line and
 * the pager of grids.
 */
@SuppressLint("ViewConstructor")
public class EmojiPickerView extends LinearLayout {
    /**
     * Receives picked emoji, page title changes and scroll-direction hints that let the host show
     * its bottom bar.
     */
    private final PickerCallback listener;
    /**
     * Side of one emoji in the tone popup, used both to draw its cells and to map finger x
     * positions to cells.
     */
    private final int cellSize;
    /**
     * Content view of popupWindow; its selectedIndex is -1 for none, 0 for the untoned emoji, and
     * 1 to 5 for the five skin tone modifiers.
     */
    private final SkinToneSelector previewView;
    private final int previewWidth;
    private final int previewHeight;
    private final PopupWindow popupWindow;
    private final PageIndicator pageIndicator;
    private final ViewPager viewPager;
    /**
     * Last touch position seen by a grid while no popup was open; a long press copies it into
     * pressX/pressY.
     */
    private float touchX;
    private float touchY;

    public EmojiPickerView(Context context, PickerCallback callback, boolean dark) {
        super(context);
        listener = callback;
        setClipChildren(false);
        setClipToPadding(false);
        setOrientation(VERTICAL);
        // 40dp cells on tablets and 32dp on phones; every later geometry value follows the same
        // split.
        cellSize = Utils.dpToPxRounded(Utils.isTablet() ? 40 : 32);
        previewView = new SkinToneSelector(context, cellSize);
        // Six cells plus 30dp of spacing and margins, so 222dp on a phone.
        previewWidth = Utils.dpToPxRounded((Utils.isTablet() ? 40 : 32) * 6 + 10 + 10 + 10);
        previewHeight = Utils.dpToPxRounded(Utils.isTablet() ? 64 : 56);
        // Fixed size so that the drop-down offsets computed in onEmojiItemLongClick can place the
        // bubble exactly above the pressed cell.
        popupWindow = new PopupWindow(previewView, previewWidth, previewHeight);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setSoftInputMode(0);
        // The content view must be focusable to receive keys, which lets onPreviewKey close the
        // popup on the menu key.
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setOnKeyListener(this::onPreviewKey);
        previewView.setOnToneClickListener(this::onPreviewClicked);
        // Reopens the page that was last shown, as saved by the PageIndicator's page listener.
        int savedIndex = EmojiFormatter.getPrefs().getInt("selected_page", 0);
        pageIndicator = new PageIndicator(getContext(), savedIndex, dark);
        addView(pageIndicator, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(40)));
        FrameLayout framePart = new FrameLayout(context);
        addView(framePart, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        View topLine = new View(context) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        framePart.addView(topLine, LayoutParamsFactory.createFrameParams(LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(0.5f)));
        topLine.setBackgroundColor(dark ? 0xFF000000 : 0xFFFFFFFF);
        topLine.setAlpha(0.1f);
        viewPager = new ViewPager(context);
        framePart.addView(viewPager, LayoutParamsFactory.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.setId(R.id.view_pager);
        // Runs categories.length + 1 times: grid 0 is recents, grid i shows categoryEmojis[i - 1].
        for (int i = 0; i <= EmojiData.categories.length; i++) {
            GridView gridView = new GridView(getContext()) {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // While the tone popup is open, this grid consumes every event and feeds the
                    // popup instead of scrolling, so one long-press gesture can slide onto a tone
                    // and lift.
                    if (selectedView != null && popupWindow.isShowing()) {
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            // Lifting commits only if a tone is highlighted; otherwise the popup
                            // stays open and selectedView is kept, so a later tap inside the popup
                            // can still choose.
                            applySkinTone();
                            if (previewView.getSelectedIndex() != -1) {
                                selectedView = null;
                                // -10000 marks "no press point", which ends the dead zone around
                                // the long-press position.
                                pressX = -10000;
                                pressY = -10000;
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // While the finger stays near the long-press point, the picker selection is kept
                            boolean pickerTouch = false;
                            if (pressX != -10000) {
                                // A move farther than 0.2 cm in either axis leaves the press point
                                // for good; before that, the highlight is not touched.
                                if (Math.abs(pressX - event.getX()) > Utils.cmToPx(0.2f, true) || Math.abs(pressY - event.getY()) > Utils.cmToPx(0.2f, false)) {
                                    pressX = -10000;
                                    pressY = -10000;
                                } else {
                                    pickerTouch = true;
                                }
                            }
                            if (!pickerTouch) {
                                // Converts the finger to screen coordinates and then into the
                                // popup's frame, because the event is in grid coordinates while
                                // the cells are in the popup.
                                getLocationOnScreen(screenLocation);
                                float screenX = event.getX() + screenLocation[0];
                                float screenY = event.getY() + screenLocation[1];
                                previewView.getLocationOnScreen(screenLocation);
                                // Finger position in the popup's coordinates, taken 3dp in from
                                // its left edge. Cells repeat every cellSize + 4dp, so at density
                                // 1 on a phone popupX = 80 gives cell 80 / 36 = 2.
                                float popupX = screenX - (screenLocation[0] + Utils.dpToPxRounded(3));
                                float popupY = screenY - screenLocation[1];
                                int toneIndex = -1;
                                // Outside the popup's height or past the sixth cell, the highlight
                                // is cleared to -1, so lifting there commits nothing.
                                if (!(popupY < 0) && !(popupY > previewView.getMeasuredHeight())) {
                                    int cell = (int) (popupX / (cellSize + Utils.dpToPxRounded(4)));
                                    if (cell >= 0 && cell <= 5) {
                                        toneIndex = cell;
                                    }
                                }
                                previewView.setSelectedIndex(toneIndex);
                            }
                        }
                        return true;
                    } else {
                        // Kept so that onEmojiItemLongClick knows where the press began.
                        touchX = event.getX();
                        touchY = event.getY();
                        return super.onTouchEvent(event);
                    }
                }
            };
            // Bottom padding with clipping off lets the last row scroll clear of anything overlaid
            // at the bottom.
            gridView.setPadding(0, 0, 0, Utils.dpToPxRounded(48));
            gridView.setClipToPadding(false);
            gridView.setColumnWidth(Utils.dpToPxRounded(Utils.isTablet() ? 60 : 45));
            // As many columns of the set width as fit.
            gridView.setNumColumns(GridView.AUTO_FIT);
            // Listeners are attached later, in setupGridView, called from refresh().
            EmojiGridAdapter adapter = new EmojiGridAdapter(i);
            gridView.setAdapter(adapter);
            gridViews.add(gridView);
            gridAdapters.add(adapter);

        }
    }

    /**
     * Tap path for the popup: SkinToneSelector calls this on lifting over a valid cell.
     */
    private void onPreviewClicked(View v) {
        applySkinTone();
    }

    /**
     * A normal tap commits with a null key, so EmojiView.commit adds the saved tone and records a
     * recent.
     */
    private static void onEmojiItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view instanceof EmojiView) {
            EmojiView emojiView = (EmojiView) view;
            emojiView.commit(null);
        }
    }

    /**
     * Reused buffer for getLocationOnScreen, shared by touch handling and popup positioning on the
     * UI thread.
     */
    private final int[] screenLocation = new int[2];
    /**
     * One title per pager page, indexed by the current item; recents comes first.
     */
    private final int[] pageTitleIds = new int[]{
            R.string.emoji_recents, R.string.emoji_people, R.string.emoji_nature, R.string.emoji_food,
            R.string.emoji_event, R.string.emoji_transport, R.string.emoji_objects, R.string.emoji_symbols,
            R.string.emoji_flags
    };
    private final ArrayList<GridView> gridViews = new ArrayList<>();
    private final ArrayList<EmojiGridAdapter> gridAdapters = new ArrayList<>();
    /**
     * Cell whose long press opened the popup; applySkinTone reads its tag, so it must be set
     * before the popup can commit.
     */
    private EmojiView selectedView;
    private float pressX;
    private float pressY;

    /**
     * Opens the tone popup for emoji in EmojiData.skinToneEmojis and returns true to consume the
     * long press; any other cell returns false.
     */
    private boolean onEmojiItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (view instanceof EmojiView) {
            EmojiView emojiView = (EmojiView) view;
            String originalTag = (String) emojiView.getTag();
            String originalColor = null;
            // Checks the five modifiers in order and strips the first one found, leaving emoji as
            // the bare form and originalColor as that modifier; with none present emoji equals the
            // tag.
            String emoji = originalTag.replace("🏻", "");
            if (!emoji.equals(originalTag)) {
                originalColor = "🏻";
            }
            if (originalColor == null) {
                emoji = originalTag.replace("🏼", "");
                if (!emoji.equals(originalTag)) {
                    originalColor = "🏼";
                }
            }
            if (originalColor == null) {
                emoji = originalTag.replace("🏽", "");
                if (!emoji.equals(originalTag)) {
                    originalColor = "🏽";
                }
            }
            if (originalColor == null) {
                emoji = originalTag.replace("🏾", "");
                if (!emoji.equals(originalTag)) {
                    originalColor = "🏾";
                }
            }
            if (originalColor == null) {
                emoji = originalTag.replace("🏿", "");
                if (!emoji.equals(originalTag)) {
                    originalColor = "🏿";
                }
            }
            // From here on the popup opens; the press point starts the dead zone used by the
            // grid's move handling.
            if (EmojiData.skinToneEmojis.contains(emoji)) {
                selectedView = emojiView;
                pressX = touchX;
                pressY = touchY;
                // Recents cells and tags that already carry a tone take the index from the tag
                // itself; other category cells take it from the saved skinTones map, with 0 when
                // nothing is saved.
                if (originalColor != null || EmojiView.isBaseEmoji(emojiView)) {
                    if (originalColor != null) {
                        switch (originalColor) {
                            case "🏻":
                                previewView.setSelectedIndex(1);
                                break;
                            case "🏼":
                                previewView.setSelectedIndex(2);
                                break;
                            case "🏽":
                                previewView.setSelectedIndex(3);
                                break;
                            case "🏾":
                                previewView.setSelectedIndex(4);
                                break;
                            case "🏿":
                                previewView.setSelectedIndex(5);
                                break;
                        }
                    } else {
                        previewView.setSelectedIndex(0);
                    }
                } else {
                    originalColor = EmojiFormatter.skinTones.get(emoji);
                    if (originalColor != null) {
                        switch (originalColor) {
                            case "🏻":
                                previewView.setSelectedIndex(1);
                                break;
                            case "🏼":
                                previewView.setSelectedIndex(2);
                                break;
                            case "🏽":
                                previewView.setSelectedIndex(3);
                                break;
                            case "🏾":
                                previewView.setSelectedIndex(4);
                                break;
                            case "🏿":
                                previewView.setSelectedIndex(5);
                                break;
                        }
                    } else {
                        previewView.setSelectedIndex(0);
                    }
                }
                // Shifts the popup left so the cell for the current tone sits over the pressed
                // emoji; with dp taken as pixels on a phone, index 3 gives x = 32 * 3 + (12 - 1) =
                // 107.
                emojiView.getLocationOnScreen(screenLocation);
                int x = cellSize * previewView.getSelectedIndex() + Utils.dpToPxRounded(previewView.getSelectedIndex() * 4 - (!Utils.isTablet() ? 1 : 5));
                int px;
                // Keeps the bubble 5dp inside the left screen edge; the else branch does the same
                // on the right, adding the overflow to x.
                if (screenLocation[0] - x < Utils.dpToPxRounded(5)) {
                    px = screenLocation[0] - x - Utils.dpToPxRounded(5);
                    x += px;
                } else if (screenLocation[0] - x + previewWidth > Utils.screenSize.x - Utils.dpToPxRounded(5)) {
                    px = screenLocation[0] - x + previewWidth - (Utils.screenSize.x - Utils.dpToPxRounded(5));
                    x += px;
                }
                // showAsDropDown offsets run rightward from the anchor's left edge, so the
                // leftward shift becomes negative.
                x = -x;
                int y = 0;
                // A cell scrolled partly off the top has a negative top, and that amount goes into
                // the vertical offset.
                if (emojiView.getTop() < 0) {
                    y = emojiView.getTop();
                }
                // Arrow position inside the popup: half a cell plus the shift, so it stays over
                // the pressed emoji even after edge clamping.
                previewView.setEmoji(emoji, Utils.dpToPxRounded(Utils.isTablet() ? 30 : 22) - x + (int) Utils.dpToPx(0.5f));
                popupWindow.setFocusable(true);
                // Anchored below the cell, then raised by the cell height and popup height, and
                // brought back down by half the cell's spare height; 45 high, 56 popup, 32 cell
                // gives -45 - 56 + 6 = -95.
                popupWindow.showAsDropDown(view, x, -view.getMeasuredHeight() - previewHeight + (view.getMeasuredHeight() - cellSize) / 2 - y);
                // Stops the pager from taking the following horizontal moves as a page swipe.
                viewPager.requestDisallowInterceptTouchEvent(true);
                // Index was needed only for placement; the selection starts empty so that nothing
                // is committed until the finger picks a cell.
                previewView.setSelectedIndex(-1);
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the host to show its bottom bar after each page selection.
     */
    private void showBottomBarOnPageChange() {
        listener.onScrollDirection(true, true);
    }

    /**
     * Applies the highlighted tone to selectedView and commits it; does nothing when the popup is
     * closed or nothing is highlighted.
     */
    private void applySkinTone() {
        if (!popupWindow.isShowing() || previewView.getSelectedIndex() == -1) {
            return;
        }
        popupWindow.dismiss();
        String color;
        switch (previewView.getSelectedIndex()) {
            case 1:
                color = "🏻";
                break;
            case 2:
                color = "🏼";
                break;
            case 3:
                color = "🏽";
                break;
            case 4:
                color = "🏾";
                break;
            case 5:
                color = "🏿";
                break;
            case 0:
            default:
                color = null;
                break;
        }
        String tag = (String) selectedView.getTag();
        // Category cells store the choice as the emoji's default tone, so every later tap and
        // redraw of that emoji uses it.
        if (!EmojiView.isBaseEmoji(selectedView)) {
            if (color != null) {
                EmojiFormatter.skinTones.put(tag, color);
                tag = insertSkinTone(tag, color);
            } else {
                // Choosing the untoned cell (index 0) clears the saved default.
                EmojiFormatter.skinTones.remove(tag);
            }
            selectedView.setEmojiDrawable(EmojiFormatter.getDrawable(tag), EmojiView.isBaseEmoji(selectedView));
            // Null key: commit reads the bare tag and inserts the just-saved tone itself.
            EmojiView.commitEmojiFromView(selectedView, null);
            EmojiFormatter.saveSkinTones();
            return;
        }
        // Recents cells keep no default; the tone is applied to the stripped tag only for this
        // commit, and a non-null key skips recording.
        tag = tag.replace("🏻", "").replace("🏼", "").replace("🏽", "").replace("🏾", "").replace("🏿", "");
        if (color != null) {
            EmojiView.commitEmojiFromView(selectedView, insertSkinTone(tag, color));
        } else {
            EmojiView.commitEmojiFromView(selectedView, tag);
        }
    }

    // The skin tone goes before a trailing zero-width-joiner sequence, if there is one
    private static String insertSkinTone(String emoji, String color) {
        // Holds the trailing ZWJ part that must come after the tone.
        String laserTag = null;
        // A ZWJ two UTF-16 units from the end is followed by one unit; three from the end allows a
        // surrogate pair. For base + ZWJ + X the result is base + tone + ZWJ + X.
        if (emoji.length() > 2 && emoji.charAt(emoji.length() - 2) == 8205) {
            laserTag = emoji.substring(emoji.length() - 2);
            emoji = emoji.substring(0, emoji.length() - 2);
        } else if (emoji.length() > 3 && emoji.charAt(emoji.length() - 3) == 8205) {
            laserTag = emoji.substring(emoji.length() - 3);
            emoji = emoji.substring(0, emoji.length() - 3);
        }
        // Without such a tail, the tone is simply appended.
        String finalTag = emoji + color;
        if (laserTag != null) {
            finalTag += laserTag;
        }
        return finalTag;
    }

    /**
     * Attaches listeners to every grid, then installs a fresh pager adapter and binds the
     * indicator to it.
     */
    private void setupPages() {
        for (GridView gridView : gridViews) {
            setupGridView(gridView);
        }
        viewPager.setAdapter(new EmojiPagerAdapter());
        // Forwards the page title id and calls showBottomBarOnPageChange on each page selection.
        pageIndicator.bindViewPager(viewPager, v -> listener.onPageChanged(v), pageTitleIds, this::showBottomBarOnPageChange);
    }


    private void setupGridView(GridView gridView) {
        gridView.setOnItemClickListener(EmojiPickerView::onEmojiItemClick);
        gridView.setOnItemLongClickListener(this::onEmojiItemLongClick);
        // Reports scroll direction by comparing the first visible position with the last one seen,
        // once per change.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastPosition = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == lastPosition) {
                    return;
                }
                // up is true when the first visible item moves to a smaller position, meaning the
                // user scrolls back toward the top; visible is true.
                listener.onScrollDirection(!(firstVisibleItem > lastPosition), true);
                lastPosition = firstVisibleItem;
            }
        });
    }

    /**
     * Adds an emoji to recents if EmojiFormatter accepts it, and saves the list.
     */
    private void recordEmoji(String emoji) {
        if (!EmojiFormatter.isRecordable(emoji)) {
            return;
        }
        EmojiFormatter.addRecent(emoji);
        // The recents grid is trimmed and refreshed only when it is not on screen, so the page the
        // user is looking at does not shift under their finger.
        if (!listener.isRecentsAvailable() || viewPager.getCurrentItem() != 0) {
            EmojiFormatter.trimRecents();
            gridAdapters.get(0).notifyDataSetChanged();
        }
        EmojiFormatter.saveRecents();
    }

    /**
     * Closes the popup on a single menu-key release; returns false for all other keys so they pass
     * through.
     */
    private boolean onPreviewKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Must be called before the picker is used: it wires pages, reloads recents and opens page 1
     * when there are none.
     */
    public void refresh() {
        setupPages();
        EmojiFormatter.loadRecents();
        gridAdapters.get(0).notifyDataSetChanged();
        if (EmojiFormatter.recents.size() == 0) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Closes the popup so it does not remain on screen after the picker leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * On becoming visible, refreshes the recents grid and the current page's grid and reports the
     * current title.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != GONE) {
            try {
                // Also guards against the call arriving before the constructor has filled
                // gridAdapters.
                if (gridAdapters.size() > 0) {
                    gridAdapters.get(0).notifyDataSetChanged();
                    int currentItem = viewPager.getCurrentItem();
                    if (gridAdapters.size() > currentItem) {
                        gridAdapters.get(currentItem).notifyDataSetChanged();
                    }
                }
                if (viewPager != null) {
                    listener.onPageChanged(pageTitleIds[viewPager.getCurrentItem()]);
                }
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Redraws every grid cell and the open popup without rebuilding adapters.
     */
    public void refreshViews() {
        for (GridView gridView : gridViews) {
            gridView.invalidateViews();
        }
        if (popupWindow.isShowing()) {
            previewView.invalidate();
        }
    }

    /**
     * Square grid cell that draws one emoji drawable centered and commits it when tapped; its tag
     * holds the emoji without tone.
     */
    private class EmojiView extends View {

        /**
         * centerX is the drawable bounds' center; offset is the translation that centers it in the
         * cell.
         */
        int centerX;
        int offset;

        private Drawable emojiDrawable;
        /**
         * True for cells on the recents page, where stored entries are used as-is and saved tones
         * are not added.
         */
        private boolean baseEmoji;

        public EmojiView(Context context) {
            super(context);
        }

        public static boolean isBaseEmoji(EmojiView emojiView) {
            return emojiView.baseEmoji;
        }

        /**
         * A null key means a tap on this cell: the tag gets its saved tone, unless this is a
         * recents cell, and is recorded as recent. A non-null key is sent unchanged and not
         * recorded.
         */
        private void commit(String key) {
            listener.onScrollDirection(true, true);
            String emoji;
            if (key != null) {
                emoji = key;
            } else {
                emoji = (String) getTag();
            }
            new SpannableStringBuilder().append(emoji);
            if (key == null) {
                if (!baseEmoji) {
                    String tag = EmojiFormatter.skinTones.get(emoji);
                    if (tag != null) {
                        emoji = EmojiPickerView.insertSkinTone(emoji, tag);
                    }
                }
                recordEmoji(emoji);
            }
            // Every commit first asks the host to show its bar, then hands over the picker-ready
            // form of the emoji.
            listener.onEmojiPicked(EmojiFormatter.toPickedEmoji(emoji));
        }

        public static void commitEmojiFromView(EmojiView emojiView, String key) {
            emojiView.commit(key);
        }

        public void setEmojiDrawable(Drawable drawable, boolean base) {
            emojiDrawable = drawable;
            baseEmoji = base;
            if (emojiDrawable != null) {
                // A null drawable leaves centerX at its old value and draws nothing.
                centerX = drawable.getBounds().centerX();
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (emojiDrawable != null) {
                // The same offset is used for x and y, which relies on the cell being square.
                canvas.translate(offset, offset);
                emojiDrawable.draw(canvas);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // offset is recomputed only on a size or position change.
            if (!changed) {
                return;
            }
            // For a 45px cell and bounds centered at 16, offset = 22 - 16 = 6.
            offset = (right - left) / 2 - centerX;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(size, size);
        }
    }

    /**
     * Serves the prebuilt grids as pages; the grids are reused rather than recreated.
     */
    private class EmojiPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return gridViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returns the view itself as the key, which isViewFromObject checks by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = gridViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Supplies one page's emoji: recents for category 0, otherwise
     * EmojiData.categoryEmojis[category - 1].
     */
    private class EmojiGridAdapter extends BaseAdapter {
        private final int category;

        private EmojiGridAdapter(int cat) {
            super();
            category = cat;
        }

        @Override
        public int getCount() {
            // The recents count is read live, so the grid tracks the list after
            // notifyDataSetChanged.
            if (category == 0) {
                return EmojiFormatter.recents.size();
            }
            return EmojiData.categoryEmojis[category - 1].length;
        }

        @Override
        public Object getItem(int position) {
            if (category == 0) {
                return EmojiFormatter.recents.get(position);
            }
            return EmojiData.categoryEmojis[category - 1][position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses convertView when given, since every cell in these grids is an EmojiView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new EmojiView(parent.getContext());
            }
            EmojiView imageView = (EmojiView) convertView;
            String emoji = (String) getItem(position);
            String coloredEmoji = emoji;
            // Only category pages apply the saved default tone; recents already store the exact
            // form used.
            if (category != 0) {
                String color = EmojiFormatter.skinTones.get(emoji);
                if (color != null) {
                    coloredEmoji = insertSkinTone(emoji, color);
                }
            }
            // base is set for recents cells, which changes how commit and applySkinTone treat
            // them.
            imageView.setEmojiDrawable(EmojiFormatter.getDrawable(coloredEmoji), category == 0);
            // The tag keeps the untoned emoji so tone lookups and replacement work from the bare
            // form, while the content description carries the toned one.
            imageView.setTag(emoji);
            imageView.setContentDescription(coloredEmoji);
            return convertView;
        }
    }

    /**
     * Row of category icons with a 32dp rounded highlight that slides under them as the pager
     * scrolls.
     */
    private static class PageIndicator extends ViewGroup {
        private final int selectedColor;
        private final int unselectedColor;
        private final View background;
        private final ImageView[] icons;
        private int selectedPage;
        private float pageOffset;

        public PageIndicator(Context context, int selected, boolean dark) {
            super(context);
            setClipChildren(true);
            setClipToPadding(true);
            // Light theme uses fixed colors; dark theme uses the app accent for the selected icon.
            selectedColor = dark ? ColorUtils.getResolvedColor(R.color.colorAccent) : 0xffE57373;
            unselectedColor = dark ? 0xff929daa : 0xff979d9f;
            int[] iconResources = new int[]{
                    R.drawable.ic_access_time_grey_700_24dp,
                    R.drawable.outline_sentiment_satisfied_alt_black_24dp,
                    R.drawable.outline_flutter_dash_black_24dp,
                    R.drawable.outline_emoji_food_beverage_black_24dp,
                    R.drawable.outline_sports_baseball_black_24dp,
                    R.drawable.outline_emoji_transportation_black_24dp,
                    R.drawable.outline_emoji_objects_black_24dp,
                    R.drawable.outline_emoji_symbols_black_24dp,
                    R.drawable.outline_emoji_flags_black_24dp
            };
            background = new View(getContext());
            background.setBackgroundResource(R.drawable.light_rounded_background);
            // Mutated so that tinting this background does not affect other users of the same
            // drawable resource.
            background.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(dark ? 0x0f000000 : 0x0dffffff, PorterDuff.Mode.SRC_IN));
            addView(background);
            if (selected < 0 || selected > 9) {
                selected = 0;
            }
            selectedPage = selected;
            pageOffset = selected;
            // One icon per page, in the same order as pageTitleIds and the grids.
            icons = new ImageView[9];
            for (int a = 0; a < icons.length; a++) {
                addView(icons[a] = createIcon(iconResources[a], a));
            }
        }

        private ImageView createIcon(int resource, int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(resource);
            applyIconColor(imageView, position);
            return imageView;
        }

        /**
         * Smooth scroll; the page listener then updates tint, title and saved page.
         */
        private static void selectPage(ViewPager pager, int index, View v) {
            pager.setCurrentItem(index, true);
        }

        /**
         * Sets the pager to the saved page without animation, reports its title at once, and keeps
         * the indicator in step with the pager from then on.
         */
        public void bindViewPager(ViewPager pager, Consumer<Integer> titleListener, int[] titles, Runnable onPageChanged) {
            titleListener.accept(titles[selectedPage]);
            pager.setCurrentItem(selectedPage, false);
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Fractional page position, such as 2.5 halfway between pages 2 and 3, which
                    // onLayout uses to slide the highlight.
                    pageOffset = position + positionOffset;
                    requestLayout();
                }

                @Override
                public void onPageSelected(int position) {
                    updateSelectedPage(position);
                    // Saved here and read back by the EmojiPickerView constructor on next
                    // creation.
                    EmojiFormatter.getPrefs().edit().putInt("selected_page", position).apply();
                    titleListener.accept(titles[selectedPage]);
                    onPageChanged.run();
                }
            });
            for (int a = 0; a < icons.length; a++) {
                int page = a;
                icons[a].setOnClickListener((View v) -> {
                    selectPage(pager, page, v);
                });
            }
        }

        private void applyIconColor(ImageView imageView, int position) {
            imageView.setColorFilter(new PorterDuffColorFilter(selectedPage == position ? selectedColor : unselectedColor, PorterDuff.Mode.SRC_IN));
        }

        /**
         * Icons sit side by side, each buttonWidth wide, starting at x = 0.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int buttonWidth = icons[0].getMeasuredWidth();
            int buttonTop = t - Utils.dpToPxRounded(4);
            int buttonBottom = buttonTop + icons[0].getMeasuredHeight();
            for (int i = 0, count = icons.length; i < count; i++) {
                View view = icons[i];
                int left = i * buttonWidth;
                view.layout(left, buttonTop, left + buttonWidth, buttonBottom);
            }
            // Centers the 32dp highlight on the fractional page position; with buttonWidth 40,
            // offset 2.5 and dp taken as pixels: 0 + 100 + 20 - 16 = 104.
            int left = (int) (l + pageOffset * buttonWidth + buttonWidth / 2 - Utils.dpToPxRounded(16));
            background.layout(left, t, left + background.getMeasuredWidth(), t + Utils.dpToPxRounded(32));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width minus padding is split evenly across the icons, so 360px gives 40px each.
            int buttonWidth = MeasureSpec.makeMeasureSpec((width - getPaddingLeft() - getPaddingRight()) / icons.length, MeasureSpec.EXACTLY);
            for (ImageView view : icons) {
                view.measure(buttonWidth, heightMeasureSpec);
            }
            // The highlight is measured as a 32dp square.
            buttonWidth = MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(32), MeasureSpec.EXACTLY);
            background.measure(buttonWidth, buttonWidth);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Untints the previous icon before tinting the new one, so only one icon shows the
         * selected color.
         */
        public void updateSelectedPage(int page) {
            tintIcon(icons[selectedPage], unselectedColor);
            selectedPage = page;
            tintIcon(icons[page], selectedColor);
        }

        private void tintIcon(ImageView imageView, int color) {
            imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Speech bubble with a downward arrow that shows six variants of an emoji, untoned then the
     * five tones, and tracks which one is highlighted.
     */
    private static class SkinToneSelector extends View {
        private final int cellWidth;
        private final Paint paint;
        private final RectF rect;
        private final Drawable backDrawable;
        private final Drawable arrowDrawable;
        /**
         * -1 means nothing highlighted; applySkinTone then does nothing.
         */
        private int selectedIndex;
        private String emoji;
        /**
         * x of the arrow's center, set by the picker so the arrow points at the pressed cell.
         */
        private int offsetX;
        /**
         * Set on down and cleared on up, so moves and a second up after a finished gesture are
         * ignored.
         */
        private boolean tracking;
        private float downX;
        private View.OnClickListener clickListener;
        private final int touchSlop;

        public SkinToneSelector(Context context, int size) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rect = new RectF();
            selectedIndex = -1;
            tracking = true;
            cellWidth = size;
            backDrawable = getResources().getDrawable(R.drawable.stickers_back_all);
            arrowDrawable = getResources().getDrawable(R.drawable.stickers_back_arrow);
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * Also resets the highlight paint to a translucent black.
         */
        public void setEmoji(String emoji, int x) {
            this.emoji = emoji;
            offsetX = x;
            paint.setColor(0x2f000000);
            invalidate();
        }

        public void setOnToneClickListener(View.OnClickListener listener) {
            clickListener = listener;
        }

        /**
         * Skips invalidation when the index is unchanged, since move events arrive often.
         */
        public void setSelectedIndex(int index) {
            if (selectedIndex == index) {
                return;
            }
            selectedIndex = index;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The bubble body is 52dp (60dp on tablets) tall, leaving room under it for the arrow.
            backDrawable.setBounds(0, 0, getMeasuredWidth(), Utils.dpToPxRounded(Utils.isTablet() ? 60 : 52));
            backDrawable.draw(canvas);
            arrowDrawable.setBounds(offsetX - Utils.dpToPxRounded(9), Utils.dpToPxRounded(Utils.isTablet() ? 55.5f : 47.5f), offsetX + Utils.dpToPxRounded(9), Utils.dpToPxRounded((Utils.isTablet() ? 55.5f : 47.5f) + 8));
            arrowDrawable.draw(canvas);
            if (emoji == null) {
                return;
            }
            // Cell a starts at a * (cellWidth + 4dp) + 5dp: with dp taken as pixels on a phone,
            // cell 2 starts at 64 + 13 = 77.
            for (int a = 0; a < 6; a++) {
                int cx = cellWidth * a + Utils.dpToPxRounded(a * 4 + 5);
                int cy = Utils.dpToPxRounded(9);
                // The highlight extends a few dp past the cell above and below.
                if (selectedIndex == a) {
                    rect.set(cx, cy - (int) Utils.dpToPx(3.5f), cx + cellWidth, cy + cellWidth + Utils.dpToPxRounded(3));
                    canvas.drawRoundRect(rect, Utils.dpToPxRounded(4), Utils.dpToPxRounded(4), paint);
                }
                String coloredEmoji = this.emoji;
                // Cell 0 draws the bare emoji; cells 1 to 5 insert tones in the same order
                // applySkinTone reads them.
                if (a != 0) {
                    coloredEmoji = EmojiPickerView.insertSkinTone(coloredEmoji, switch (a) {
                        case 1:
                            yield "🏻";
                        case 2:
                            yield "🏼";
                        case 3:
                            yield "🏽";
                        case 4:
                            yield "🏾";
                        case 5:
                            yield "🏿";
                        default:
                            yield "";
                    });
                }
                Drawable drawable = EmojiFormatter.getDrawable(coloredEmoji);
                if (drawable != null) {
                    drawable.setBounds(cx, cy, cx + cellWidth, cy + cellWidth);
                    drawable.draw(canvas);
                }
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Cells are taken every cellWidth + 4dp from x = 0; the index from a down event is
            // used unchecked.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tracking = true;
                downX = event.getX();
                int newIndex = (int) (downX / (cellWidth + Utils.dpToPxRounded(4)));
                setSelectedIndex(newIndex);
                return true;
            } else {
                int newIndex;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!tracking) {
                        return false;
                    }
                    // Moves smaller than the system touch slop keep the current highlight, so a
                    // shaky tap does not change cells.
                    if (Math.abs(downX - event.getX()) > touchSlop) {
                        downX = event.getX();
                        newIndex = (int) (downX / (cellWidth + Utils.dpToPxRounded(4)));
                        if (newIndex < 0 || newIndex > 5) {
                            newIndex = -1;
                        }
                        setSelectedIndex(newIndex);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (!tracking) {
                        return false;
                    }
                    tracking = false;
                    // On up, the index comes from the last tracked x, not the lift point, and
                    // anything outside cells 0 to 5 clears the selection.
                    newIndex = (int) (downX / (cellWidth + Utils.dpToPxRounded(4)));
                    if (newIndex < 0 || newIndex > 5) {
                        newIndex = -1;
                    }
                    setSelectedIndex(newIndex);
                    // A valid selection counts as a click, which leads to applySkinTone and closes
                    // the popup.
                    if (selectedIndex != -1 && clickListener != null) {
                        clickListener.onClick(this);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Host interface: title changes, picked emoji, bar visibility hints, and whether the recents
     * page is on screen in a way that should hold its list still.
     */
    public interface PickerCallback {
        void onPageChanged(int page);

        void onEmojiPicked(String emoji);

        /**
         * Called with visible true in every case here; up reports scroll direction or a request to
         * show the bar.
         */
        void onScrollDirection(boolean up, boolean visible);

        /**
         * When false, recordEmoji trims and refreshes the recents grid right away.
         */
        boolean isRecentsAvailable();
    }
}
