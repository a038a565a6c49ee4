/*
 * Shows mItems, the rows left after filtering, while mOriginalItems holds the full list. The
 * Filter keeps rows whose text starts with the typed text, ignoring case. It remembers that text
 * in the static sConstraint, which every adapter instance shares. Android runs performFiltering on
 * a worker thread and publishResults on the UI thread, which then swaps mItems and redraws.
 */
package com.galtatix.homecloud.filemanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the file list. Filters the rows by the text typed into the list.
 */
public class IconifiedTextListAdapter extends BaseAdapter implements Filterable {

	private static final int SELECTED_COLOR = 0x6033b5e5;

	// text typed into the list last, applied again when the list is refreshed while filtered
	private static CharSequence sConstraint;

	private Context mContext;
	private List<IconifiedText> mOriginalItems = new ArrayList<IconifiedText>();
	/**
	 * Both start as the same empty list until setListItems or a filter runs.
	 */
	private List<IconifiedText> mItems = mOriginalItems;

	public IconifiedTextListAdapter(Context context) {
		mContext = context;
	}

	public void setListItems(List<IconifiedText> lit, boolean filter) {
		mOriginalItems = lit;
		mItems = lit;
		// When filter is set, the last typed text is applied to the new list. Otherwise it is
		// forgotten, so a later refresh shows everything.
		if (filter && sConstraint != null) {
			getFilter().filter(sConstraint);
		} else {
			sConstraint = null;
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.filelist_item, parent, false);
		}
		IconifiedText it = mItems.get(position);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(it.getIcon());
		((TextView) view.findViewById(R.id.text)).setText(it.getText());
		((TextView) view.findViewById(R.id.info)).setText(it.getInfo());
		// Set on every call because a reused view keeps the previous row's background.
		view.setBackgroundColor(it.isSelected() ? SELECTED_COLOR : Color.TRANSPARENT);
		return view;
	}

	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				sConstraint = constraint;
				List<IconifiedText> result = new ArrayList<IconifiedText>();
				String prefix = constraint == null ? "" : constraint.toString().toLowerCase();
				// Iterates a copy because setListItems may replace the list on the UI thread in
				// the meantime. A prefix of "do" keeps "Downloads" but not "My docs".
				for (IconifiedText it : new ArrayList<IconifiedText>(mOriginalItems)) {
					if (it.getText().toLowerCase().startsWith(prefix)) {
						result.add(it);
					}
				}
				FilterResults results = new FilterResults();
				results.values = result;
				results.count = result.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mItems = (List<IconifiedText>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
