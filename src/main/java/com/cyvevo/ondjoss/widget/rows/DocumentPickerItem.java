/*
 * Renders one row of a document list in two modes: bind shows a ChatMessage file with its icon,
 * size, date and download state, and bindWithQuery shows a picker DocumentItem with an optional
 * checkbox and the search match highlighted in its name. Child views are looked up in
 * onFinishInflate, so both bind methods need a row inflated from its layout. While attached, the
 * row listens for DOWNLOAD_PROGRESS and fills its progress bar for the bound message. Selection
 * shows through the activated state, which the background reacts to, and animateSelection flips
 * between the file icon and the checkbox with FlipListener.
 */
package com.cyvevo.ondjoss.widget.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.Pair;
import com.cyvevo.ondjoss.components.util.ExtensionMapper;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.db.entity.ChatMessage;
import com.cyvevo.ondjoss.ui.chat.document.DocumentItem;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FileFormatter;
import com.cyvevo.ondjoss.utils.ThemeColors;

import java.text.DateFormat;
import java.util.Set;

public class DocumentPickerItem extends FrameLayout implements EventBus.EventListener {
    
    private ImageButton extensionButton;
    private TextView    titleView;
    private TextView    subtitleView;
    private CheckBox    checkBox;
    private ProgressBar progressBar;
    
    /**
     * Set only by bind; onEvent compares incoming progress against it, so a row never passed to
     * bind ignores download events.
     */
    private ChatMessage document;
    private Delegate    delegate;
    
    public DocumentPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Taps on the icon run the row's own click listener, so the icon and the row act the same.
     */
    private void onExtensionClick(View v) {
        callOnClick();
    }
    
    private void applyRippleBackground() {
        // A state list uses the first entry whose states match, so the activated entry comes first
        // to keep selected rows in the selected color, and the empty state set, which matches
        // anything, has to stay last.
        int selectedColor = ThemeColors.resolve(ThemeColors.SELECTED_BACKGROUND);
        
        StateListDrawable background = new StateListDrawable();
        
        background.addState(new int[]{android.R.attr.state_activated},
                            new ColorDrawable(selectedColor));
        
        // From Lollipop on, the default entry is a ripple in the selected color over the
        // unselected color; older versions get a plain pressed color instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable effect = new RippleDrawable(ColorStateList.valueOf(selectedColor),
                                                 new ColorDrawable(ThemeColors.resolve(ThemeColors.UNSELECTED_BACKGROUND)),
                                                 new ColorDrawable(selectedColor));
            
