/*
 * Backs a two-level table of contents: groups are top-level book sections and children are their
 * sub-sections. One selection is tracked at a time, either a group or a child. setGroupSelected
 * and setChildSelected each set one flag, clear the other, store the positions and redraw, and the
 * view methods choose each row's background from that state. setBookSections must be called before
 * the list queries the adapter.
 */
package edu.solnorex.constellation.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.BookSection;

import java.util.List;

public class TableOfContentsExpandableListAdapter extends BaseExpandableListAdapter {

    private LayoutInflater layoutInflater;
    private List<BookSection> bookSections;
    private boolean isGroupSelected;
    /**
     * The two flags are never both true after a setter has run; before either setter runs, both
     * are false and nothing is highlighted.
     */
    private boolean isChildSelected;
    /**
     * Shared by both kinds of selection; childPosition matters only while isChildSelected is true.
     */
    private int groupPosition;
    private int childPosition;

    @Inject
    public TableOfContentsExpandableListAdapter(LayoutInflater layoutInflater) {
		this.layoutInflater = layoutInflater;
	}

	public void setBookSections(List<BookSection> bookSections) {
		this.bookSections = bookSections;
	}

	/**
	 * Returns null when there are no sections; otherwise the positions index straight into the
	 * lists.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return bookSections.size() > 0 ? bookSections.get(groupPosition).getSubSections().get(
				childPosition) : null;
	}

	/**
	 * Ids are plain positions, the same ids hasStableIds reports as stable.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	BookSection section = (BookSection) getChild(groupPosition, childPosition);
    	View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.toc_section_row, null);
        }

        // A child is highlighted only when both its group and child positions match the stored
        // selection.
        if(isChildSelected && this.groupPosition == groupPosition && this.childPosition == childPosition){
            view.setBackgroundResource(R.drawable.selection_arrow);
        } else {
            view.setBackgroundResource(R.drawable.child_edge_shadow);
        }

        TextView text = (TextView) view.findViewById(R.id.toc_section);
        text.setText(section.getTitle());

		// take out padding from the row UI.
		view.setPadding(0, 0, 0, 0);
        return view;
    }

	/**
	 * Zero when there are no sections at all.
	 */
	public int getChildrenCount(int groupPosition) {
		return bookSections.size() > 0 ? bookSections.get(groupPosition).getSubSections().size()
				: 0;
	}

	public Object getGroup(int groupPosition) {
		return bookSections.size() > 0 ? bookSections.get(groupPosition) : null;
	}

	public int getGroupCount() {
		return bookSections.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		BookSection section = (BookSection) getGroup(groupPosition);
		View view = convertView;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.toc_chapter_row, null);
        }

        // A group stays unhighlighted while one of its children is the selection, because
        // isGroupSelected is then false.
        if (isGroupSelected && this.groupPosition == groupPosition) {
            view.setBackgroundResource(R.drawable.selection_arrow);
        } else {
            view.setBackgroundResource(R.drawable.edge_shadow);
        }

        TextView text = (TextView) view.findViewById(R.id.toc_chapter);
        text.setText(section.getTitle());

		// take out padding from the row UI.
		view.setPadding(0, 0, 0, 0);
        return view;
    }

    public void setChildSelected(int groupPosition, int childPosition) {
        this.isChildSelected = true;
        this.isGroupSelected = false;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        this.notifyDataSetChanged();
    }

    public void setGroupSelected(int groupPosition) {
        this.isGroupSelected = true;
        this.isChildSelected = false;
        this.groupPosition = groupPosition;
        // childPosition keeps its old value here, but the child highlight ignores it while
        // isChildSelected is false.
        this.notifyDataSetChanged();
    }

	public boolean hasStableIds() {
		return true;
	}

	public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Every sub-section row can be selected.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
