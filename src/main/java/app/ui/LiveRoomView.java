/*
 * A card view renders one Profile: a title, a hosted-by line, the host avatar at top right, up to
 * three participant avatars at bottom left with a "+N" badge, and a join button at bottom right.
 * While isLive holds, it also draws four animated bars, then a row of counters and icons.
 * setBrivovia stores the profile, starts the avatar loads and requests layout. onMeasure builds
 * every text Layout and measures children, onLayout positions children and records the drawing
 * offsets, and onDraw and dispatchDraw paint text, bars and badge. onLayout and onDraw read
 * layouts that only onMeasure creates, and all three return early, or fall back to the default,
 * while the profile is null. While live, onDraw invalidates itself after each frame so the bars
 * keep moving.
 */
package app.ui;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EllipsizedLayouts;
import com.cyvevo.ondjoss.widget.CircleImageView;

import brivovia.Profile;

import java.util.Locale;

import app.chat.message.User;

import app.session.ChatManager;

import app.settings.AppPreferences;

import app.util.AvatarUtils;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

@SuppressLint("ViewConstructor")
public class LiveRoomView extends ViewGroup {

    private final ImageView hostAvatar;
    /**
     * Three fixed slots. setBrivovia shows as many as the profile has ids, and it hides the rest
     * with GONE.
     */
    private final ImageView[] avatars = new ImageView[3];
    private final TextView joinButton;
    private final RectF barRect = new RectF();
    private final boolean compact;
    private final TextPaint titlePaint;
    private final TextPaint subPaint;
    private final ForegroundColorSpan hostSpan;
    /**
     * Built once in the constructor at exactly the measured width of the live string, so it fits
     * on one line without an ellipsis.
     */
    private final Layout liveLayout;

    private Profile brivovia;

    /**
     * These four text layouts are rebuilt by each onMeasure that has a profile, and they stay null
     * until the first such pass.
     */
    private Layout titleLayout;
    private Layout hostLayout;
    private Layout countLayout;
    private Layout viewersLayout;
    private Layout extraLayout;
    private int titleX;
    private int titleY;
    private int hostX;
    private int hostY;
    /**
     * Set in onMeasure when depth exceeds the three avatar slots; dispatchDraw draws the badge
     * only while it is true.
     */
    private boolean hasOverflow;
    private int overflowX;
    private int overflowY;
    /**
     * Animation state: lastFrameTime holds the last elapsedRealtime seen by onDraw, animPhase runs
     * from 0 toward 1 inside a frame, and animFrame cycles 0 to 7.
     */
    private long lastFrameTime;
    private float animPhase;
    private int animFrame;

    /**
     * Static, so every instance shares one paint, which the first constructor to run creates and
     * configures.
     */
    private static TextPaint overflowPaint;

    public LiveRoomView(Context context, boolean compact) {
        super(context);
        this.compact = compact;

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTypeface(Fonts.bold());
        // Title text is 15dp in compact mode and 18dp otherwise, and compact mode also limits the
        // title to one line in onMeasure.
        titlePaint.setTextSize(Utils.dpToPxRounded(compact ? 15 : 18));
        subPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        subPaint.setTypeface(Fonts.light());
        subPaint.setTextSize(Utils.dpToPxRounded(13));
        if (overflowPaint == null) {
            overflowPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            overflowPaint.setColor(0xffffffff);
            overflowPaint.setTypeface(Fonts.bold());
            overflowPaint.setTextSize(Utils.dpToPxRounded(11));
            overflowPaint.setTextAlign(Paint.Align.CENTER);
        }
        hostSpan = new ForegroundColorSpan(ThemeColors.resolve(ThemeColors.LIVE_COLOR));

        String liveString = context.getString(R.string.brivovia_live);
        int liveWidth = (int) Math.ceil(subPaint.measureText(liveString));
        liveLayout = EllipsizedLayouts.createLayout(liveString, subPaint, liveWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END, liveWidth, 1);

        hostAvatar = new CircleImageView(context);
        addView(hostAvatar);
        ((CircleImageView) hostAvatar).setBorderWidth(Utils.dpToPxRounded(0));
        ((CircleImageView) hostAvatar).setBorderColor(0xffffffff);
        ((CircleImageView) hostAvatar).setImageResource(R.drawable.splash_logo);
        for (int i = 0; i < avatars.length; i++) {
            CircleImageView avatar = new CircleImageView(context);
            avatars[i] = avatar;
            addView(avatar);
            avatar.setBorderWidth(Utils.dpToPxRounded(compact ? 1 : 2));
            avatar.setBorderColor(0xffffffff);
            avatar.setImageResource(R.drawable.avatar);
        }
        joinButton = new MaterialButton(context);
        addView(joinButton);
        joinButton.setTypeface(Fonts.bold());
        joinButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        joinButton.setText(R.string.brivovia_item_join_now);
        joinButton.setGravity(Gravity.CENTER);
        joinButton.setAllCaps(false);
        ((MaterialButton) joinButton).setCornerRadius(Utils.dpToPxRounded(8));

        // ViewGroups skip onDraw by default; without this call, the title, host line and live bars
        // would never be painted.
        setWillNotDraw(false);
        // Colours are set here and set again at the start of every onDraw, so theme colour changes
        // show on the next draw.
        updateColors();
        joinButton.setOnClickListener(this::onJoinClick);
    }

