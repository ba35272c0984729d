/*
 * Drives a RecyclerView of four fixed rows: a languages row, its description header, a themes row
 * and its description header. Row text and enabled state are read from a SettingsSource on every
 * bind, and a click reports the row's adapter position to an ItemClickListener. Positions serve as
 * identifiers, which the presenter compares against TYPE_LANGUAGES and TYPE_THEMES.
 */
package app.settings2;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.IconListItemView;

import app.ui.SectionHeaderView;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	static final int TYPE_LANGUAGES;

	static final int TYPE_THEMES;
	private static final int TYPE_LANGUAGES_HEADER;

	private static final int TYPE_THEMES_HEADER;
	private static int itemCount;

	private final ItemClickListener listener;

	private final SettingsSource source;

	public SettingsAdapter(ItemClickListener listener, SettingsSource source) {
		this.listener = listener;
		this.source = source;
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	@Override
	public int getItemViewType(int i) {
		// View type 1 is a header and 2 a clickable row, so positions 1 and 3 are headers and 0
		// and 2 are rows.
		return (i == TYPE_LANGUAGES_HEADER || i == TYPE_THEMES_HEADER) ? 1 : 2;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {

		if (h.getItemViewType() == 1) {
			SectionHeaderView headerView = (SectionHeaderView) h.itemView;
			headerView.setText(headerView.getResources().getString(i == TYPE_LANGUAGES_HEADER ? R.string.room_setting_lang_desc : R.string.room_setting_themes_desc));
		} else {
			IconListItemView view = (IconListItemView) h.itemView;

			String first;
			String second;
			boolean isLoading;
			// Any row other than languages is treated as themes, which holds because only
			// positions 0 and 2 are rows.
			if (i == TYPE_LANGUAGES) {
				first = view.getResources().getString(R.string.languages);
				isLoading = source.isLanguagesLoading();
				if (!isLoading) {
					second = source.getLanguagesText();
				} else {
					second = AppShell.getLocalizedString(R.string.loading);
				}
			} else {
				first = view.getResources().getString(R.string.brivovia_themes);
				isLoading = source.isThemesLoading();
				if (!isLoading) {
					second = source.getThemesText();
				} else {
					second = AppShell.getLocalizedString(R.string.loading);
				}
			}
			// A null text, such as when nothing is selected, falls back to the undefined label,
			// and the row is disabled while its data loads.
			view.bindWithoutIcon(first, second != null ? second : AppShell.getLocalizedString(R.string.undefined), false);
			view.setEnabled(!isLoading);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 1) {
			return new ItemViewHolder(new SectionHeaderView(parent.getContext()));
		}
		IconListItemView listItem = new IconListItemView(parent.getContext(), false);
		// The position is read at click time, so the listener receives the row's current adapter
		// position.
		return new ItemViewHolder(listItem) {
			{
				listItem.setOnClickListener(v -> onClick(v));
			}

			private void onClick(View v) {
				getListener(SettingsAdapter.this).onItemClicked(getAdapterPosition());
			}
		};
	}

	public interface ItemClickListener {
		void onItemClicked(int i);
	}

	public interface SettingsSource {
		String getLanguagesText();

		String getThemesText();

		boolean isLanguagesLoading();

		boolean isThemesLoading();
	}


	static {
		// positions: languages row, its description, themes row, its description
		int nextItem = 0;
		// Assigned in order, this gives languages 0, its header 1, themes 2, its header 3, and an
		// item count of 4.
		TYPE_LANGUAGES = nextItem++;
		TYPE_LANGUAGES_HEADER = nextItem++;
		TYPE_THEMES = nextItem++;
		TYPE_THEMES_HEADER = nextItem++;
		itemCount = nextItem;
	}

	private static ItemClickListener getListener(SettingsAdapter settingsAdapter) {
		return settingsAdapter.listener;
	}
}