            background.addState(new int[]{}, effect);
        } else {
            background.addState(new int[]{android.R.attr.state_pressed},
                                new ColorDrawable(selectedColor));
            
            background.addState(new int[]{},
                                new ColorDrawable(ThemeColors.resolve(ThemeColors.UNSELECTED_BACKGROUND)));
        }
        
        ViewCompat.setBackground(this, background);
    }
    
    public void bind(ChatMessage document, DateFormat dateFormat) {
        this.document = document;
    
        titleView.setText(document.getFileName());
    
        String formattedSize     = FileFormatter.formatSize(document.getFileSize());
        String formattedDate     = dateFormat.format(document.getDate());
        String formattedSubtitle = formattedSize + " \u2022 " + formattedDate;
        subtitleView.setText(formattedSubtitle);
    
        String extension = document.getExtension();
        // The extension is mapped to a mime type, with an empty string when the lookup finds
        // nothing, and the mime type then picks an icon resource and a tint color.
        String mimeType = (String) ExtensionMapper.ofNullable(extension).orElse("");
        
        Pair<Integer, Integer> resPair = FileFormatter.getFileIcon(mimeType);
        
        extensionButton.setImageResource(resPair.getFirst());
        // The tint lands on the background mutated in onFinishInflate, so it changes only this
        // row.
        extensionButton.getBackground()
                       .setColorFilter(resPair.getSecond(), PorterDuff.Mode.SRC_IN);
        
        
        // With no URL the icon is replaced; if a download is running, the close icon and an
        // indeterminate bar are shown and the method returns early, so the bar stays until
        // DOWNLOAD_PROGRESS makes it determinate.
        if (DimenUtils.isEmpty(document.getUrl())) {
            extensionButton.setImageResource(2131230987);
            
            
            if (document.isDownloading()) {
                extensionButton.setImageResource(R.drawable.ic_close_white_24dp);
                progressBar.setVisibility(VISIBLE);
                progressBar.setIndeterminate(true);
            
                return;
            }
        }
        
        // Reached when a URL exists or no download is running, so a recycled row never keeps a
        // stale bar.
        progressBar.setVisibility(GONE);
    }
    
    public void bindWithQuery(DocumentItem item, DateFormat dateFormat, String query, boolean checked) {

        // delegate must already be set, since isSelectionMode is read without a null check.
        if (delegate.isSelectionMode()) {
            checkBox.setVisibility(VISIBLE);
            extensionButton.setVisibility(INVISIBLE);
            checkBox.setChecked(checked);
        } else {
            checkBox.setVisibility(INVISIBLE);
            extensionButton.setVisibility(VISIBLE);
            // Outside selection mode the box is forced unchecked, so the row is not activated and
            // isChecked returns false whatever the checked argument says.
            checkBox.setChecked(false);
        }

        setActivated(checkBox.isChecked());

        titleView.setText(item.name);
    
        // item.extension must be non-null; e.g. pdf becomes PDF at the start of the subtitle.
        String itemExtension       = item.extension.toUpperCase();
        String formattedSize       = FileFormatter.formatSizeCompact(item.size);
        String formattedDate       = dateFormat.format(item.date);
    
        String formattedSubtitle   = itemExtension + " \u2022 " +
                                     formattedSize + " \u2022 " +
                                     formattedDate;
    
        subtitleView.setText(formattedSubtitle);

        // Only the first case-insensitive match is colored: name Report.pdf with query port finds
        // index 2 in report.pdf and spans characters 2 to 6. query must be non-null, and an empty
        // one matches at 0 with a zero-length span, so the title stays plain.
        if (!DimenUtils.isEmpty(item.name) &&
            item.name.toLowerCase().contains(query.toLowerCase())) {
            Spannable nameSpannable = new SpannableString(item.name);
            int       start         = item.name.toLowerCase()
                                               .indexOf(query.toLowerCase());
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ThemeColors.HIGHLIGHT);

            nameSpannable.setSpan(colorSpan, start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(nameSpannable);
        }

        Pair<Integer, Integer> resPair = FileFormatter.getFileIcon(item.mimeType);

        extensionButton.setImageResource(resPair.getFirst());
        extensionButton.getBackground().setColorFilter(resPair.getSecond(), PorterDuff.Mode.SRC_IN);
    }
    
    public boolean isChecked() {
        return checkBox.isChecked();
    }
    
    public boolean isProgressShowing() {
        return progressBar.getVisibility() == VISIBLE;
    }
    
    public void animateSelection(boolean selected) {
        // Returns at once when the checkbox visibility already matches the target, so repeated
        // calls do not restart the flip; otherwise the visible view shrinks to 20% over 150 ms and
        // FlipListener brings the other one in.
        if (selected && checkBox.getVisibility() == VISIBLE ||
            (!selected && checkBox.getVisibility() == INVISIBLE)) {
            return;
        }
        
        View fromView = selected ? extensionButton : checkBox;
        View toView   = selected ? checkBox : extensionButton;
        
        fromView.animate()
                .scaleX(0.2f)
                .scaleY(0.2f)
                .setListener(new FlipListener(this, fromView, toView))
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(150)
                .start();
    }
    
    @Override
    protected void onAttachedToWindow() {
        // Subscribes only while attached; onDetachedFromWindow removes the same id.
        super.onAttachedToWindow();
        EventBus.getInstance()
                .subscribe(this, EventBus.DOWNLOAD_PROGRESS);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance()
                .unsubscribe(this, EventBus.DOWNLOAD_PROGRESS);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // These lookups must run before any bind call, which uses the views without null checks.
        extensionButton = findViewById(R.id.extension_iv);
        titleView       = findViewById(R.id.title_tv);
        subtitleView    = findViewById(R.id.subtitle_tv);
        checkBox = findViewById(R.id.check_box);
        progressBar = findViewById(R.id.progress_bar);
        
        // Mutating gives this row its own copy of the background state, so the per-file tint set
        // in bind does not spread to other views sharing the same drawable.
        extensionButton.getBackground()
                       .mutate();
        extensionButton.setOnClickListener(this::onExtensionClick);
        
        // In light theme the text colors from the layout stay as they are.
        if (!DataManager.getInstance().isLightThemeEnabled()) {
            subtitleView.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_SECONDARY));
            titleView.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
        }
        
        applyRippleBackground();
    }
    
    public void setChecked(boolean checked) {
        // Does nothing when the box already has that state; otherwise the activated state follows
        // the box, which switches the background to the selected color.
        if (checked == checkBox.isChecked()) {
            return;
        }

        checkBox.setChecked(checked);
        setActivated(checkBox.isChecked());
    }
    
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.DOWNLOAD_PROGRESS) {
            ChatMessage message = (ChatMessage) args[0];
            
            // Drops progress for any other message, and any update once the bound message is no
            // longer downloading.
            if (document == null || message.getId() != document.getId() ||
                                    !document.isDownloading()) {
                return;
            }
    
            // The fraction becomes whole percent by truncation, e.g. 0.437 becomes 43, and the bar
            // leaves the indeterminate mode that bind set.
            float progress = ((int) (((float) args[1]) * 100f));
            progressBar.setIndeterminate(false);
            progressBar.setProgress((int) progress);
        }
    }
    
    /**
     * Only isSelectionMode is called within this class.
     */
    public interface Delegate {
        void onSelectionChanged(Set<DocumentItem> items);
        void onItemClick(DocumentItem item, int pos);
        void onItemLongClick(DocumentItem item, int pos);
        boolean isSelectionMode();
    }
}