    protected void onLiveClick(LiveRoomView view) {
    }

    private boolean isLive() {
        // The profile counts as live only when its width field is 0; this decides whether bars and
        // counters are drawn and whether redrawing continues.
        return brivovia != null && brivovia.width == 0;
    }

    public boolean isHost() {
        return brivovia != null && brivovia.posX == AppPreferences.getInstance().getCurrentUserVersion();
    }

    private void onJoinClick(View view) {
        onLiveClick(this);
    }

    private void loadHostAvatar() {
        if (brivovia == null) {
            return;
        }
        // The host's user comes from the profile's posX field.
        loadAvatar(ChatManager.getInstance().getUser(brivovia.posX), hostAvatar);
    }

    private void loadAvatars() {
        if (brivovia == null) {
            return;
        }
        for (int i = 0; i < avatars.length; i++) {
            ImageView avatar = avatars[i];
            // Slot i shows only when ids has more than i entries. With two ids, slots 0 and 1 load
            // avatars, and slot 2 is cleared and set GONE; onMeasure and onLayout stop at the
            // first slot that is not visible.
            if (brivovia.ids.size() > i) {
                avatar.setVisibility(VISIBLE);
                loadAvatar(ChatManager.getInstance().getUser(brivovia.ids.get(i)), avatar);
            } else {
                Glide.with(this).clear(avatar);
                avatar.setVisibility(GONE);
            }
        }
    }

