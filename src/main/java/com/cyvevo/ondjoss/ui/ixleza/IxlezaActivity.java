/*
 * Shows a full-screen request panel for a session with one peer and, once the session opens, turns
 * it into a chat screen with a message list, an input bar and an emoji panel. onCreate reads the
 * peer, a flag and the integer state from the IxlezaService singleton, registers for service
 * callbacks and EventBus events, and renders through refreshState, which maps each state to status
 * text, a reveal or finishing. ContainerLayout stacks an animated MatrixView, a scrim and the
 * IncomingCallPanel; the panel builds its list and input bar on reveal, and setupViews then wires
 * their listeners. Lifecycle callbacks send one-letter control messages through the service, and
 * onDestroy ends the session.
 */
package com.cyvevo.ondjoss.ui.ixleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.base.BaseActivity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import chat.MessageDelegateDefaults;
import chat.MessageListAdapter;

import app.chat.message.MessageItem;
import app.chat.message.User;

import app.settings.AppPreferences;

import transition.DefaultTransition;
import transition.TransitionRunner;
import transition.ViewTransition;

import app.ui.MessageView;

import app.util.AppLog;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.components.emoji.EmojiDrawerIcon;
import com.cyvevo.ondjoss.components.emoji.EmojiPanel;
import com.cyvevo.ondjoss.service.ixleza.IxlezaService;
import com.cyvevo.ondjoss.widget.StyledEditText;
import com.cyvevo.ondjoss.widget.KeyboardInputView;
import com.cyvevo.ondjoss.widget.ThumbnailTextHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * callState holds the latest service state and previousState the one before it; every path that
 * changes them ends in refreshState, which reads both to decide what to show and whether to
 * animate.
 */
public class IxlezaActivity extends BaseActivity implements IxlezaService.IxlezaListener, EventBus.EventListener {

	@Override
	public void onRequesterChanged(boolean requester) {

	}

	/**
	 * Copies callState into previousState before re-rendering, so refreshState sees fromState as
	 * true and its state-3 check compares the state with itself; with callState 3 this skips
	 * setConnected and only refreshes the status, list and reveal logic.
	 */
	@Override
	public void onRefreshRequested(boolean shouldAccept) {
		previousState = callState;
		refreshState();
	}

	@Override
	public void onPeerTyping(boolean audio) {
		container.setTypingState(audio);
	}

	@Override
	public void onStateChanged(int newState) {
		AppLog.logMessage("Ixleza ON state changed. ns " + newState + " os " + previousState);
		int oldState = callState;
		if (oldState != newState) {
			previousState = oldState;
			callState = newState;
			refreshState();
		}
	}

	/**
	 * Created in setupViews, so it stays null until the panel is revealed; scrollToBottom checks
	 * for that.
	 */
	private LinearLayoutManager layoutManager;

	/**
	 * Draws columns of falling characters onto an offscreen bitmap and copies that bitmap to the
	 * screen on every draw; trails form because each step covers the bitmap with nearly
	 * transparent black before drawing new glyphs.
	 */
	private static class MatrixView extends View {
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			AppLog.logMessage("OSC");
			width = w;
			height = h;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawRect(0f, 0f, width, height, clearPaint);
			// Columns are whole charSize cells: a 720 px wide view with charSize 16 px gives 45
			// columns, and a 1280 px height gives 80 rows, so start rows fall in 1 to 40; the
			// array holds one extra entry that is not seeded and starts at row 0.
			int numColumns = width / charSize;
			columnStartPoints = new int[numColumns + 1];

			for (int i = 0; i < numColumns; i++) {
				// Start rows fall between 1 and half the rows on screen, so the columns begin at
				// different heights.
				columnStartPoints[i] = random.nextInt(Math.max(1, h / charSize / 2)) + 1;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			if (System.currentTimeMillis() - lastFrameTime > 56) {
				lastFrameTime = System.currentTimeMillis();
				drawFrame();
			}
			postInvalidateOnAnimation();
		}

		public MatrixView(Context context) {
			// Text size equals charSize, so each glyph fills one grid cell. blackPaint has alpha 5
			// of 255, so each step darkens old glyphs by about 2 percent and a trail fades over
			// many steps. clearPaint is fully opaque and only clears a new bitmap.
			super(context);
			greenPaint.setStyle(Paint.Style.FILL);
			greenPaint.setColor(0xFF00ff00);
			greenPaint.setTextSize(charSize);
			final int cl = 0xFF000000;
			final int transparency = 5;
			blackPaint.setColor(cl);
			blackPaint.setAlpha(transparency);
			blackPaint.setStyle(Paint.Style.FILL);
			bitmapPaint = new Paint();
			bitmapPaint.setColor(cl);
			clearPaint = new Paint();
			clearPaint.setColor(cl);
			clearPaint.setAlpha(255);
			clearPaint.setStyle(Paint.Style.FILL);
		}

		// fades the previous frame a little, then draws the next row of characters
		private void drawFrame() {
			canvas.drawRect(0f, 0f, width, height, blackPaint);
			drawColumns();
		}

		private void drawColumns() {
			// Each column draws one random glyph at its current row, with y as the baseline at row
			// times charSize, and then moves down one row. Once a column is past the bottom, each
			// step has about a 2.5 percent chance to reset it to 0; the increment then restarts it
			// at row 1. For example, with height 1280 and charSize 16, row 81 gives y 1296 and
			// becomes eligible.
			for (int i = 0; i < columnStartPoints.length; i++) {
				// Glyphs are picked uniformly by index, so an entry that appears more than once in
				// hebrewChars is drawn more often.
				String s = "" + hebrewChars[random.nextInt(hebrewChars.length)];
				canvas.drawText(s, i * charSize, columnStartPoints[i] * charSize, greenPaint);

				if (columnStartPoints[i] * charSize > height && Math.random() > 0.975) {
					columnStartPoints[i] = 0;
				}
				columnStartPoints[i]++;
			}
		}
		/**
		 * 8 dp in pixels; sets both the glyph size and the grid spacing in both directions.
		 */
		private final int charSize = Utils.dpToPxRounded(8);
		/**
		 * Static, so all MatrixView instances share one generator.
		 */
		private final static Random random = new Random();
		private int[] columnStartPoints;
		private Bitmap bitmap;
		private Canvas canvas;
		private int width;
		private int height;
		private long lastFrameTime;
		private final char[] hebrewChars = {'\u05d9', '\u05e9', '\u05d5', '\u05d4', '\u05d5', '\u05d0', '\u05d0', '\u05d3', '\u05d5', '\u05df'};


		private final Paint bitmapPaint;
		private final Paint clearPaint;
		private final Paint blackPaint = new Paint();
		private final Paint greenPaint = new Paint();
	}

	/**
	 * Writes the unread count into the badge, which exists only after ensureMessageList has run.
	 */
	public void setStatusText(String text) {
		getPanel().unreadBadge.setText(text);
	}



	/**
	 * Stacks matrix, scrim and panel in that order. The connected and revealed flags make
	 * connecting and revealing one-way steps, and each runs its work at most once per instance.
	 */
	private static class ContainerLayout extends FrameLayout {

		final MatrixView matrix;
		final IncomingCallPanel panel;
		final View scrim;
		private boolean connected = false;

