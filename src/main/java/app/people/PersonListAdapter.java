/*
 * Shows contacts as fixed-size cells, each with a circular avatar carrying a badge and the first
 * word of the contact's title, and passes taps to a consumer. setItems replaces the whole list
 * from a set and redraws every row. Stable ids come from each contact's user id, so those ids must
 * be unique within the list. Each holder wraps one PersonView built in code. A bind resets the
 * avatar, clears that cell's earlier Glide request, then starts a bitmap load whose result is made
 * circular and handed to the badge view.
 */
package app.people;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.widget.BadgeView;

import app.contacts.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.util.AppLog;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

class PersonListAdapter extends RecyclerView.Adapter<PersonListAdapter.PersonHolder>
{
    /**
     * Backing list whose order follows the iteration order of the set given to setItems; getItems
     * returns this live list, and changes made through it are not announced to the RecyclerView.
     */
    private final List<Contact> items = new ArrayList<>();
    private final Consumer<Contact> listener;

    PersonListAdapter(Consumer<Contact> consumer)
    {
        this.listener = consumer;
        // Stable ids let RecyclerView keep each view tied to its contact across
        // notifyDataSetChanged, which holds only if getItemId is unique per row.
        setHasStableIds(true);
    }

    @Override
    public PersonHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is ignored, so every row is a PersonView.
        return new PersonHolder(new PersonView(viewGroup.getContext()));
    }

    @Override
    public void onBindViewHolder(PersonHolder holder, int i) {
        holder.bind(items.get(i));
    }

    public List<Contact> getItems() { return this.items; }

    /**
     * Full replacement: the source is a Set, so it holds no duplicates by Contact equality, and an
     * empty set empties the list.
     */
    public void setItems(Set<Contact> people) {
        items.clear();
        items.addAll(people);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) { return items.get(i).user.getId(); }

    @Override
    public int getItemCount() { return items.size(); }

    class PersonHolder extends RecyclerView.ViewHolder
    {
        PersonView personView;

        void bind(Contact contact) { PersonView.bindPerson(this.personView, contact); }

        private void onItemClick(View view) {
            // A holder that is being removed, or whose position is not yet laid out, reports -1
            // (NO_POSITION); such taps are dropped instead of indexing the list with -1.
            if (getAdapterPosition() < 0) { return; }
            PersonListAdapter.this.listener.accept(PersonListAdapter.this.items.get(getAdapterPosition()));
        }

        PersonHolder(View view) {
            super(view);
            this.personView = (PersonView) view;
            view.setOnClickListener(v -> onItemClick(v));
        }
    }

    private static class PersonView extends LinearLayout
    {
        /**
         * A 54dp square, used both for the badge layout and as the decode size of each avatar
         * request.
         */
        public final int avatarSize = Utils.dpToPxRounded(54.0f);
        private final BadgeView avatarView;
        private final TextView labelView;
        /**
         * The request target from the latest bind, kept so the next bind can cancel it before
         * starting its own.
         */
        private CustomTarget<Bitmap> avatarTarget;

        static void bindPerson(PersonView personView, Contact contact) { personView.bindItem(contact); }

        static void applyAvatar(PersonView personView, Bitmap bitmap, String url) { personView.postAvatar(bitmap, url); }

        /**
         * Wraps the loaded bitmap in a circular drawable, hands it to the badge together with its
         * URL, and logs how long that took.
         */
        private void setAvatar(Bitmap resource, String url) {
            long st = System.currentTimeMillis();
            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), resource);
            dr.setCircular(true);
            this.avatarView.setImage(dr, url);
            postInvalidate();
            AppLog.logMessage("Update avatar took " + (System.currentTimeMillis() - st) + " ms");
        }

        private void bindItem(Contact contact) {
            String title = contact.buildTitle();
            this.avatarView.setText(title, contact.getStatus());

            // Only the first word of the title is shown under the avatar
            this.labelView.setText(title.contains(" ") ? title.split(" ")[0] : title);

            // The previous avatar is removed first, so a recycled cell does not show another
            // contact's picture while the new one loads, and shows none at all when there is no
            // URL.
            this.avatarView.setImage(null, null);
            // A load still pending for the previous contact is dropped, so its avatar never lands here.
            Glide.with(getContext()).clear(this.avatarTarget);
            // Without a URL no request is made, so the cell shows only the badge text and the
            // label.
            if (contact.getAvatarUrl() == null) return;

            RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap().load(contact.getAvatarUrl()).centerCrop();

            // The target is sized to avatarSize on both sides, so Glide decodes and center-crops
            // to a 54dp square. dontAnimate skips any transition. Storing the target here is what
            // lets the next bind clear it.
            request.dontAnimate().into(this.avatarTarget = new CustomTarget<Bitmap>(this.avatarSize, this.avatarSize)
            {
                @Override
                public void onLoadCleared(Drawable placeholder) { }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                {
                    // Uses the contact captured by this bind, so the URL passed on matches the
                    // request that produced the bitmap.
                    PersonView.applyAvatar(PersonView.this, resource, contact.getAvatarUrl());
                }
            });
        }

        /**
         * setAvatar runs in the load callback, on the main thread, so a later bind's clearing
         * always comes after it.
         */
        private void postAvatar(Bitmap resource, String url) { setAvatar(resource, url); }

        public PersonView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);

            // Badge sized to the avatar square; the label sits below it because the layout is
            // vertical and centred.
            avatarView = new BadgeView(context, avatarSize);
            addView(avatarView, LayoutParamsFactory.createLinear(avatarSize, avatarSize));

            labelView = new TextView(context);
            labelView.setTypeface(Fonts.getDefaultTypeface());
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            labelView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
            // -2 is WRAP_CONTENT on both sides, with 2dp margins at the top, left and right.
            LinearLayout.LayoutParams lp = LayoutParamsFactory.createLinear(-2, -2);
            lp.topMargin = Utils.dpToPxRounded(2.0f);
            lp.leftMargin = Utils.dpToPxRounded(2.0f);
            lp.rightMargin = Utils.dpToPxRounded(2.0f);
            // A single line ending in an ellipsis, so a long first word is cut off instead of
            // growing the cell.
            labelView.setSingleLine();
            labelView.setMaxLines(1);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            addView(labelView, lp);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Both specs are forced to EXACTLY, whatever the parent offers: width 54+4+8+16 = 82dp
            // and height 54+2+8+16 = 80dp, so every cell has the same size.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(54.0f + 4 + 8 + 16), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(54.0f + 2 + 8 + 16), MeasureSpec.EXACTLY));
        }
    }
}