    private void loadAvatar(User person, ImageView avatar) {
        if (brivovia == null) {
            return;
        }
        // An 80dp placeholder built from name and colour shows first and stays if the picture URL
        // is blank.
        Bitmap drawable = AvatarUtils.createAvatar(person.getDisplayName(), person.color, Utils.dpToPxRounded(80));
        // Clearing cancels any earlier request for this ImageView, so a slower previous load
        // cannot replace the new avatar.
        Glide.with(this).clear(avatar);
        avatar.setImageBitmap(drawable);
        if (!Utils.isBlank(person.getPictureUrl())) {
            Glide.with(this)
                    .load(person.getPictureUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(avatar);
        }
    }

    private void updateColors() {
        titlePaint.setColor(ThemeColors.resolve(ThemeColors.TITLE_COLOR));
        subPaint.setColor(ThemeColors.resolve(ThemeColors.SUB_COLOR));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The badge is drawn after the children so it sits on top. It is a white 16dp-radius
        // circle, then a filled circle 2dp smaller inside it, which leaves a ring. The text is
        // depth minus 3, so depth 7 gives "+4". overflowPaint centres the text horizontally, and
        // the 3dp shift moves the baseline down toward the circle's middle.
        if (hasOverflow) {
            int r = Utils.dpToPxRounded(16);
            float cx = (float) overflowX + (float) r;
            float cy = (float) overflowY + (float) r;
            Paint paint = ThemeColors.paint;
            paint.setColor(0xffffffff);
            canvas.drawCircle(cx, cy, (float) r, paint);
            paint.setColor(0xff455a64);
            canvas.drawCircle(cx, cy, (float) (r - Utils.dpToPxRounded(2)), paint);
            canvas.drawText("+" + (brivovia.depth - avatars.length), cx, cy + (float) Utils.dpToPxRounded(3), overflowPaint);
        }
    }

    public Profile getBrivovia() {
        return brivovia;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (brivovia == null) {
            return;
        }

        updateColors();
        float dx, dy1, dy2;
        long time = SystemClock.elapsedRealtime();
        // The step is capped at 17ms, so a long gap between draws advances the animation by at
        // most one short step instead of jumping. The same cap applies to the very first draw,
        // when lastFrameTime is still 0.
        long dt = time - lastFrameTime;
        if (dt > 17) {
            dt = 17;
        }
        lastFrameTime = time;
        boolean needNewFrame = false;
        if (isLive()) {
            int yOff = Utils.dpToPxRounded(7);
            int xOff = Utils.dpToPxRounded(5);
            // Half-heights of the four animated bars for the current frame
            switch (animFrame) {
                // Each case interpolates from its start values to its end values as animPhase goes
                // from 0 to 1. dy1 drives the bars whose left edges sit 1dp left of xOff and 7dp
                // right of it, and dy2 drives the bars at 5dp left and 3dp right, so neighbouring
                // bars alternate. In cases 1 through 7, each case starts where the previous one
                // ended. For example, case 0 ends with dy2 1dp and dy1 7dp, and case 1 starts
                // there.
                case 0 -> {
                    dx = (float) Utils.dpToPxRounded(4) - (float) Utils.dpToPxRounded(3) * animPhase;
                    dy1 = (float) Utils.dpToPxRounded(1) + (float) Utils.dpToPxRounded(6) * animPhase;
                    dy2 = dx;
                }
                case 1 -> {
                    dx = (float) Utils.dpToPxRounded(1) + (float) Utils.dpToPxRounded(6) * animPhase;
                    dy1 = (float) Utils.dpToPxRounded(7) - (float) Utils.dpToPxRounded(6) * animPhase;
                    dy2 = dx;
                }
                case 2 -> {
                    dx = (float) Utils.dpToPxRounded(7) - (float) Utils.dpToPxRounded(6) * animPhase;
                    dy1 = (float) Utils.dpToPxRounded(1) + (float) Utils.dpToPxRounded(3) * animPhase;
                    dy2 = dx;
                }
                case 3 -> {
                    dx = (float) Utils.dpToPxRounded(1) + (float) Utils.dpToPxRounded(3) * animPhase;
                    dy1 = (float) Utils.dpToPxRounded(4) - (float) Utils.dpToPxRounded(3) * animPhase;
                    dy2 = dx;
                }
                case 4 -> {
                    dx = (float) Utils.dpToPxRounded(4) - (float) Utils.dpToPxRounded(3) * animPhase;
                    dy1 = (float) Utils.dpToPxRounded(1) + (float) Utils.dpToPxRounded(6) * animPhase;
                    dy2 = dx;
                }
                case 5 -> {
                    dx = (float) Utils.dpToPxRounded(1) + (float) Utils.dpToPxRounded(6) * animPhase;
                    dy1 = (float) Utils.dpToPxRounded(7) - (float) Utils.dpToPxRounded(6) * animPhase;
                    dy2 = dx;
                }
                case 6 -> {
                    dx = (float) Utils.dpToPxRounded(7) - (float) Utils.dpToPxRounded(6) * animPhase;
                    dy1 = (float) Utils.dpToPxRounded(1) + (float) Utils.dpToPxRounded(6) * animPhase;
                    dy2 = dx;
                }
                default -> {
                    dx = (float) Utils.dpToPxRounded(1) + (float) Utils.dpToPxRounded(4) * animPhase;
                    dy1 = (float) Utils.dpToPxRounded(7) - (float) Utils.dpToPxRounded(6) * animPhase;
                    dy2 = dx;
                }
            }

            Paint paint = ThemeColors.paint;
            paint.setColor(ThemeColors.BARS_COLOR);
            // Every bar is 2dp wide and centred vertically on yOff, stretching dy1 or dy2 above
            // and below it.
            barRect.set((float) xOff - (float) Utils.dpToPxRounded(1), (float) yOff - dy1,
                        (float) xOff + (float) Utils.dpToPxRounded(1), (float) yOff + dy1);
            canvas.drawRoundRect(barRect, (float) Utils.dpToPxRounded(1), (float) Utils.dpToPxRounded(1), paint);
            barRect.set((float) xOff - (float) Utils.dpToPxRounded(5), (float) yOff - dy2,
                        (float) xOff - (float) Utils.dpToPxRounded(3), (float) yOff + dy2);
            canvas.drawRoundRect(barRect, (float) Utils.dpToPxRounded(1), (float) Utils.dpToPxRounded(1), paint);
            barRect.set((float) xOff + (float) Utils.dpToPxRounded(3), (float) yOff - dy2,
                        (float) xOff + (float) Utils.dpToPxRounded(5), (float) yOff + dy2);
            canvas.drawRoundRect(barRect, (float) Utils.dpToPxRounded(1), (float) Utils.dpToPxRounded(1), paint);
            barRect.set((float) xOff + (float) Utils.dpToPxRounded(7), (float) yOff - dy1,
                        (float) xOff + (float) Utils.dpToPxRounded(9), (float) yOff + dy1);
            canvas.drawRoundRect(barRect, (float) Utils.dpToPxRounded(1), (float) Utils.dpToPxRounded(1), paint);

            float kAnimDur = 400;
            // Each of the eight frames lasts 400ms of elapsed time, so a full cycle takes 3.2s.
            // With dt capped at 17ms, one draw advances the phase by at most 0.0425. Once the
            // phase passes 1, it restarts at 0 and any remainder is dropped.
            animPhase += (float) dt / kAnimDur;
            if (animPhase >= 1f) {
                animPhase = 0f;
                animFrame++;
                if (animFrame >= 8) {
                    animFrame = 0;
                }
            }

            canvas.save();
            // The counter row starts 11dp right of xOff, past the bars, at the top of the view.
            canvas.translate(xOff + (float) Utils.dpToPxRounded(11), 0f);
            int colorOld = subPaint.getColor();
            // liveLayout draws with subPaint's current colour, so swapping the colour in briefly
            // paints the live label in the bar colour. Restoring it keeps the count and viewer
            // text in the theme sub colour.
            subPaint.setColor(paint.getColor());
            liveLayout.draw(canvas);
            subPaint.setColor(colorOld);
            canvas.translate(liveLayout.getWidth() + (float) Utils.dpToPxRounded(6), 0f);
            Drawable liveIcon = ThemeColors.ICON_LIVE;
            liveIcon.draw(canvas);
            canvas.translate(liveIcon.getIntrinsicWidth(), 0f);
            countLayout.draw(canvas);
            // Each item is placed by translating past the previous item's width plus a small gap,
            // so the row follows the measured text widths set in onMeasure.
            canvas.translate(countLayout.getWidth() + (float) Utils.dpToPxRounded(4), 0f);
            Drawable viewersIcon = ThemeColors.ICON_VIEWERS;
            viewersIcon.draw(canvas);
            canvas.translate(viewersIcon.getIntrinsicWidth() + (float) Utils.dpToPxRounded(1), 0f);
            viewersLayout.draw(canvas);
            // extraLayout exists only when onMeasure found bit 1 set in flags.
            if (extraLayout != null) {
                canvas.translate(viewersLayout.getWidth() + (float) Utils.dpToPxRounded(3), 0f);
                Drawable extraIcon = ThemeColors.ICON_EXTRA;
                extraIcon.draw(canvas);
                canvas.translate(extraIcon.getIntrinsicWidth(), 0f);
                extraLayout.draw(canvas);
            }
            canvas.restore();
            // Ending with invalidate keeps onDraw running frame after frame for as long as the
            // profile stays live.
            needNewFrame = true;
        }

        canvas.save();
        {
            canvas.save();
            canvas.translate(titleX, titleY);
            titleLayout.draw(canvas);
            canvas.restore();
            canvas.save();
            canvas.translate(hostX, hostY);
            hostLayout.draw(canvas);
            canvas.restore();
        }
        canvas.restore();

        if (needNewFrame) {
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (brivovia == null) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        hostAvatar.layout(width - hostAvatar.getMeasuredWidth(), 0, width, hostAvatar.getMeasuredHeight());
        // The join button is right-aligned, and its bottom edge sits 3dp below the view's bottom.
        joinButton.layout(width - joinButton.getMeasuredWidth(), height - joinButton.getMeasuredHeight() + Utils.dpToPxRounded(3),
                          width, height + Utils.dpToPxRounded(3));
        int x = 0;
        // All avatar slots share the bottom row, placed by the height of slot 0.
        int y = height - avatars[0].getMeasuredHeight();
        for (ImageView avatar : avatars) {
            if (avatar.getVisibility() != VISIBLE) {
                break;
            }
            avatar.layout(x, y, x + avatar.getMeasuredWidth(), height);
            // Each next avatar starts two thirds of a width later, so neighbours overlap. With
            // 32px avatars the step is 32*2/3 = 21, giving x = 0, 21, 42, and overflowX ends at
            // 63, so the badge overlaps the last avatar in the same way.
            x += avatar.getMeasuredWidth() * 2 / 3;
        }
        overflowX = x;
        overflowY = y;
        titleX = getPaddingLeft();
        titleY = Utils.dpToPxRounded(18);
        hostX = titleX;
        // The host line starts 8dp below the bottom of the title layout, matching the gap counted
        // in onMeasure.
        hostY = titleY + titleLayout.getHeight() + Utils.dpToPxRounded(8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (brivovia == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        hasOverflow = brivovia.depth > avatars.length;
        // The spec size is used whatever the spec mode is.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int avatarSize = Utils.dpToPxRounded(32);
        int hostSize = Utils.dpToPxRounded(compact ? 40 : 48);
        hostAvatar.measure(MeasureSpec.makeMeasureSpec(hostSize, MeasureSpec.EXACTLY),
                           MeasureSpec.makeMeasureSpec(hostSize, MeasureSpec.EXACTLY));
        // The join button may take up to the full width, but its height is fixed at exactly 39dp.
        joinButton.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                           MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(39), MeasureSpec.EXACTLY));
        for (View avatar : avatars) {
            // Slots hidden by loadAvatars are skipped, because onLayout stops at the first slot
            // that is not visible.
            if (avatar.getVisibility() == VISIBLE) {
                avatar.measure(MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY),
                               MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY));
            }
        }
        // The title width leaves room for the host avatar plus a gap of 8dp, or 16dp when not
        // compact.
        int titleWidth = width - hostSize - Utils.dpToPxRounded(compact ? 8 : 16);
        String title = brivovia.bio;
        titleLayout = EllipsizedLayouts.createLayout(title, titlePaint, titleWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END,
                                   titleWidth, compact ? 1 : 4);

        // The hosted-by line may run 20dp wider than the title, reaching under the host avatar.
        int hostTextWidth = titleWidth + Utils.dpToPxRounded(20);
        User hostP = ChatManager.getInstance().getUser(brivovia.posX);
        String host = getResources().getString(R.string.brivovia_hosted_by_pref);
        // The label is the prefix, a space, and then "you" when isHost holds or the host's display
        // name otherwise. hostSpan colours only the prefix characters.
        String hostName = host + " " + (isHost() ? getResources().getString(R.string.you) : hostP.getDisplayName());
        SpannableStringBuilder hostLabel = SpannableStringBuilder.valueOf(hostName);
        hostLabel.setSpan(hostSpan, 0, host.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hostLayout = EllipsizedLayouts.createLayout(hostLabel, subPaint, hostTextWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END,
                                  hostTextWidth, 1);

        // The first counter comes from height and always ends with a bullet. The second comes from
        // depth, and it gets a bullet only when flag bit 1 is set, because only then does the
        // distance item follow it.
        String countString = String.format(Locale.US, "%d •", brivovia.height);
        int countWidth = (int) Math.ceil(subPaint.measureText(countString));
        countLayout = EllipsizedLayouts.createLayout(countString, subPaint, countWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END,
                                   countWidth, 1);

        String countStr;
        if ((brivovia.flags & 1) != 0)
        {
            countStr = String.format(Locale.US, "%d •", brivovia.depth);
        } else {
            countStr = String.format(Locale.US, "%d", brivovia.depth);
        }
        int countWidth2 = (int) Math.ceil(subPaint.measureText(countStr));
        viewersLayout = EllipsizedLayouts.createLayout(countStr, subPaint, countWidth2, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END,
                                       countWidth2, 1);

        extraLayout = null;
        if ((1 & brivovia.flags) != 0) {
            // The distance text comes from ratioZ through Utils.formatDistance, and it is measured
            // to its exact width like the other counters.
            String extraStr = Utils.formatDistance(brivovia.ratioZ);
            int countWidth3 = (int) Math.ceil(subPaint.measureText(extraStr));
            extraLayout = EllipsizedLayouts.createLayout(extraStr, subPaint, countWidth3, Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END,
                                       countWidth3, 1);
        }

        // The height sums an 18dp top offset, the title, an 8dp gap, the host line, 16dp (20dp
        // when not compact) and the 32dp avatar row. At density 1, a 50px title and a 17px host
        // line give 18+50+8+17+20+32 = 145px when not compact.
        int height = Utils.dpToPxRounded(18) + titleLayout.getHeight() + Utils.dpToPxRounded(8) + hostLayout.getHeight() +
                     Utils.dpToPxRounded((compact ? 0 : 4) + 16) + Utils.dpToPxRounded(32);
        setMeasuredDimension(width, height);
    }

    public void setBrivovia(Profile brivovia) {
        this.brivovia = brivovia;
        // The avatar loads run before measuring, and requestLayout then makes onMeasure rebuild
        // every text layout for the new profile.
        loadHostAvatar();
        loadAvatars();
        requestLayout();
    }

}
