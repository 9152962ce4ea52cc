/*
 * Renders search results as a flat list of non-clickable header items and result rows,
 * highlighting the row at the selected position. setData swaps the list without redrawing;
 * setItemSelected records the position and triggers the redraw.
 */
package edu.solnorex.constellation.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.infrastructure.SearchListItem;
import edu.solnorex.constellation.utils.CollectionsUtil;

import java.util.List;

public class SearchResultAdapter extends android.widget.BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<SearchListItem> results;

	/**
	 * Starts at 0, so position 0 gets the selection background until setItemSelected is called.
	 */
	private int selectedItem;
	@Inject
	public SearchResultAdapter(LayoutInflater layoutInflater) {
		this.layoutInflater = layoutInflater;
		this.results = CollectionsUtil.newList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchListItem item = this.getItem(position);

		View rowUi;
		// convertView is never reused: each call inflates a fresh header or row layout.
		if (item.isHeader()) {
			rowUi = layoutInflater.inflate(R.layout.search_result_header, null);
			((TextView) rowUi.findViewById(R.id.searchResultHeaderText)).setText(item.getContent());
		} else {
			rowUi = layoutInflater.inflate(R.layout.search_result_row, null);
			if(position ==(selectedItem)){
				rowUi.setBackgroundResource(R.drawable.selection_arrow);
			} else {
				rowUi.setBackgroundResource(R.drawable.child_edge_shadow);
			}
			((TextView) rowUi.findViewById(R.id.searchResultContent)).setText(item.getContent());
			// The match count is written only when positive; otherwise the layout's own text
			// stays.
			if(item.getNumMatches() > 0) {
				((TextView)rowUi.findViewById(R.id.searchResultCount)).setText(Integer.toString((item.getNumMatches())));
			}
		}

		// take out padding from the row UI.
		rowUi.setPadding(0, 0, 0, 0);

		return rowUi;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header items report disabled, so they can't be clicked or selected.
		if (this.getItem(position).isHeader()) {
			return false;
		}
		return super.isEnabled(position);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return results == null ? 0 : results.size();
	}

	@Override
	public SearchListItem getItem(int position) {
		return results == null ? null : results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Doesn't notify the list, so new results appear on the next redraw, such as the one
	 * setItemSelected triggers.
	 */
	public void setData(List<SearchListItem> results) {
		this.results = results;
	}

	/**
	 * Empties the list object held here, which is the same one passed to setData.
	 */
	public void clear() {
		this.results.clear();
	}

	public void setItemSelected(int position) {
		this.selectedItem = position;
		this.notifyDataSetChanged();
	}

}