		/**
		 * Typing updates are dropped until the panel has been revealed.
		 */
		public void setTypingState(boolean doingSomething) {
			if (!revealed) return;
			panel.setTyping(doingSomething);
		}
		public void setListVisible(boolean canList) {
			panel.setChatVisible(canList);
		}
		private void clearBackground() {
			panel.setBackground(null);
		}
		/**
		 * Only the change to true does work; calling with false just records the flag and never
		 * hides the matrix. With reveal set, the dim overlay and scrim fade in over 500 ms,
		 * otherwise they take their final alpha at once; a scrim at 0.7 lets 30 percent of the
		 * matrix show through.
		 */
		public void setConnected(boolean connected, boolean reveal) {
			if (this.connected == connected) return;
			this.connected = connected;
			if (connected) {
				matrix.setVisibility(VISIBLE);
				if (reveal) {
					panel.dimOverlay.setAlpha(0f);
					panel.dimOverlay.setVisibility(View.VISIBLE);
					panel.dimOverlay.animate().alpha(1f).setDuration(500);
					scrim.animate().alpha(0.7f).setDuration(500);
				} else {
					panel.dimOverlay.setVisibility(View.VISIBLE);
					panel.dimOverlay.setAlpha(1f);
					scrim.setAlpha(0.7f);
				}
			}
		}
		/**
		 * Runs when the request section has faded out. The request views are swapped for the
		 * message list before the callback runs, because callbacks such as setupViews read the
		 * list and input bar. The scrim then becomes opaque, and the panel's rounded background is
		 * removed only once the scrim covers everything.
		 */
		private void finishReveal(Runnable runnable, int duration) {
			panel.removeView(panel.requestSection);
			panel.ensureMessageList();
			if (runnable != null) runnable.run();

			scrim.animate().alpha(1f).setDuration(duration)
					.withEndAction(this::clearBackground);
		}

		/**
		 * The flag is set before any animation starts, so a second caller, such as the accept
		 * button racing a state change, returns at once. Both branches move the panel from a
		 * bottom card to a full-height top layout, show the close button and build the message
		 * list before running after; only the animated branch defers that work to animation ends.
		 */
		public void reveal(boolean animate, Runnable after) {
			if (revealed) return;
			revealed = true;
			if (animate) {
				final int dur = 500;
				panel.closeButton.animate().alpha(1f).setDuration(dur);
				panel.requestSection.animate().alpha(0f)
						.setDuration(dur)
						.withEndAction(() -> finishReveal(after, dur));

				ViewTransition tr = new DefaultTransition();
				tr.setDuration(dur);
				TransitionRunner.beginDelayed(this, tr);

				FrameLayout.LayoutParams fl = (LayoutParams) panel.getLayoutParams();
				fl.gravity = Gravity.TOP;
				fl.leftMargin = 0;
				fl.rightMargin = 0;
				// Takes back the 8 dp gap that onApplyInsets adds only before reveal, leaving just
				// the bottom inset. For example, at density 3 with a 96 px inset, 120 px becomes
				// 96 px.
				fl.bottomMargin -= Utils.dpToPxRounded(8);
				fl.height = LayoutParams.MATCH_PARENT;
				panel.setLayoutParams(fl);
				FrameLayout.LayoutParams tl = (LayoutParams) panel.titleView.getLayoutParams();
				// Leaves 56 dp at the end of the title so it does not run under the 40 dp close
				// button and its 4 dp end margin.
				tl.rightMargin = Utils.dpToPxRounded(56);
			} else {
				FrameLayout.LayoutParams fl = (LayoutParams) panel.getLayoutParams();
				fl.gravity = Gravity.TOP;
				fl.leftMargin = 0;
				fl.rightMargin = 0;
				fl.bottomMargin -= Utils.dpToPxRounded(8);
				fl.height = LayoutParams.MATCH_PARENT;
				panel.setLayoutParams(fl);
				FrameLayout.LayoutParams tl = (LayoutParams) panel.titleView.getLayoutParams();
				tl.rightMargin = Utils.dpToPxRounded(56);

				panel.closeButton.setAlpha(1f);
				panel.removeView(panel.requestSection);
				panel.ensureMessageList();

				scrim.setAlpha(1f);
				panel.setBackground(null);
				if (after != null) after.run();
			}

		}

		private boolean revealed;

		/**
		 * The matrix stays GONE until setConnected. The scrim uses the panel's own color at 0.7
		 * alpha, and the panel starts as a bottom card with 8 dp margins on all sides.
		 */
		public ContainerLayout(Context context) {
			super(context);

			matrix = new MatrixView(context);
			addView(matrix, LayoutParamsFactory.frame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			matrix.setVisibility(View.GONE);

			scrim = new View(context);
			addView(scrim, LayoutParamsFactory.frame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			scrim.setBackgroundColor(0xff101d24);
			scrim.setAlpha(0.7f);

			panel = new IncomingCallPanel(context);
			addView(panel, LayoutParamsFactory.frameMargins(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM,
					Utils.dpToPxRounded(8),
					Utils.dpToPxRounded(8),
					Utils.dpToPxRounded(8),
					Utils.dpToPxRounded(8)));
		}
	}

	/**
	 * A vertical keyboard-aware panel with a header (dim overlay, avatar, title, subtitle, close
	 * button) and a request section with the request text, info text and decline and accept
	 * buttons. On reveal the request section is removed and ensureMessageList appends the list and
	 * input area beneath the header.
	 */
	private static class IncomingCallPanel extends KeyboardInputView {
		public IncomingCallPanel(Context context) {
			super(context);

			setBackground(ThemeColors.roundRect(Utils.dpToPxRounded(16), 0xff101d24));
			setOrientation(VERTICAL);

			FrameLayout header = new FrameLayout(context);
			addView(header, LayoutParamsFactory.linear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			dimOverlay = new View(context);
			// Covers the top 72 dp of the header, the band holding the 40 dp avatar and its 16 dp
			// margins; it stays GONE until setConnected shows it.
			FrameLayout.LayoutParams overlayParams = LayoutParamsFactory.frame(LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(72));
			header.addView(dimOverlay, overlayParams);
			dimOverlay.setBackgroundColor(0x80000000);
			dimOverlay.setVisibility(GONE);

			logo = new ImageView(context);
			header.addView(logo, LayoutParamsFactory.frameMargins(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40), Gravity.TOP | Gravity.START,
					Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), 0, 0));
			logo.setImageResource(R.drawable.splash_logo);

			titleView = new TextView(context);
			// The 72 dp start margin is the avatar's 16 dp margin plus its 40 dp width plus a 16
			// dp gap; the subtitle below uses the same start and sits 39 dp from the top, under
			// this 18 dp line.
			header.addView(titleView, LayoutParamsFactory.frameMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					0, Utils.dpToPxRounded(72),
					Utils.dpToPxRounded(16),
					Utils.dpToPxRounded(16),
					0));
			titleView.setTypeface(Fonts.titleFont());
			titleView.setTextColor(-657931);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setSingleLine();
			titleView.setMaxLines(1);

			subtitleView = new TextView(context);
			header.addView(subtitleView, LayoutParamsFactory.frameMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					0, Utils.dpToPxRounded(72),
					Utils.dpToPxRounded(39),
					0,
					0));
			subtitleView.setText(appTitle);
			subtitleView.setTypeface(Fonts.bodyFont());
			subtitleView.setTextColor(ColorUtils.getColor(R.color.blue_grey_50));
			subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			subtitleView.setEllipsize(TextUtils.TruncateAt.END);
			subtitleView.setSingleLine();
			subtitleView.setMaxLines(1);

			closeButton = new ImageButton(context);
			header.addView(closeButton, LayoutParamsFactory.frameMargins(Utils.dpToPxRounded(40), Utils.dpToPxRounded(40),
					Gravity.END, 0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(4), 0));
			// Stays in the layout at alpha 0 until reveal fades it to 1.
			closeButton.setAlpha(0f);
			closeButton.setImageResource(R.drawable.ic_close_white_24dp);
			closeButton.setBackground(KeyboardUtils.createCircleBackground(context));
			closeButton.setColorFilter(ThemeColors.getColor(ThemeColors.iconColorKey));

			requestSection = new LinearLayout(context);
			addView(requestSection, LayoutParamsFactory.linearMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, Utils.dpToPxRounded(16)));
			requestSection.setOrientation(VERTICAL);

