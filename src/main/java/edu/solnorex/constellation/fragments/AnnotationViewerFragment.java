/*
 * Shows a book's notes and highlights as an expandable list grouped by the adapter, filtered by
 * six colour toggles. The toggles are three note colours and three highlight colours. Each
 * FilterImage toggle rebuilds the list through updateAnnotations and then posts a
 * FilterClickedEvent. This fragment handles that event itself, as it does the update, delete and
 * last-item events, but only between onResume and onPause. The adapter also keeps the note-editing
 * toolbar state, which click and long-click handlers open and close. It is closed on pause and
 * when the toolbar is closed without the keyboard. Group open or closed state is kept by group
 * name in groupOpen, so later filter expansion can respect it.
 */
package edu.solnorex.constellation.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.activities.ConstellationApplication;
import edu.solnorex.constellation.adapters.AnnotationsExpandableListAdapter;
import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.events.AnnotationClickedEvent;
import edu.solnorex.constellation.events.DeleteAnnotationEvent;
import edu.solnorex.constellation.events.FilterClickedEvent;
import edu.solnorex.constellation.events.LastItemClickedEvent;
import edu.solnorex.constellation.events.UpdateAnnotationsEvent;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.models.AnnotationsDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class AnnotationViewerFragment extends RoboFragment {

	/**
	 * Indices 0 to 2 are note filters and 3 to 5 are highlight filters, so FILTER_NOTE_MAX (3) is
	 * both the note count and the first highlight index. FILTER_IMAGE_MAX (6) sizes the filters
	 * and annotationColor arrays.
	 */
	private static final int FILTER_NOTE_ORANGE = 0;
	private static final int FILTER_NOTE_BLUE = 1;
	private static final int FILTER_NOTE_GREEN = 2;
	private static final int FILTER_NOTE_MAX = 3;
	private static final int FILTER_HIGHLIGHT_YELLOW = 3;
	private static final int FILTER_HIGHLIGHT_PINK = 4;
	private static final int FILTER_HIGHLIGHT_GREEN = 5;
	private static final int FILTER_IMAGE_MAX = 6;


	@Inject private AnnotationsDb annotationsDb;
	@Inject private AnnotationsExpandableListAdapter annotationExpandableListAdapter;
	@Inject private Bus eventBus;
	@Inject private BookViewerFlow bookViewerFlow;

	@InjectExtra("Book") private Book book;
	@InjectExtra("BookSections") private List<BookSection> bookSections;
	@InjectView(R.id.annotationViewerList) private ExpandableListView expandableList;
	@InjectView(R.id.filterNoteOrange) private ImageView filterNoteOrange;
	@InjectView(R.id.filterNoteBlue) private ImageView filterNoteBlue;
	@InjectView(R.id.filterNoteGreen) private ImageView filterNoteGreen;
	@InjectView(R.id.filterHighlightYellow) private ImageView filterHighlightYellow;
	@InjectView(R.id.filterHighlightGreen) private ImageView filterHighlightGreen;
	@InjectView(R.id.filterHighlightPink) private ImageView filterHighlightPink;
	@InjectView(R.id.fragmentBackground) private View fragmentBackground;
	@InjectView(R.id.noAnnotationsText) private TextView noAnnotationsText;
	private FilterImage[] filters = new FilterImage[FILTER_IMAGE_MAX];
	private String[] annotationColor = new String[FILTER_IMAGE_MAX];
	/**
	 * Keyed by the adapter's group object cast to String; a group never expanded or collapsed has
	 * no entry and counts as closed.
	 */
	private HashMap<String, Boolean> groupOpen = new HashMap<String, Boolean>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The fragment registers here and unregisters in onPause, so bus events posted while
		// paused are not received.
		eventBus.register(this);
		// Runs after onViewCreated has already set the adapter, so every group present at resume
		// is opened.
		expandList();
	}


	@Override
	public void onPause() {
		super.onPause();
		// Editing is ended before unregistering, so an open note editor does not outlive the
		// visible fragment.
		if (annotationExpandableListAdapter.getEditing()) annotationExpandableListAdapter.stopEditingNote(false);
		eventBus.unregister(this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.annotationviewer, container, false);
	}


	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ConstellationApplication app = (ConstellationApplication)getActivity().getApplication();
		app.closeMenus();

		filters[FILTER_NOTE_ORANGE] = new FilterImage(filterNoteOrange, R.drawable.filter_note_orange_on, R.drawable.filter_note_orange_off, true);
		filters[FILTER_NOTE_BLUE] = new FilterImage(filterNoteBlue, R.drawable.filter_note_blue_on, R.drawable.filter_note_blue_off, true);
		filters[FILTER_NOTE_GREEN] = new FilterImage(filterNoteGreen, R.drawable.filter_note_green_on, R.drawable.filter_note_green_off, true);
		filters[FILTER_HIGHLIGHT_YELLOW] = new FilterImage(filterHighlightYellow, R.drawable.filter_hl_yellow_on, R.drawable.filter_hl_yellow_off, true);
		filters[FILTER_HIGHLIGHT_PINK] = new FilterImage(filterHighlightPink, R.drawable.filter_hl_pink_on, R.drawable.filter_hl_pink_off, true);
		filters[FILTER_HIGHLIGHT_GREEN] = new FilterImage(filterHighlightGreen, R.drawable.filter_hl_green_on, R.drawable.filter_hl_green_off, true);

		this.annotationColor[FILTER_NOTE_ORANGE] = "rgba(255,230,138,1.0)";
		this.annotationColor[FILTER_NOTE_BLUE] = "rgba(212,241,255,1.0)";
		this.annotationColor[FILTER_NOTE_GREEN] = "rgba(215,255,143,1.0)";
		this.annotationColor[FILTER_HIGHLIGHT_YELLOW] = "rgba(254,255,160,1.0)";
		this.annotationColor[FILTER_HIGHLIGHT_PINK] = "rgba(254,223,254,1.0)";
		this.annotationColor[FILTER_HIGHLIGHT_GREEN] = "rgba(227,255,176,1.0)";

		// The list is filled before the adapter is attached. All six filters start on, so at first
		// every note and highlight whose colour matches one of the six strings is shown.
		updateAnnotations();
		expandableList.setAdapter(annotationExpandableListAdapter);
		expandableList.setGroupIndicator(null);

		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// While a note is being edited, tapping a row only closes the toolbar and does not
				// open the annotation. Returning false leaves the click to the list's default
				// handling.
				if (annotationExpandableListAdapter.getEditing()) {
					annotationExpandableListAdapter.closeToolbar(true, true);
				
				} else {
					Annotation annotation = (Annotation)annotationExpandableListAdapter.getChild(groupPosition, childPosition);
					eventBus.post(new AnnotationClickedEvent(annotation));
				}
				
				return false;
			}
		});

		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				boolean consumed = false;

				// A group tap during editing is consumed, which stops the list from expanding or
				// collapsing that group.
				if (annotationExpandableListAdapter.getEditing()) {
					annotationExpandableListAdapter.closeToolbar(true, true);
					consumed = true;
				}

				return consumed;
			}
		});

		expandableList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,long id) {
				boolean isLocked = bookViewerFlow.isEditingLocked();

				// When editing is locked, returning false leaves the long press unconsumed.
				if (isLocked) return false;

				boolean consumed = false;
				// The row id is read as a packed position. Its type, group and child are decoded
				// from it below.
				long packedPosition = id;

				// Only note rows (tag 0) open the edit toolbar
				if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
				  && view.getTag() != null 
				  && (Long)view.getTag() == Annotation.ANNOTATION_TYPE_NOTE) {
					
					int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
					int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
					int numChildrenInGroup = annotationExpandableListAdapter.getChildrenCount(groupPosition);
					Annotation annotation = (Annotation)annotationExpandableListAdapter.getChild(groupPosition, childPosition);
					// With 3 children in a group, childPosition 2 gives the last-row flag true and
					// childPosition 1 gives false.
					AnnotationsExpandableListAdapter.EditItem editItem = annotationExpandableListAdapter.new EditItem(view, annotation, groupPosition, childPosition);

					// Both branches close any open toolbar and then open one on this row. They
					// differ only in the first argument passed to closeToolbar, which depends on
					// whether editing was already in progress.
					if (!annotationExpandableListAdapter.getEditing()) {
						annotationExpandableListAdapter.closeToolbar(false, true);
						annotationExpandableListAdapter.openToolbar(
								view, 
								groupPosition,
								childPosition,
								(childPosition == numChildrenInGroup-1),
								editItem);
					} else {
						annotationExpandableListAdapter.closeToolbar(true, true);
						annotationExpandableListAdapter.openToolbar(
								view, 
								groupPosition, 
								childPosition, 
								(childPosition == numChildrenInGroup-1),
								editItem);
					}

					consumed = true;
				}

				return consumed;
			}
		});

		expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				String group = (String)annotationExpandableListAdapter.getGroup(groupPosition);
				groupOpen.put(group, true);
			}
		});

		expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {

				String group = (String)annotationExpandableListAdapter.getGroup(groupPosition);
				groupOpen.put(group, false);
			}
		});
     }


	public AnnotationsExpandableListAdapter.EditItem getEditItem() {
		return annotationExpandableListAdapter.getEditItem();
	}


	public void closeToolbarNoKeyboard() {
		if (annotationExpandableListAdapter.getEditing()) annotationExpandableListAdapter.closeToolbar(true, false);
	}

	// Expands every group so the list starts open
	private void expandList() {

		// The count is read once; groups added later are not expanded until the next resume.
		int count = annotationExpandableListAdapter.getGroupCount();
		for(int x=0;x<count;x++)
			expandableList.expandGroup(x);
	}


	@Subscribe public void onUpdateAnnotationEvent(UpdateAnnotationsEvent ev) {
		updateAnnotations();
	}


	@Subscribe public void onFilterClickedEvent(FilterClickedEvent ev) {
		if (ev.getToggledOn()) expandGroup(ev.getFilterType());
	}


	@Subscribe public void onLastItemToolbarOpen(LastItemClickedEvent ev) {
        // The selection is posted to the list's queue, so it runs after the current event has been
        // handled. It then selects the last row, at index getCount() - 1.
        expandableList.post(new Runnable() {
            @Override public void run() {
                expandableList.setSelection(expandableList.getCount() - 1);
            }
        });
    }


	@Subscribe public void onDeleteAnnotationClicked(DeleteAnnotationEvent e) {
		handleDeleteAnnotation(e.getAnnotation());
	}


	/**
	 * Runs after a filter is switched on. For each group it scans the children in order: when the
	 * group is marked open, or a child's colour equals filterType, the group is expanded and the
	 * scan stops. Each non-matching child before that collapses the group again. Example: a closed
	 * group whose children are blue then orange, with the orange filter turned on, is collapsed at
	 * the first child and expanded at the second. A group with no children is left as it is.
	 */
	private void expandGroup(String filterType) {
		
		for (int i = 0; i < annotationExpandableListAdapter.getGroupCount(); ++i) {
			final String group = (String)annotationExpandableListAdapter.getGroup(i);

			for (int j = 0; j < annotationExpandableListAdapter.getChildrenCount(i); ++j) {
				String htmlColor = ((Annotation)annotationExpandableListAdapter.getChild(i, j)).getHTMLColor();
				boolean isGroupOpen = Boolean.TRUE.equals(groupOpen.get(group));

				// filterType comes from FilterImage.getAnnotationHTMLType. A group expands on a
				// match only if that string is identical, ignoring case, to the colour stored on
				// the annotation.
				if (isGroupOpen || htmlColor.equalsIgnoreCase(filterType)) {
					expandableList.expandGroup(i);
					break;
				} else {
					expandableList.collapseGroup(i);
				}
			}
		}
	}


	/**
	 * Re-reads every annotation of the current book, keeps the ones that pass the active filters
	 * and hands them to the adapter with the book sections. When none pass, the empty-state text
	 * replaces the list, but the adapter still gets the empty list.
	 */
	public void updateAnnotations() {
		List<Annotation> results = annotationsDb.fetchAnnotationsPerBook(book);
		List<Annotation> filteredResults = filterAnnotations(results);

		if (filteredResults.size() == 0) {
			noAnnotationsText.setVisibility(TextView.VISIBLE);
			expandableList.setVisibility(ExpandableListView.GONE);
		
		} else {
			noAnnotationsText.setVisibility(TextView.GONE);
			expandableList.setVisibility(ExpandableListView.VISIBLE);
		}

		annotationExpandableListAdapter.setAnnotationList(bookSections, filteredResults);
		annotationExpandableListAdapter.notifyDataSetChanged();
	}


	/**
	 * An annotation is kept when its type matches the filter's half (note or highlight) and its
	 * colour equals that filter's entry in annotationColor. The six type and colour pairs are all
	 * different, so an annotation can pass at most one filter and is added at most once. Example:
	 * a highlight with colour rgba(254,223,254,1.0) passes only while index 4, the pink highlight
	 * filter, is on. Output keeps the database order.
	 */
	private List<Annotation> filterAnnotations(List<Annotation> results) {
		List<Annotation> filterList = new ArrayList<Annotation>();

		for (Annotation annotation : results) {

			for (int i = 0; i < FILTER_IMAGE_MAX; ++i)

				if (filters[i].isToggledOn()) {
					boolean isNote = (i < FILTER_NOTE_MAX);
					long type = (isNote ? Annotation.ANNOTATION_TYPE_NOTE : Annotation.ANNOTATION_TYPE_HIGHLIGHT);

					if (annotation.getType() == type && annotation.getHTMLColor().equalsIgnoreCase(annotationColor[i])) {
						filterList.add(annotation);
					}
				}
		}

		return filterList;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		
		// Hiding the fragment cancels any selection and closes menus in the book viewer; showing
		// it again does nothing extra here.
		if (hidden) {
			bookViewerFlow.cancelSelection();
			bookViewerFlow.closeMenus();
		}
		
		super.onHiddenChanged(hidden);
	}
	

	private void handleDeleteAnnotation(final Annotation annotation) {
		// Both dialog buttons share this listener; only the positive button deletes. The type then
		// chooses between the highlight and note delete calls, and the adapter's expanded view is
		// reset with a null view and -1 positions.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (annotation.getType() == Annotation.ANNOTATION_TYPE_HIGHLIGHT) {
						bookViewerFlow.deleteHighlight(annotation);
					} else if (annotation.getType() == Annotation.ANNOTATION_TYPE_NOTE) {
						bookViewerFlow.deleteNote(annotation);
					}
                    annotationExpandableListAdapter.setViewExpanded(null, -1, -1);
				}
			}
		};

		// The dialog is built on the book viewer's activity. Its message is chosen by type:
		// highlights get the highlight prompt, and every other type gets the note prompt.
		AlertDialog.Builder builder = new AlertDialog.Builder(bookViewerFlow.getActivity());
		builder.setMessage(getString(annotation.getType() == Annotation.ANNOTATION_TYPE_HIGHLIGHT ?
         R.string.areYouSureHighlight : R.string.areYouSureNote))
               .setPositiveButton(getString(R.string.yes), listener)
		       .setNegativeButton(getString(R.string.no), listener)
		       .show();
	}
	
	

	/**
	 * A filter toggle: an ImageView whose background swaps between an on and an off drawable,
	 * holding the colour string used to match annotations and expand groups.
	 */
	class FilterImage {
		private ImageView image;
		private String filterType;
		private int toggledOnImage;
		private int toggledOffImage;
		private boolean toggledOn;
		
		public FilterImage(ImageView image, int toggledOnImage, int toggledOffImage, boolean toggledOn) {
			this.image = image;
			this.toggledOnImage = toggledOnImage;
			this.toggledOffImage = toggledOffImage;
			this.toggledOn = toggledOn;
			// The colour is derived from the on-drawable, so a drawable not listed in
			// getAnnotationHTMLType leaves filterType null.
			filterType = getAnnotationHTMLType(toggledOnImage);

			this.image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The toggle first rebuilds the list through updateAnnotations. The event
					// posted after it then expands groups for the new filtering, and only when the
					// filter was switched on.
					toggleImage();
					eventBus.post(new FilterClickedEvent(filterType, isToggledOn()));
				}
			});
		}

		
		public String getFilterType() {
			return filterType;
		}
		

		/**
		 * Sets the background for the opposite state, flips the flag, then refilters. The list
		 * therefore always reflects the new state.
		 */
		public void toggleImage() {
			
			if (toggledOn) {
				image.setBackgroundResource(toggledOffImage);
			
			} else {
				image.setBackgroundResource(toggledOnImage);
			}
			
			toggledOn = !toggledOn;
			updateAnnotations();
		}


		public boolean isToggledOn() {
			return toggledOn;
		}

		
		/**
		 * The strings must stay identical to the matching annotationColor entries, since both
		 * filtering and group expansion compare annotation colours against them.
		 */
		private String getAnnotationHTMLType(int image) {
			String htmlColor = null;

		
			switch (image) {
      case R.drawable.filter_note_orange_on:
        htmlColor = "rgba(255,230,138,1.0)";
        break;

      case R.drawable.filter_note_blue_on:
        htmlColor = "rgba(212,241,255,1.0)";
        break;

      case R.drawable.filter_note_green_on:
        htmlColor = "rgba(215,255,143,1.0)";
        break;

      case R.drawable.filter_hl_yellow_on:
        htmlColor = "rgba(254,255,160,1.0)";
        break;

      case R.drawable.filter_hl_pink_on:
        htmlColor = "rgba(254,223,254,1.0)";
        break;

      case R.drawable.filter_hl_green_on:
        htmlColor = "rgba(227,255,176,1.0)";
        break;
			}

			return htmlColor;
		}
	}
}
