package com.cyvevo.ondjoss.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that delivers taps and long presses on its rows to item listeners. Rows whose
 * adapter says they are not enabled get neither.
 */
public class RecyclerAdapters extends RecyclerView {

    /**
     * Adapter base: isEnabled tells the list whether a row takes clicks.
     */
    public abstract static class AdapterDelegate extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return isSelectable(holder);
        }

        public boolean isSelectable(RecyclerView.ViewHolder holder) {
            return true;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public SectionViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ClickListener {
        void onItemClick(View view, int position, float x, float y);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Long press with the touch point; after it is taken the finger's moves and release follow.
     */
    public interface LongClickListener {
        boolean onItemLongClick(View view, int position, float x, float y);

        void onMove(float x, float y);

        void onTouchReleased();
    }

    public interface OnItemLongClickListener {
        boolean onLongPress(View view, int position, float x, float y);

        void onMove(float x, float y);

        void onCancel();
    }

    private ItemClickListener itemClickListener;
    private ClickListener clickListener;
    private ItemLongClickListener itemLongClickListener;
    private LongClickListener longClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private boolean instantClick;
    private View pressedView;
    private int pressedPosition = NO_POSITION;
    private boolean longPressTaken;
    private final GestureDetector gestureDetector;
    private final GradientDrawable selectorDrawable = new GradientDrawable();
    private final Rect selectorRect = new Rect();
    private boolean disableHighlight;

    public RecyclerAdapters(Context context) {
        this(context, null);
    }

    public RecyclerAdapters(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerAdapters(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectorDrawable.setColor(0x0F000000);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (instantClick) {
                    performItemClick(e);
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!instantClick) {
                    performItemClick(e);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performItemLongClick(e);
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                handleTouch(e);
                return longPressTaken;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                handleTouch(e);
            }
        });
    }

    private void handleTouch(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            longPressTaken = false;
            findPressed(e.getX(), e.getY());
            if (pressedView != null && !disableHighlight) {
                selectorRect.set(pressedView.getLeft(), pressedView.getTop(), pressedView.getRight(), pressedView.getBottom());
                invalidate();
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !selectorRect.isEmpty()) {
            selectorRect.setEmpty();
            invalidate();
        }
        gestureDetector.onTouchEvent(e);
        if (longPressTaken) {
            if (action == MotionEvent.ACTION_MOVE) {
                if (longClickListener != null) {
                    longClickListener.onMove(e.getX(), e.getY());
                }
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onMove(e.getX(), e.getY());
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                longPressTaken = false;
                if (longClickListener != null) {
                    longClickListener.onTouchReleased();
                }
                if (onItemLongClickListener != null) {
                    onItemLongClickListener.onCancel();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING && !selectorRect.isEmpty()) {
            selectorRect.setEmpty();
            invalidate();
        }
    }

    /**
     * The pressed row's highlight is drawn under the rows.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!selectorRect.isEmpty()) {
            selectorDrawable.setBounds(selectorRect);
            selectorDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    public void setSelectorRadius(int radius) {
        selectorDrawable.setCornerRadius(radius);
    }

    public void setSelectorDrawableColor(int color) {
        selectorDrawable.setColor(color);
    }

    /**
     * With the highlight disabled a pressed row is not drawn pressed.
     */
    public void setDisableHighlightState(boolean disable) {
        disableHighlight = disable;
    }

    /**
     * Remembers the row under the finger, or none when its adapter disables it.
     */
    private void findPressed(float x, float y) {
        pressedView = findChildViewUnder(x, y);
        pressedPosition = NO_POSITION;
        if (pressedView == null) {
            return;
        }
        RecyclerView.ViewHolder holder = getChildViewHolder(pressedView);
        Adapter<?> adapter = getAdapter();
        if (holder == null || (adapter instanceof AdapterDelegate && !((AdapterDelegate) adapter).isEnabled(holder))) {
            pressedView = null;
            return;
        }
        pressedPosition = holder.getAdapterPosition();
    }

    private void performItemClick(MotionEvent e) {
        if (pressedView == null || pressedPosition == NO_POSITION) {
            return;
        }
        pressedView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(pressedView, pressedPosition);
        } else if (clickListener != null) {
            clickListener.onItemClick(pressedView, pressedPosition, e.getX() - pressedView.getX(), e.getY() - pressedView.getY());
        }
    }

    private void performItemLongClick(MotionEvent e) {
        if (pressedView == null || pressedPosition == NO_POSITION) {
            return;
        }
        float x = e.getX() - pressedView.getX();
        float y = e.getY() - pressedView.getY();
        boolean taken = false;
        if (itemLongClickListener != null) {
            taken = itemLongClickListener.onItemLongClick(pressedView, pressedPosition);
        } else if (longClickListener != null) {
            taken = longClickListener.onItemLongClick(pressedView, pressedPosition, x, y);
            longPressTaken = taken;
        } else if (onItemLongClickListener != null) {
            taken = onItemLongClickListener.onLongPress(pressedView, pressedPosition, x, y);
            longPressTaken = taken;
        }
        if (taken) {
            pressedView.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * With instant click a tap is delivered on release, without waiting to rule out a double tap.
     */
    public void setInstantClick(boolean instantClick) {
        this.instantClick = instantClick;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setOnItemLongClickListener(LongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }
}