			requestText = new TextView(context);
			requestSection.addView(requestText, LayoutParamsFactory.linearMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP, Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), Utils.dpToPxRounded(16), 0));
			requestText.setTextColor(-657931);
			requestText.setTypeface(Fonts.bodyFont());
			requestText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);


			View divider = new View(context);
			divider.setBackgroundColor(Color.DKGRAY);
			requestSection.addView(divider, LayoutParamsFactory.linearMargins(LayoutParams.MATCH_PARENT,
					1, 0,
					Utils.dpToPxRounded(16),
					Utils.dpToPxRounded(8),
					Utils.dpToPxRounded(16),
					Utils.dpToPxRounded(8)));

			infoText = new TextView(context);
			requestSection.addView(infoText, LayoutParamsFactory.linearMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP, Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(16), Utils.dpToPxRounded(16)));
			infoText.setText(R.string.ixleza_e2e_info);
			infoText.setTextColor(-959379);
			infoText.setTypeface(Fonts.noteFont());
			infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);


			LinearLayout buttonsContainer = new LinearLayout(context);
			requestSection.addView(buttonsContainer, LayoutParamsFactory.linear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);



			declineButton = new TextView(context);
			// Both buttons have zero width and weight 1, so they split the row evenly; 16 dp outer
			// margins and 8 dp inner margins leave a 16 dp gap between them.
			LinearLayout.LayoutParams declineButtonParams = LayoutParamsFactory.linearMargins(0, Utils.dpToPxRounded(48), 0,
					Utils.dpToPxRounded(16), 0, Utils.dpToPxRounded(8), 0);
			declineButtonParams.weight = 1;
			buttonsContainer.addView(declineButton, declineButtonParams);
			declineButton.setText(R.string.decline);
			declineButton.setBackground(ThemeColors.pressableRoundRect(Utils.dpToPxRounded(8),
					Color.DKGRAY,
					ColorUtils.adjustColor(Color.DKGRAY, .5)));
			declineButton.setTextColor(-657931);
			declineButton.setGravity(Gravity.CENTER);
			declineButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			declineButton.setTypeface(Fonts.buttonFont());
			declineButton.setClickable(true);
			declineButton.setFocusable(true);

			acceptButton = new TextView(context);
			LinearLayout.LayoutParams acceptButtonParams = LayoutParamsFactory.linearMargins(0, Utils.dpToPxRounded(48), 0,
					Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(16), 0);
			acceptButtonParams.weight = 1;
			buttonsContainer.addView(acceptButton, acceptButtonParams);
			acceptButton.setText(R.string.accept);
			acceptButton.setBackground(ThemeColors.pressableRoundRect(Utils.dpToPxRounded(8),
					ThemeColors.accentColor,
					ColorUtils.adjustColor(ThemeColors.accentColor, .5)));
			acceptButton.setTextColor(-657931);
			acceptButton.setGravity(Gravity.CENTER);
			acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			acceptButton.setTypeface(Fonts.buttonFont());
			acceptButton.setClickable(true);
			acceptButton.setFocusable(true);
		}

		/**
		 * Idempotent, since reveal and finishReveal both reach it. The list container gets weight
		 * 1 and fills the height left below the header. The list starts at alpha 0 for setupViews
		 * to fade in, and the scroll button starts INVISIBLE, which setScrollButtonVisible relies
		 * on. Input bar, empty text and status view share one bottom frame, and visibility decides
		 * which shows.
		 */
		public void ensureMessageList() {
			if (messageList != null) return;
			FrameLayout listContainer = new FrameLayout(getContext());
			LinearLayout.LayoutParams listContainerParams = LayoutParamsFactory.linear(LayoutParams.MATCH_PARENT, 0);
			listContainerParams.weight = 1;
			addView(listContainer, listContainerParams);

			messageList = new ODRecyclerView(listContainer.getContext());
			listContainer.addView(messageList, LayoutParamsFactory.frame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			messageList.setPadding(0, Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8));
			messageList.setVerticalScrollBarEnabled(true);
			messageList.setAlpha(0);
			messageList.setClipToPadding(false);
			messageList.setClipChildren(false);
			View[] scrollButtonViews = createScrollButton(listContainer.getContext());
			scrollButtonHolder = (FrameLayout) scrollButtonViews[0];
			unreadBadge = (TextView) scrollButtonViews[1];
			listContainer.addView(scrollButtonHolder, LayoutParamsFactory.frameMargins(Utils.dpToPxRounded(48), Utils.dpToPxRounded(48),
					Gravity.BOTTOM | Gravity.END, 0, 0, Utils.dpToPxRounded(14), Utils.dpToPxRounded(14)));
			scrollButtonHolder.setVisibility(View.INVISIBLE);

			FrameLayout inputContainer = new FrameLayout(getContext());
			addView(inputContainer, LayoutParamsFactory.linear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			inputBar = new InputBar(getContext());
			inputContainer.addView(inputBar, LayoutParamsFactory.frame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			inputBar.setVisibility(View.GONE);

			emptyText = new TextView(getContext());
			inputContainer.addView(emptyText, LayoutParamsFactory.frameGravity(LayoutParams.MATCH_PARENT,
					Utils.dpToPxRounded(48), Gravity.BOTTOM));
			emptyText.setGravity(Gravity.CENTER);
			emptyText.setVisibility(View.GONE);
			emptyText.setTypeface(Fonts.bodyFont());
			emptyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			emptyText.setTextColor(Color.YELLOW);
			emptyText.setBackgroundColor(0xb2000000);

			statusView = new StatusView(getContext());
			inputContainer.addView(statusView, LayoutParamsFactory.frameGravity(LayoutParams.MATCH_PARENT,
					Utils.dpToPxRounded(48), Gravity.BOTTOM));
			statusView.setVisibility(View.GONE);

			// Applies the current chatVisible, so a value set before the list existed still takes
			// effect.
			updateListVisibility();
		}
		
		/**
		 * A dark translucent strip with a spinner and one label, used for every connection status
		 * message.
		 */
		private static class StatusView extends LinearLayout {
			public StatusView(Context context) {
				super(context);

				setBackgroundColor(0xb2000000);
				setOrientation(HORIZONTAL);
				setGravity(Gravity.CENTER);

				spinner = new ProgressBar(context);
				addView(spinner, LayoutParamsFactory.linearGravity(
						Utils.dpToPxRounded(24), Utils.dpToPxRounded(24), Gravity.CENTER));

				label = new TextView(context);
				addView(label, LayoutParamsFactory.linearMargins(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER,
						Utils.dpToPxRounded(4), 0, 0, 0));
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				label.setTextColor(-657931);
				label.setTypeface(Fonts.bodyFont());
			}

			final ProgressBar spinner;
			final TextView label;

			void showStatusRes(int resId) {
				showStatusText(getResources().getString(resId));
			}

			/**
			 * Only text equal to the failed string turns the label red and hides the spinner;
			 * nothing in this class sets them back for later statuses.
			 */
			void showStatusText(String text) {
				label.setText(text);

				if (text.equals(getResources().getString(R.string.failed))) {
					label.setTextColor(Color.RED);
					spinner.setVisibility(GONE);
				}
			}
		}

		/**
		 * While chat is hidden the call is ignored and the stored flag keeps its last value.
		 */
		public void setTyping(boolean typing) {
			if (!chatVisible) return;
			this.typing = typing;
			updateTypingIndicator();
		}

		/**
		 * Updates both the input area and the subtitle; updateListVisibility reads emptyText and
		 * inputBar, so this needs ensureMessageList to have run first.
		 */
		public void setChatVisible(boolean canChat) {
			chatVisible = canChat;
			updateListVisibility();
			updateTypingIndicator();
		}

		private void updateListVisibility() {
			if (chatVisible) {
				emptyText.setVisibility(View.GONE);
				inputBar.setVisibility(View.VISIBLE);
			} else {
				emptyText.setVisibility(View.VISIBLE);
				inputBar.setVisibility(View.GONE);
			}
		}

		/**
		 * The generated avatar is shown at once; when a picture URL exists, Glide loads it
		 * circle-cropped with the generated avatar as the placeholder while it loads.
		 */
		public void bindCallHeader(User user) {
			titleView.setText(user.getDisplayName());
			requestText.setText(getResources().getString(R.string.ixleza_request_str, user.getDisplayName()));
			Bitmap avatar = AvatarUtils.createAvatar(user.getDisplayName(), user.id, Utils.dpToPxRounded(48));
			logo.setImageBitmap(avatar);
			String avatarUrl = user.getPictureUrl();
			if (avatarUrl != null) {
				Glide.with(this).load(avatarUrl).circleCrop().placeholder(logo.getDrawable()).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(logo);
			}
		}

		/**
		 * statusView exists only after ensureMessageList, so status updates before reveal are
		 * dropped.
		 */
		public void showStatus(int resId) {
			if (statusView == null) return;
			statusView.showStatusRes(resId);
		}

		public void showStatusText(String text) {
			if (statusView == null) return;
			statusView.showStatusText(text);
		}

		private boolean chatVisible = true;
		private boolean typing;

		/**
		 * The subtitle shows the typing text in the accent color only while chat is visible and
		 * the peer is typing; in every other case it goes back to appTitle.
		 */
		private void updateTypingIndicator() {
			if (chatVisible && typing) {
				subtitleView.setTextColor(ColorUtils.getColor(R.color.colorAccent));
				subtitleView.setText(R.string.typing);
			} else {
				subtitleView.setTextColor(ColorUtils.getColor(R.color.blue_grey_50));
				subtitleView.setText(appTitle);
			}
		}

		/**
		 * Returns the holder at index 0 and the badge at index 1, and the caller casts by those
		 * positions; the 46 dp button with 1 dp end and bottom margins sits in the 48 dp holder,
		 * and the badge starts GONE.
		 */
		private View[] createScrollButton(Context context) {
			FrameLayout holder = new FrameLayout(context);
			holder.setClipChildren(false);
			holder.setClipToPadding(false);

			ImageButton scrollButton = new ImageButton(holder.getContext());
			final int btSize = Utils.dpToPxRounded(46);
			final int margin = Utils.dpToPxRounded(1);

			holder.addView(scrollButton, LayoutParamsFactory.frameMargins(btSize, btSize, Gravity.END | Gravity.BOTTOM,
					0, 0, margin, margin));
			scrollButton.setAlpha(0.9f);
			scrollButton.setBackgroundResource(R.drawable.fast_scroll_btn_dark_background);
			ViewCompat.setElevation(scrollButton, Utils.dpToPxRounded(1));
			scrollButton.setImageResource(R.drawable.ic_arrow_downward_white_24dp);
			scrollButton.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));

			TextView badge = new TextView(holder.getContext());
			holder.addView(badge, LayoutParamsFactory.frame(
					Utils.dpToPxRounded(21), Utils.dpToPxRounded(21)));
			badge.setBackgroundResource(R.drawable.circle_tintable_background);
			ViewCompat.setElevation(badge, Utils.dpToPxRounded(2));
			badge.setGravity(Gravity.CENTER);
			badge.setTextColor(Color.WHITE);
			badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			badge.setTypeface(Fonts.titleFont());
			badge.setVisibility(GONE);
			return new View[]{holder, badge};
		}

		final View dimOverlay;
		TextView unreadBadge;
		FrameLayout scrollButtonHolder;
		final ImageView logo;
		final TextView titleView;
		final TextView subtitleView;
		final ImageButton closeButton;
		final LinearLayout requestSection;
		final TextView requestText;
		final TextView declineButton;
		final TextView acceptButton;
		/**
		 * Shown in the subtitle whenever the typing text is not.
		 */
		final String appTitle = "Ixleza | OnDjoss";
		TextView infoText;
		ODRecyclerView messageList;
		InputBar inputBar;
		TextView emptyText;
		StatusView statusView;
	}

	/**
	 * A top row (spacer, emoji button, message field, send button) above an emoji panel, which
	 * stays GONE until the panel's showInput switches to it.
	 */
	private static class InputBar extends LinearLayout {
		public InputBar(Context context) {
			super(context);
			setOrientation(VERTICAL);
			setBackgroundColor(0xb2000000);

			LinearLayout inputContainer = new LinearLayout(context);
			addView(inputContainer, LayoutParamsFactory.linear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			inputContainer.setOrientation(HORIZONTAL);
			inputContainer.setId(R.id.tmp_id_2);

			divider = new View(context);
			inputContainer.addView(divider, LayoutParamsFactory.linear(Utils.dpToPxRounded(16), Utils.dpToPxRounded(1)));
			divider.setVisibility(GONE);

			emojiButton = new EmojiDrawerIcon(context);
			// Buttons are 48 dp square with a 3 dp bottom margin, gravity BOTTOM, so they stay at
			// the bottom when the field grows to several lines.
			final int btSize = Utils.dpToPxRounded(48), padding = Utils.dpToPxRounded(3);
			inputContainer.addView(emojiButton, LayoutParamsFactory.linearMargins(btSize, btSize, Gravity.BOTTOM,
					0, 0, 0, padding));
			ViewCompat.setBackground(emojiButton, KeyboardUtils.createItemBackground(context));
			emojiButton.setColorFilter(ColorUtils.getColor(R.color.grey_200), PorterDuff.Mode.SRC_IN);
			emojiButton.setVisibility(View.VISIBLE);

			messageInput = new StyledEditText(context) {
				protected int getActionModeStyle() {
					return 2;
				}
			};
			// Zero width with weight 1 lets the field take all width between the two buttons.
			LinearLayout.LayoutParams params = LayoutParamsFactory.linearGravity(0, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_VERTICAL);
			params.weight = 1;
			inputContainer.addView(messageInput, params);
			messageInput.setBackground(null);
			messageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			messageInput.setCursorSize(Utils.dpToPxRounded(20));
			messageInput.setCursorColor(Color.WHITE);
			messageInput.setHint(R.string.message);
			// Keeps the field's existing input type and adds sentence capitals and multi-line;
			// past 6 lines the field scrolls.
			messageInput.setInputType(messageInput.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
					InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			messageInput.setMaxLines(6);
			messageInput.setMinHeight(Utils.dpToPxRounded(48));
			messageInput.setPadding(0, Utils.dpToPxRounded(10), 0, Utils.dpToPxRounded(10));
			messageInput.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			messageInput.setVerticalScrollBarEnabled(true);
			messageInput.setTextColor(Color.WHITE);
			messageInput.setHintTextColor(0x99ffffff);
			messageInput.setFocusable(true);

			sendButton = new ImageButton(context);
			inputContainer.addView(sendButton, LayoutParamsFactory.linearMargins(btSize, btSize, Gravity.BOTTOM,
					0, 0, Utils.dpToPxRounded(8), padding));
			ViewCompat.setBackground(sendButton, KeyboardUtils.createItemBackground(context));
			sendButton.setImageResource(R.drawable.ic_send_24dp);
			sendButton.setVisibility(View.VISIBLE);
			sendButton.setContentDescription(context.getString(R.string.send));
			sendButton.setColorFilter(ColorUtils.getColor(R.color.grey_200), PorterDuff.Mode.SRC_IN);

			emojiPanel = new EmojiPanel(context, true, true);
			addView(emojiPanel, LayoutParamsFactory.linear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			emojiPanel.setVisibility(View.GONE);

			setupEmojiPicker();
		}

		private void setupEmojiPicker() {
			emojiPanel.setEmojiEventListener(new EmojiPanel.EmojiEventListener() {
				@Override
				public void onEmojiInserted(String txt) {

					// With no cursor the emoji is appended; otherwise it replaces the selected
					// range, using min and max because the selection can run backwards, so start 5
					// and end 2 replace characters 2 to 5.
					final int selectionStart = messageInput.getSelectionStart();
					final int selectionEnd = messageInput.getSelectionEnd();
					if (selectionStart < 0)
						messageInput.append(txt);
					else {
						if (messageInput.getText() == null) return;
						messageInput.getText().replace(Math.min(selectionStart, selectionEnd),
								Math.max(selectionStart, selectionEnd), txt);
					}
				}

				@Override
				public void onKeyEvent(KeyEvent keyEvent) {
					// Key events from the panel go to the field as if typed on it.
					messageInput.dispatchKeyEvent(keyEvent);
				}
			});

			// With system emoji, the drawer button is hidden and the 16 dp spacer is shown in its
			// place, so the field keeps a gap from the start edge.
			if (AppPreferences.getInstance().isUseSystemEmoji()) {
				divider.setVisibility(View.VISIBLE);
				emojiButton.setVisibility(View.GONE);
			}
		}

		final EmojiDrawerIcon emojiButton;
		final EmojiPanel emojiPanel;
		final View divider;
		final StyledEditText messageInput;
		final ImageButton sendButton;
	}


	private IncomingCallPanel getPanel() {
		return container.panel;
	}

	private void onScrollDownClicked(View v) {
		scrollToBottom();
	}


	/**
	 * The list uses a reversed layout, so position 0, the newest message, is at the bottom;
	 * scrolling to it with offset 0 shows the latest message.
	 */
	private void scrollToBottom() {
		if (layoutManager != null) {
			layoutManager.scrollToPositionWithOffset(0, 0);
		}
	}


	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}


	/**
	 * Works as a toggle: when the emoji panel is the current input it goes back to the keyboard,
	 * otherwise it opens the emoji panel for the field.
	 */
	private void onEmojiToggled(final StyledEditText editText, View view) {
		if (getPanel().getCurrentInput() == getPanel().inputBar.emojiPanel) {
			getPanel().focusAndShowKeyboard(editText);
		} else {
			getPanel().showInput(editText, getPanel().inputBar.emojiPanel);
		}
	}

	private void showKeyboard(final StyledEditText editText, View view) {
		getPanel().focusAndShowKeyboard(editText);
	}


	/**
	 * Only finishes; the session is ended by onDestroy.
	 */
	private void onEndConfirmed(DialogInterface dialog, int which) {
		finish();
	}

	private void onPrivacyDismissed(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
	}

	private void onBlockedDismissed(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
	}

	private void onPeerOutdatedDismissed(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
	}

	/**
	 * Used for the busy state, which ends the session itself before closing.
	 */
	private void endSessionAndFinish() {
		if (IxlezaService.getInstance() != null) IxlezaService.getInstance().endSession();
		finish();
	}

	/**
	 * The scroll button is hidden without animation because the list has just jumped to the
	 * bottom.
	 */
	private void onMessageSent(CharSequence message) {
		AppLog.logMessage("Message sent");
		scrollToBottom();
		setScrollButtonVisible(false, false);
	}


	/**
	 * Over 2000 characters shows a toast and returns false; an empty message returns false without
	 * notice; otherwise it returns true only when the service exists and its send call returns
	 * non-null. For example, 2001 characters gives the toast and the input is kept.
	 */
	private boolean trySendMessage(CharSequence message) {
		if (message.length() > 2000f) {
			Toast.makeText(this, R.string.message_too_long, Toast.LENGTH_SHORT).show();
		} else if (message.length() != 0) {
			if (IxlezaService.getInstance() != null) {
				return IxlezaService.getInstance().send(false, message.toString()) != null;
			}
		}
		return false;
	}

	/**
	 * Without a service the screen closes. On success the field is cleared, and lastTypingTime
	 * goes back to 0 so the next keystroke sends a typing notice at once instead of waiting 5
	 * seconds.
	 */
	private void sendMessage(CharSequence message) {
		if (IxlezaService.getInstance() == null) {
			finish();
			return;
		}
		if (trySendMessage(message)) {
			getPanel().inputBar.messageInput.setText("");
			lastTypingTime = 0;
			onMessageSent(message);
		}
	}


	/**
	 * Before reveal the bottom margin is the bottom inset plus 8 dp, after reveal just the inset;
	 * at density 3 a 96 px inset gives 120 px, then 96 px. The top margin keeps the panel below
	 * the status bar.
	 */
	private WindowInsets onApplyInsets(View v, WindowInsets insets) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getPanel().getLayoutParams();
		params.bottomMargin = insets.getSystemWindowInsetBottom() +
				(container.revealed ? 0 : Utils.dpToPxRounded(8));
		params.topMargin = insets.getSystemWindowInsetTop();
		getPanel().setLayoutParams(params);
		getPanel().setTag(insets.getSystemWindowInsetBottom());
		return insets;
	}



	private ContainerLayout container;

	/**
	 * Called once from onCreate after peerInfo is set, since bindCallHeader reads it. Setting
	 * previousState to -1 makes fromState false in refreshState, so the first render reveals and
	 * connects without animation.
	 */
	protected void initViews() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			container.setOnApplyWindowInsetsListener((v, insets) -> onApplyInsets(v, insets));

		}

		messageAdapter = new MessageAdapter();
		getPanel().bindCallHeader(peerInfo);

		getPanel().acceptButton.setOnClickListener(this::onEnterClicked);
		getPanel().declineButton.setOnClickListener(this::onEndClicked);
		getPanel().closeButton.setOnClickListener(this::onCloseClicked);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setNavigationBarColor(0xb2000000);
		previousState = -1;
		refreshState();
	}

	/**
	 * Reached only through reveal's callback, which the revealed flag limits to one call, so these
	 * listeners are attached once. It needs the list, input bar and scroll button that
	 * ensureMessageList created.
	 */
	private void setupViews(boolean animate) {
		getPanel().emptyText.setText(getResources().getString(R.string._s_is_not_focused, peerInfo.getDisplayName()));
		final StyledEditText input = getPanel().inputBar.messageInput;
		input.setOnClickListener(v -> showKeyboard(input, v));
		getPanel().inputBar.emojiButton.setOnClickListener(v -> onEmojiToggled(input, v));

		ODRecyclerView list = getPanel().messageList;
		// The last argument reverses the layout, so index 0 of the service's list is drawn at the
		// bottom.
		layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
		list.setLayoutManager(layoutManager);
		// Without an item animator, the change and insert notices from onEvent apply without
		// animation.
		list.setItemAnimator(null);
		list.setAdapter(messageAdapter);
		list.setVerticalScrollBarEnabled(true);
		list.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Any position other than 0 means the newest message is not fully shown, for
				// example position 1 after the user scrolls up, and the scroll-down button
				// appears.
				int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
				setScrollButtonVisible((firstVisible) != 0, true);
			}
		});
		if (animate) {
			list.animate().alpha(1f).setDuration(300);
			getPanel().inputBar.animate().alpha(1f).setDuration(300);
		} else {
			list.setAlpha(1f);
			getPanel().inputBar.setAlpha(1f);
		}


		input.setOnKeyListener(new View.OnKeyListener() {
			private boolean enterDown;

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter sends when the preference allows it, or while Ctrl is held. Ctrl presses
				// and releases set enterDown and are consumed, so Ctrl+Enter sends even with the
				// preference off. Other keys, including a plain Enter, return false and reach the
				// field, which then inserts a newline.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER &&
						(enterDown || AppPreferences.getInstance().isEnterSends())) {
					sendMessage(input.getTextTrimmed());
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) {
					enterDown = event.getAction() == KeyEvent.ACTION_DOWN;
					return true;
				}
				return false;
			}
		});

		input.addTextChangedListener(new TextWatcherAdapter() {
			int lengthBefore;

			@Override
			public void afterTextChanged(Editable s) {
				// A typing notice goes out only when the trimmed text grows and more than 5
				// seconds have passed since the last one: keystrokes at 0, 3 and 6 seconds send at
				// 0 and 6. Deletions never send one.
				if (input.getTextTrimmed().length() > lengthBefore) {
					if (lastTypingTime < System.currentTimeMillis() - 5000) {
						lastTypingTime = System.currentTimeMillis();
						IxlezaService service = IxlezaService.getInstance();
						if (service != null) {
							service.sendTyping();
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				lengthBefore = input.getTextTrimmed().length();
			}
		});

		getPanel().inputBar.sendButton.setOnClickListener(v -> onSendClicked(input, v));

		// Child 0 is the ImageButton that createScrollButton adds first; child 1 is the badge.
		getPanel().scrollButtonHolder.getChildAt(0).setOnClickListener(this::onScrollDownClicked);
	}

	private void onSendClicked(StyledEditText editText, View view) {
		sendMessage(editText.getTextTrimmed());
	}

	/**
	 * The reveal animates and enterChat runs only after the request section has faded out.
	 */
	private void onEnterClicked(View v) {
		if (container.revealed) return;
		container.reveal(true, this::enterChat);
	}

	/**
	 * Views are set up before the service is told the request is accepted.
	 */
	private void enterChat() {
		setupViews(true);
		IxlezaService service = IxlezaService.getInstance();
		if (service != null) service.acceptRequest();
	}

	/**
	 * Only state 15 sets waiting. When not waiting, the first call reveals the panel, animated
	 * unless this is the first render. When waiting, the screen closes once the panel has been
	 * revealed; before reveal the request panel stays up.
	 */
	private void updateFocusState(boolean waiting, boolean animate) {
		if (!waiting) {
			if (!container.revealed) {
				container.reveal(animate, () -> revealInputFocus(animate));
			}
		} else {
			if (container.revealed) {
				finish();
			}
		}
	}

	private void revealInputFocus(boolean animate) {
		setupViews(animate);
	}


	/**
	 * Reads the message list from the service on every call, with index 0 as the newest message;
	 * when the list is empty it shows one description card in its place.
	 */
	private static class MessageAdapter extends RecyclerAdapters.AdapterDelegate {
		public ArrayList<MessageItem> getMessages() {
			IxlezaService service = IxlezaService.getInstance();
			if (service == null) return new ArrayList<>();
			return service.getMessages();
		}

		@Override
		public int getItemCount() {
			int size;
			if (getMessages().isEmpty()) {
				size = 1;
				firstMessagePosition = -1;
				emptyPosition = 0;
				endPosition = -1;
			} else {
				firstMessagePosition = 0;
				emptyPosition = -1;
				size = 0;
				size += getMessages().size();
				endPosition = size;
			}
			return size;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == emptyPosition)
				return TYPE_EMPTY_IXLEZA;
			if (position < firstMessagePosition || position >= endPosition)
				throw new AssertionError("position is " + position);
			else
				return TYPE_MESSAGE;
		}


		@Override
		public boolean isEnabled(RecyclerView.ViewHolder holder) {
			return false;
		}


		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder.itemView instanceof MessageView) {
				MessageItem message = getMessages().get(position - firstMessagePosition);
				if (message == null) {
					return;
				}
				// Stores the adapter position in the message's sortOrder.
				message.sortOrder = position;
				// The neighbours checked are position-1, the newer message drawn below in the reversed
				// list, and position+1, the older one drawn above. Each joins the group only if it has
				// the same sender and a message.date at most 300 away.
				int previousType = -1, nextType = -1;
				if (position - 1 >= firstMessagePosition)
					previousType = getItemViewType(position - 1);
				if (position + 1 < endPosition)
					nextType = getItemViewType(position + 1);
				// For positions 4, 5 and 6 from one sender with dates 100, 250 and 700, position 5
				// gets top true (gap 150) and bottom false (gap 450). Note that setMessage takes
				// bottom before top.
				boolean top = false, bottom = false;
				if (previousType == holder.getItemViewType()) {
					MessageItem upper = getMessages().get(position - 1 - firstMessagePosition);
					if (upper != null &&
							upper.isSentByMe() == message.isSentByMe() &&
							Math.abs(upper.message.date - message.message.date) <= 300)
						top = true;
				}
				if (nextType == holder.getItemViewType()) {
					MessageItem lower = getMessages().get(position + 1 - firstMessagePosition);
					if (lower != null &&
							lower.isSentByMe() == message.isSentByMe() &&
							Math.abs(message.message.date - lower.message.date) <= 300)
						bottom = true;
				}
				((MessageView) holder.itemView).setMessage(message, bottom, top);
			}

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			switch (viewType) {
				case TYPE_EMPTY_IXLEZA: {
					FrameLayout frame = new FrameLayout(parent.getContext());
					LinearLayout card = new LinearLayout(parent.getContext());
					frame.addView(card, LayoutParamsFactory.frameGravity(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					card.setOrientation(LinearLayout.VERTICAL);

					GradientDrawable border = ThemeColors.strokeRoundRect(
							Utils.dpToPxRounded(8),
							ThemeColors.accentColor,
							Utils.dpToPxRounded(2));

					Drawable fill = ThemeColors.roundRect(
							Utils.dpToPxRounded(8),
							0x50000000);

					card.setBackground(new LayerDrawable(new Drawable[]{fill, border}));
					card.setPadding(Utils.dpToPxRounded(16), Utils.dpToPxRounded(8),
							Utils.dpToPxRounded(16), Utils.dpToPxRounded(8));

					// Row index i selects its text here and its icon below: 0 uses the lock icon,
					// 1 the dns icon, 2 the phone icon and 3 the forward icon.
					final int[] descriptions = new int[]{
							R.string.ixleza_description_1,
							R.string.ixleza_description_2,
							R.string.ixleza_description_3,
							R.string.ixleza_description_4
					};

					for (int i = 0; i < 4; i++) {
						LinearLayout rowLayout = new LinearLayout(parent.getContext());
						card.addView(rowLayout, LayoutParamsFactory.linearMargins(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START,
								0, Utils.dpToPxRounded(8), 0, Utils.dpToPxRounded(8)));
						rowLayout.setOrientation(LinearLayout.HORIZONTAL);
						rowLayout.setGravity(Gravity.CENTER_VERTICAL);
						ImageView iconImage = new ImageView(parent.getContext());
						rowLayout.addView(iconImage, LayoutParamsFactory.linearMargins(ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0,
								Utils.dpToPxRounded(8), 0));
						iconImage.setImageResource(i == 0 ? R.drawable.round_lock_white_18 :
								i == 3 ? R.drawable.baseline_forward_black_18 :
										i == 2 ? R.drawable.baseline_phone_android_black_18 :
												R.drawable.baseline_dns_black_18);
						iconImage.setColorFilter(ThemeColors.accentColor);
						TextView text = new TextView(parent.getContext());
						rowLayout.addView(text, LayoutParamsFactory.linear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						text.setMaxWidth(Utils.dpToPxRounded(232));
						text.setTypeface(Fonts.titleFont());
						text.setText(descriptions[i]);
						text.setTextColor(-657931);
						text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
					}
					// The frame fills the list area both ways, so the card sits in the middle of
					// the empty list.
					final RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT
					);
					frame.setLayoutParams(params);
					return new RecyclerAdapters.SectionViewHolder(frame);
				}
				case TYPE_MESSAGE:
					final MessageView v = new MessageView(parent.getContext(), false);
					v.setDelegate(new MessageListAdapter.MessageListDelegate() {
						@Override
						public void onLinkClick(String text, MessageItem item, boolean withId) {
							MessageDelegateDefaults.onMessageEditText(this, text, item, withId);
						}

						@Override
						public void showMessageOptions(MessageItem from, boolean image, View v, boolean isQuote) {
							MessageDelegateDefaults.onMessageMenu(this, from, image, v, isQuote);
						}

						@Override
						public void onSwipeMessage(float mx, MessageItem item) {
							MessageDelegateDefaults.onSwipeOffset(this, mx, item);
						}

						@Override
						public void onMessageEdit(MessageItem item) {
							MessageDelegateDefaults.onMessageDismiss(this, item);
						}

						@Override
						public void onMessageReply(MessageItem item) {
							MessageDelegateDefaults.onMessageTap(this, item);
						}

						@Override
						public void onMessageDelete(MessageItem item) {
							MessageDelegateDefaults.onMessageRemoved(this, item);
						}

						@Override
						public void onRefresh() {
							MessageDelegateDefaults.onListUpdated(this);
						}

						@Override
						public void onMessageUpdate(MessageItem from, MessageView messageView, boolean fromEdit) {
							MessageDelegateDefaults.onMessageSelect(this, from, messageView, fromEdit);
						}

						@Override
						public ArrayList getMessages() {
							return MessageDelegateDefaults.getPendingMessages(this);
						}

						// Left empty, so requests to scroll to a message do nothing on this
						// screen.
						@Override
						public void scrollToPosition(int userId) {

						}

						@Override
						public float getTextSize() {
							// The font size preference is in dp and is converted to pixels here.
							return Utils.dpToPxRounded(AppPreferences.getInstance().getFontSize());
						}

						@Override
						public void showMessageMenu(MessageItem m, ThumbnailTextHelper.PreviewItem prItem) {
							MessageDelegateDefaults.onReactionPick(this, m, prItem);
						}

						@Override
						public void onTextSelected(String path) {
							MessageDelegateDefaults.onSearchText(this, path);
						}

						@Override
						public String getHighlightedText() {
							return MessageDelegateDefaults.getSearchText(this);
						}

						@Override
						public boolean isSelectionMode() {
							return false;
						}

						@Override
						public boolean isTyping() {
							return MessageDelegateDefaults.isEditing(this);
						}

						@Override
						public boolean isMessageBlinking(long jobId) {
							return MessageDelegateDefaults.isMessageLoaded(this, jobId);
						}

						@Override
						public boolean isMessageSelected(MessageItem m) {
							return MessageDelegateDefaults.isMessagePinned(this, m);
						}

						@Override
						public boolean isMessagePending(MessageItem m) {
							return false;
						}

						@Override
						public boolean isHeaderHidden() {
							return true;
						}

						@Override
						public boolean isGrouped() {
							return false;
						}

						@Override
						public void showTextPrompt(String urlString) {
							MessageDelegateDefaults.onTextChange(this, urlString);
						}

						@Override
						public boolean hasFooter() {
							return false;
						}

						@Override
						public boolean isLoading() {
							return MessageDelegateDefaults.isScrolling(this);
						}

						@Override
						public boolean isDarkTheme() {
							return MessageDelegateDefaults.isSearchActive(this);
						}

						@Override
						public void onMessageBound(MessageView view, MessageItem msg) {
							MessageDelegateDefaults.onMessageRebind(this, view, msg);
						}

						@Override
						public void onMessageRemove(MessageItem msg) {
							MessageDelegateDefaults.onMessageLongPress(this, msg);
						}

						@Override
						public boolean isMessageHighlighted(long deviceId) {
							return MessageDelegateDefaults.isMessageRead(this, deviceId);
						}

						@Override
						public void onMessageResend(MessageItem message) {
							MessageDelegateDefaults.onMessageSwipe(this, message);
						}

						@Override
						public void onMessageLongClick(MessageItem msg, View v) {
							MessageDelegateDefaults.onMessageClickView(this, msg, v);
						}

						@Override
						public void onMessageAction(MessageItem item) {
							MessageDelegateDefaults.onMessageUnpin(this, item);
						}

						@Override
						public void runOnUi(Runnable runnable) {
							MessageDelegateDefaults.postToUi(this, runnable);
						}

						@Override
						public void onMessageClick(MessageView view, int fontSize) {
							MessageDelegateDefaults.onMessageAttached(this, view, fontSize);
						}
					});
					return new RecyclerAdapters.SectionViewHolder(v);
			}
			throw new AssertionError();
		}

		/**
		 * -1 marks a slot that does not exist for the current list; getItemCount sets all three.
		 */
		private int emptyPosition;
		private int firstMessagePosition;
		private int endPosition;
		private static final int TYPE_MESSAGE = 2;
		private static final int TYPE_EMPTY_IXLEZA = 1;
	}

	/**
	 * The close button asks for confirmation, while the decline button ends the session at once.
	 */
	private void onCloseClicked(View view) {
		showEndDialog();
	}

	/**
	 * Ends the session right away rather than leaving it to onDestroy.
	 */
	private void onEndClicked(View v) {
		if (IxlezaService.getInstance() != null) {
			IxlezaService.getInstance().endSession();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		if (getPanel().isInputShown()) {
			if (getPanel().shouldPassBackPress())
				super.onBackPressed();
			else getPanel().dismissInput(true);
		} else {
			showEndDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);

		this.getWindow().setFlags(
				524288,
				524288
		);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
		);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			KeyboardUtils.setupWindow(getWindow());
		}
		super.onCreate(savedInstanceState);
		this.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		container = new ContainerLayout(this);
		setContentView(container);
		if (isFinishing() || IxlezaService.getInstance() == null) {
			finish();
			return;
		}
		peerInfo = IxlezaService.getInstance().getPeer();
		peerFlag = IxlezaService.getInstance().getPeerFlag();
		callState = IxlezaService.getInstance().getState();
		EventBus.getInstance().addObserver(this, EventBus.sessionUpdated);
		EventBus.getInstance().addObserver(this, EventBus.closeSession);
		EventBus.getInstance().addObserver(this, EventBus.redrawViews);

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();

		initViews();
		IxlezaService.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		final IxlezaService s = IxlezaService.getInstance();
		if (s != null) {
			s.removeListener(this);
			s.endSession();
		}
		EventBus.getInstance().removeObserver(this, EventBus.sessionUpdated);
		EventBus.getInstance().removeObserver(this, EventBus.closeSession);
		EventBus.getInstance().removeObserver(this, EventBus.redrawViews);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
				|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) &&
				callState == 15) {
			final IxlezaService s = IxlezaService.getInstance();
			if (s != null) {
				s.onVolumeKeyPressed();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onResume() {
		super.onResume();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		IxlezaService s = IxlezaService.getInstance();
		if (s != null) {
			refreshState();
			s.send(true, "R");
			EventBus.getInstance().addObserver(this, EventBus.messageReceived);
			if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
		} else {
			finish();
		}
		KeyguardManager keyguardManager =
				(KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
	}

	@Override
	protected void onStop() {
		IxlezaService s = IxlezaService.getInstance();
		if (s != null) {
			refreshState();
			s.send(true, "S");
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		IxlezaService s = IxlezaService.getInstance();
		if (s != null) {
			s.send(true, "P");
		}
		EventBus.getInstance().removeObserver(this, EventBus.messageReceived);
		super.onPause();
	}

	/**
	 * Toggles the unread badge between VISIBLE and INVISIBLE, setting it only when it differs; the
	 * badge starts GONE, so the first hide also makes it INVISIBLE.
	 */
	public void setStatusVisible(boolean visible) {
		View status = getPanel().unreadBadge;
		if (visible) {
			if (status.getVisibility() != View.VISIBLE) {
				status.setVisibility(View.VISIBLE);
			}
		} else {
			if (status.getVisibility() != View.INVISIBLE) {
				status.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows only from INVISIBLE and hides only from VISIBLE, with 200 ms fades when animated. A
	 * fading-out holder stays VISIBLE until the fade ends, so a show request during the fade does
	 * nothing. Hiding also hides the unread badge, so the next count starts at 1.
	 */
	public void setScrollButtonVisible(boolean visible, boolean animate) {
		FrameLayout holder = getPanel().scrollButtonHolder;
		if (visible) {
			if (holder.getVisibility() == View.INVISIBLE) {
				holder.setVisibility(View.VISIBLE);
				if (animate) {
					holder.setAlpha(0f);
					ObjectAnimator.ofFloat(holder, "alpha", 1f).setDuration(200).start();
				}
			}
		} else {
			if (holder.getVisibility() == View.VISIBLE) {
				if (animate) {
					Animator a = ObjectAnimator.ofFloat(holder, "alpha", 0f).setDuration(200);
					a.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							holder.setVisibility(View.INVISIBLE);
							setStatusVisible(false);
						}
					});
					a.start();
				} else {
					holder.setVisibility(View.INVISIBLE);
					setStatusVisible(false);
				}
			}
		}
	}



	@Override
	public void onEvent(int id, Object... args) {
		if (id == EventBus.redrawViews) {
			container.invalidate();
			if (getPanel().inputBar != null) {
				getPanel().inputBar.emojiPanel.refreshEmojiPanel();
			}
			if (getPanel().messageList != null) {
				for (int i = 0; i < getPanel().messageList.getChildCount(); i++) {
					getPanel().messageList.getChildAt(i).invalidate();
				}
			}
		} else if (id == EventBus.closeSession) {
			finish();
		} else if (id == EventBus.messageReceived){
			// Position 0 is reported changed, and an insertion at 0 is reported only when there is
			// more than one message; with exactly one, the empty card at 0 has become that
			// message, so the change alone covers it.
			messageAdapter.notifyItemChanged(0);
			if (messageAdapter.getMessages().size() > 1) messageAdapter.notifyItemInserted(0);
			MessageItem newestMsg = IxlezaService.getInstance().getMessages().get(0);
			if(newestMsg == null) return;
			// Own messages, or any message while the newest is fully visible, scroll to the
			// bottom. Otherwise, while the scroll button shows, the badge counts up: a visible 3
			// becomes 4, and a hidden badge appears with 1. parseIntOrZero lets empty badge text
			// count as 0.
			if (newestMsg.isSentByMe() || layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
				scrollToBottom();
			}
			else if (getPanel().scrollButtonHolder.getVisibility() == View.VISIBLE){
				String newCounts = "1";
				if(getPanel().unreadBadge.getVisibility() == View.VISIBLE){
					newCounts = String.format(Locale.US, "%d", Utils.parseIntOrZero(String.valueOf(getPanel().unreadBadge.getText())) + 1);
				}else{
					setStatusVisible(true);
				}
				setStatusText(newCounts);
			}
			
		}
	}

	/**
	 * fromState is false only on the first call from initViews, where previousState is -1, and it
	 * controls whether reveal and connect animate. After the switch, updateFocusState reveals or
	 * closes, and unless the state is 10 or 11 the list area shows either chat or the status
	 * strip.
	 */
	private void refreshState() {
		waitingForPeer = false;
		boolean fromState = previousState != -1;
		switch (callState) {
			// Failure: a missing service counts as an unknown error. Incompatible and audio errors
			// toast and finish on every refresh. The remaining named errors sit behind
			// errorDialogShown, so at most one error dialog appears and its button finishes the
			// screen. Other errors finish after 1 second.
			case 4: {
				if (getPanel().statusView != null) {
					getPanel().showStatus(R.string.failed);
				}
				IxlezaService service = IxlezaService.getInstance();
				String error = service != null ? service.getLastError() : "ERROR_UNKNOWN";
				if (!TextUtils.equals(error, "ERROR_UNKNOWN")) {
					if (TextUtils.equals(error, "ERROR_INCOMPATIBLE")) {
						showToast("Incompatible");
						finish();
					} else if (TextUtils.equals(error, "ERROR_AUDIO_IO")) {
						showToast("Fail to initialize audio device");
						finish();
					} else if (errorDialogShown) {
						// The dialog for this failure is already on screen.
					} else if (TextUtils.equals(error, "ERROR_PEER_OUTDATED")) {
						errorDialogShown = true;
						DialogBuilder.create(this).setTitle(R.string.unable_to_request_ixleza).setMessage(getString(R.string._s_is_using_an_older_version_of_the_app, peerInfo.getDisplayName())).setPositiveButton("OK", this::onPeerOutdatedDismissed).setCancelable(false).show();
					} else if (TextUtils.equals(error, "ERROR_PRIVACY")) {
						errorDialogShown = true;
						DialogBuilder.create(this).setMessage(R.string.call_can_not_reach_desc).setPositiveButton(R.string.understood, this::onPrivacyDismissed).setCancelable(false).show();
					} else if (TextUtils.equals(error, "ERROR_BLOCKED")) {
						errorDialogShown = true;
						DialogBuilder.create(this).setTitle(R.string.unable_to_request_ixleza).setMessage(R.string.user_blocked_call_desc).setPositiveButton(R.string.understood, this::onBlockedDismissed).setCancelable(false).show();
					} else if (TextUtils.equals(error, "ERROR_LOCALIZED")) {
						finish();
					} else if (TextUtils.equals(error, "ERROR_UNKNOWN")) {
						showToast(getString(R.string.error_when_process));
						finish();
					} else {
						Utils.postWithDelay(this::finish, 1000);
					}
				} else {
					Utils.postWithDelay(this::finish, 1000);
				}
				break;
			}
			// Closes the screen after 200 ms.
			case 11: {
				Utils.postWithDelay(this::finish, 200);
				break;
			}
			case 12: {
				getPanel().showStatus(R.string.exchanging_secure_keys);
				break;
			}
			case 13: {
				getPanel().showStatus(R.string.waiting___);
				break;
			}
			case 14: {
				getPanel().showStatus(R.string.connecting__);
				break;
			}
			case 15: {
				waitingForPeer = true;
				break;
			}
			case 16: {
				getPanel().showStatus(R.string.waiting_for_answer);
				break;
			}
			// Shows the busy text with the peer's name, then ends the session and closes after 2
			// seconds.
			case 17: {
				getPanel().showStatusText(getString(R.string._s_is_busy, peerInfo.getDisplayName()));
				Utils.postWithDelay(this::endSessionAndFinish, 2000);
				break;
			}
			case 3:
			case 5: {
				// Connects only on entry into state 3 from another state, animated unless this is
				// the first render: going from 14 to 3 calls setConnected(true, true), while a
				// refresh that stays in 3 skips it.
				if (previousState != 3 && callState == 3) {
					container.setConnected(true, fromState);
				}
				if (callState == 5) {
					getPanel().showStatus(R.string.reconnecting___);
				}
				break;
			}
		}

		updateFocusState(waitingForPeer, fromState);

		if (callState != 10 && callState != 11) {
			if (getPanel().messageList != null) {
				// In state 3 the status strip is hidden and chat is shown or hidden as the service
				// allows; in other states the strip replaces the input bar and empty text.
				if (callState == 3) {
					getPanel().statusView.setVisibility(View.GONE);
					container.setListVisible(IxlezaService.getInstance().isChatEnabled());
				} else {
					getPanel().statusView.setVisibility(View.VISIBLE);
					getPanel().inputBar.setVisibility(View.GONE);
					getPanel().emptyText.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * True only when the latest refreshState saw state 15.
	 */
	private boolean waitingForPeer;
	/**
	 * Set when an error dialog is shown and never cleared, so one activity shows at most one such
	 * dialog.
	 */
	private boolean errorDialogShown;
	private boolean keyguardLocked;
	private User peerInfo;
	private boolean peerFlag;
	private int callState;
	private int previousState;
	private MessageAdapter messageAdapter;
	/**
	 * Time in milliseconds of the last typing notice; 0 lets the next keystroke send one at once.
	 */
	private long lastTypingTime;

	/**
	 * The positive button only finishes, and onDestroy ends the session; the negative button has
	 * no listener.
	 */
	private void showEndDialog() {
		DialogBuilder.create(this).setMessage(R.string.ixleza_end_alert_msg).setPositiveButton(R.string.end_session, this::onEndConfirmed)
				.setNegativeButton(R.string.no, null).show();
	}


}
