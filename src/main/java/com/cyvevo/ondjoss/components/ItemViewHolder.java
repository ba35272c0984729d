package com.cyvevo.ondjoss.components;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for a row view that binds itself.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
