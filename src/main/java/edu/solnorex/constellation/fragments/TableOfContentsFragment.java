/*
 * Shows a book's sections as an expandable list of groups and subsections, keeps the highlighted
 * entry in step with the section the reader is on, and sends taps to the book viewer. A tap sets
 * the selection fields, marks the entry in the adapter, logs the move and tells the viewer
 * fragment to jump. A page turn goes through onPageTurned, which posts a lookup that expands the
 * matching group, collapses every other group and marks the entry. The selection fields are saved
 * with the instance state and re-applied to the adapter when the activity is re-created.
 */
package edu.solnorex.constellation.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.activities.ConstellationApplication;
import edu.solnorex.constellation.adapters.TableOfContentsExpandableListAdapter;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.eventcapture.EventCaptureSectionNavigationType;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.utils.ScreenUtil;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class TableOfContentsFragment extends RoboFragment {

    /**
     * Bundle keys under which the four selection fields below are saved and restored.
     */
    private static final String IS_GROUP_SELECTED = "isGroupSelected";
    private static final String IS_CHILD_SELECTED = "isChildSelected";
    private static final String GROUP_POSITION = "groupPosition";
    private static final String CHILD_POSITION = "childPosition";
    /**
     * Which entry is highlighted: this class sets the two flags together so at most one is true,
     * and childPosition is only read while isChildSelected is true.
     */
    private boolean isGroupSelected;
    private boolean isChildSelected;
    private int groupPosition;
    private int childPosition;

    /**
     * Filled by RoboGuice from the hosting activity's intent extras; book only goes to event
     * tracking, while bookSections feeds the adapter and the parent lookup.
     */
    @InjectExtra("Book")
    private Book book;

    @InjectExtra("BookSections")
    private List<BookSection> bookSections;

    @InjectView(R.id.expandablelist)
    private ExpandableListView expandableList;

    @Inject
    private TableOfContentsExpandableListAdapter tocExpandableListAdapter;

    @Inject
    private BookViewerFlow bookViewerFlow;

    @Inject
    private EventCaptureManager eventCaptureManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_CHILD_SELECTED, isChildSelected);
        outState.putBoolean(IS_GROUP_SELECTED, isGroupSelected);
        outState.putInt(CHILD_POSITION, childPosition);
        outState.putInt(GROUP_POSITION, groupPosition);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tableofcontents, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ConstellationApplication app = (ConstellationApplication) getActivity().getApplication();
        app.closeMenus();

        // The adapter gets its sections before it is attached, so the list has data once
        // setAdapter runs.
        tocExpandableListAdapter.setBookSections(bookSections);
        expandableList.setAdapter(tocExpandableListAdapter);
        // A null indicator hides the default expand arrow, and single choice mode lets only one
        // entry be checked at a time.
        expandableList.setGroupIndicator(null);
        expandableList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        expandableList.setOnChildClickListener(new ChildSectionNavigator());
        expandableList.setOnGroupClickListener(new GroupSectionNavigator());
        expandableList.setOnGroupExpandListener(new GroupCollapsor());

        // Highlights the section the viewer is showing as soon as the list appears.
        onPageTurned(bookViewerFlow.getCurrentBookSection());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null on first creation; only on re-creation are the saved flags read back and pushed to
        // the adapter.
        if (savedInstanceState != null){
            isGroupSelected = savedInstanceState.getBoolean(IS_GROUP_SELECTED);
            isChildSelected = savedInstanceState.getBoolean(IS_CHILD_SELECTED);
            childPosition = savedInstanceState.getInt(CHILD_POSITION);
            groupPosition = savedInstanceState.getInt(GROUP_POSITION);
            setSelection();
        }
    }

    /**
     * Group selection wins over child selection; when neither flag is set the adapter is left
     * untouched.
     */
    private void setSelection(){
        if (isGroupSelected) tocExpandableListAdapter.setGroupSelected(groupPosition);
        else if (isChildSelected) tocExpandableListAdapter.setChildSelected(groupPosition, childPosition);
    }

    private void goToSection(final BookSection selectedBookSection) {
        BookViewerFragment fragment = (BookViewerFragment) getFragmentManager().findFragmentById(R.id.bookviewerFragment);

        // The event is logged before the viewer moves, so getCurrentBookSection still supplies the
        // nav point id of the section being left.
        eventCaptureManager.trackSectionNavigation(
                book,
                EventCaptureSectionNavigationType.TableOfContentsChapters,
                fragment.getCurrentBookSection().getNavPointId(),
                selectedBookSection.getNavPointId(),
                null);

        fragment.goToSection(selectedBookSection);
    }

    public void onPageTurned(final BookSection newSection) {

        if (expandableList != null) {
            // The lookup is posted to the list's queue instead of running at once, so it runs
            // later on the UI thread; the null check skips calls made before the view has been
            // injected.
            expandableList.post(new Runnable() {
                @Override
                public void run() {
                    selectCurrentGroup(newSection);
                }
            });
        }
    }

    /**
     * With four groups and selectedGroupPosition 2, this collapses groups 0, 1 and 3.
     */
    private void collapseOtherGroups(final int selectedGroupPosition) {
        final int groupCount = tocExpandableListAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            if (i != selectedGroupPosition) {
                expandableList.collapseGroup(i);
            }
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        // While hidden, the reader may have moved, so the highlight is resynced to the current
        // section once the fragment is shown again.
        if (!hidden) {
            onPageTurned(bookViewerFlow.getCurrentBookSection());
        }
        super.onHiddenChanged(hidden);
    }

    private void selectCurrentGroup(final BookSection newSection) {
        // A null section, a section with no parent found, or a parent with no position leaves the
        // list and the selection unchanged.
        if (newSection != null) {
            final BookSection parentSection = BookSection.getParentSection(bookSections, newSection);
            if (parentSection != null) {
                // These locals shadow the fields of the same name, so the fields are written
                // through this.
                final Integer groupPosition = BookSection.getPosition(bookSections, parentSection);
                Integer childPosition = BookSection.getSubsectionPosition(parentSection, newSection);
                if (groupPosition != null) {
                    // A null child position selects the group itself; if the lookups give group 2
                    // and child 1, the child flag is set, group 2 is expanded, all other groups
                    // are collapsed and child 1 of group 2 is marked.
                    if(childPosition == null) {
                        isGroupSelected = true;
                        isChildSelected = false;
                        this.groupPosition = groupPosition;
                    }
                    else {
                        isGroupSelected = false;
                        isChildSelected = true;
                        this.groupPosition = groupPosition;
                        this.childPosition = childPosition;
                    }
                    expandableList.expandGroup(groupPosition);
                    collapseOtherGroups(groupPosition);
                    setSelection();
                }
            }
        }
    }

    private class GroupSectionNavigator implements ExpandableListView.OnGroupClickListener {
        @Override
        public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
            isChildSelected = false;
            isGroupSelected = true;
            TableOfContentsFragment.this.groupPosition = groupPosition;

            tocExpandableListAdapter.setGroupSelected(groupPosition);
            BookSection selectedBookSection = (BookSection) tocExpandableListAdapter.getGroup(groupPosition);
            goToSection(selectedBookSection);

            // On screens smaller than large, a group with no subsections closes the contents with
            // a back press after navigating, while a group with children stays open so a
            // subsection can be picked.
            if (!ScreenUtil.isLargeSizeOrLarger(getActivity())) {
                if (tocExpandableListAdapter.getChildrenCount(groupPosition) == 0) {
                    getActivity().onBackPressed();
                }
            }
            // Returning false lets the list still run its default expand or collapse on the tapped
            // group.
            return false;
        }
    }

    private class GroupCollapsor implements ExpandableListView.OnGroupExpandListener {
        @Override
        public void onGroupExpand(final int groupPosition) {
            // Runs on every expansion, whether from a tap or from selectCurrentGroup, so only the
            // newly expanded group stays open.
            collapseOtherGroups(groupPosition);
        }
    }

    private class ChildSectionNavigator implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
            isChildSelected = true;
            isGroupSelected = false;
            TableOfContentsFragment.this.groupPosition = groupPosition;
            TableOfContentsFragment.this.childPosition = childPosition;

            tocExpandableListAdapter.setChildSelected(groupPosition, childPosition);
            BookSection selectedBookSection = (BookSection) tocExpandableListAdapter.getChild(groupPosition, childPosition);
            goToSection(selectedBookSection);

            // On small screens a subsection tap always leaves the contents after navigating.
            if (!ScreenUtil.isLargeSizeOrLarger(getActivity())) {
                getActivity().onBackPressed();
            }

            // True marks the click as handled, so the list does no further default handling.
            return true;
        }
    }
}
