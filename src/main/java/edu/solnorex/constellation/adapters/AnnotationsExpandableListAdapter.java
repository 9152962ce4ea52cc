/*
 * Groups a book's annotations under the titles of the sections they belong to and shows them in an
 * expandable list, with one group row per section and one child row per annotation. Each child row
 * has a toolbar that slides open or shut with an animation. The adapter remembers at most one open
 * toolbar in expandedItem and at most one note being edited in editItem, both keyed by group and
 * child position. Because rows are recycled, getChildView re-applies both states to whatever view
 * now shows a position, and it skips rebinding while the animating flag is set. Toolbar buttons
 * send color changes and note text to BookViewerFlow, and post delete and last-item events on the
 * injected bus; setAnnotationList must run before the list asks for groups or children.
 */
package edu.solnorex.constellation.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.Annotation;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.events.DeleteAnnotationEvent;
import edu.solnorex.constellation.events.LastItemClickedEvent;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.utils.KeyBoardUtil;
import edu.solnorex.constellation.utils.ScreenUtil;
import edu.solnorex.constellation.utils.ToolbarCloseAnimation;
import edu.solnorex.constellation.utils.ToolbarOpenAnimation;

import java.util.ArrayList;
import java.util.List;

public class AnnotationsExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Parallel lists: the list at index i of annotationList holds the annotations of the section
	 * titled sectionNameList.get(i).
	 */
	private List<String> sectionNameList;
	private List<List<Annotation>> annotationList;
	
	private LayoutInflater layoutInflater;
	private Context context;
	// if any of the annotations have been expanded keep track of it
	private ExpandedItem expandedItem;
	/**
	 * True from startEditingNote until stopEditingNote.
	 */
	private boolean editing = false;
	/**
	 * Raised while a toolbar open or close animation runs; getChildView returns rows unchanged
	 * while it is true.
	 */
	private boolean animating = false;
	/**
	 * The note currently shown in an EditText, or null; only the row at its group and child
	 * position shows the editor.
	 */
	private EditItem editItem;
	
	@Inject private Bus eventBus;
	@Inject BookViewerFlow bookViewerFlow;
	
	/**
	 * Guice field-injects eventBus and bookViewerFlow after this constructor returns, so they
	 * cannot be used here. expandedItem is still null, so setViewExpanded(null, -1, -1) collapses
	 * nothing and just starts with no open toolbar.
	 */
	@Inject
	public AnnotationsExpandableListAdapter(Context context, LayoutInflater layoutInflater) {
		this.layoutInflater = layoutInflater;
		this.context = context;
		setViewExpanded(null, -1, -1);
	}

	public EditItem getEditItem(){
		return editItem;
	}
	
	public boolean getEditing(){
		return this.editing;
	}
	/**
	 * Groups the annotations by the title of the book section they belong to.
	 */
	public void setAnnotationList(List<BookSection> sectionList, List<Annotation> annotations){
		// Both lists are rebuilt from scratch. Groups appear in the order their first annotation
		// is met, and annotations keep their input order within a group. Example: annotations in
		// sections A, B, A give sectionNameList [A, B] and annotationList [[first, third],
		// [second]].
		sectionNameList = new ArrayList<String>();
		annotationList = new ArrayList<List<Annotation>>();

		for (Annotation annotation : annotations) {
			BookSection section = BookSection.getSectionByNavPointId(sectionList, annotation.getNavPointId()); 
			// find the list that we need to add to
			if (!sectionNameList.contains(section.getTitle())){
				sectionNameList.add(section.getTitle());
			}
			
			int index = sectionNameList.indexOf(section.getTitle());
			// A new title is always appended last, so its index equals annotationList.size() and
			// exactly one list is added; for a title already seen, its list exists and nothing is
			// added.
			if (annotationList.size() < index + 1){
				annotationList.add(new ArrayList<Annotation>());
			}
			
			annotationList.get(index).add(annotation);
		}
	}
		
	/**
	 * Passing a null view first hides the previously open toolbar at once, without animation, and
	 * then forgets it. A non-null view replaces the record without touching the old toolbar.
	 */
	public void setViewExpanded(View view, int group, int child){
		if (view == null){
			if (expandedItem != null){
				activateToolbar(expandedItem.getToolbar(), false);
			}
		}
		if (view != null){
			this.expandedItem = new ExpandedItem(view, group, child);
		} else {
			this.expandedItem = null;
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return annotationList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	/**
	 * Slides the toolbar inside row parent open over 500 ms. The expanded state is recorded only
	 * when the animation ends with the toolbar visible. When item is non-null and no note is being
	 * edited, that note is put into editing once the toolbar is open; the calls in this class pass
	 * null.
	 */
	public void openToolbar(final View parent, final int groupPosition, final int childPosition, final boolean isLastChild, final EditItem item){
		final View toolbar = parent.findViewById(R.id.annotationToolbar);
		if (toolbar != null){
			ToolbarOpenAnimation toolbarOpenAnimation = new ToolbarOpenAnimation(toolbar, 500);
			toolbarOpenAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if (toolbar != null){
						if (toolbar.getVisibility() == View.VISIBLE){
							setViewExpanded(toolbar, groupPosition, childPosition);
							((ImageView)parent.findViewById(R.id.expandIcon)).setImageResource(R.drawable.ic_collapse);
							//check last one
							if (groupPosition == getGroupCount() - 1 && isLastChild){
								// Posted only for the last child of the last group.
								eventBus.post(new LastItemClickedEvent());
							}
							if (item != null && !editing){
								startEditingNote(item.getParent(), item.getAnnotation(), item.getGroup(), item.getChild());
							}
						}
						animating = false;
						notifyDataSetChanged();
					}
					animating = false;
				}
			});
			// Raised before the animation starts, so that any refresh during it leaves rows
			// untouched. onAnimationEnd lowers it and calls notifyDataSetChanged, which rebinds
			// every row with the new expanded state.
			animating = true;
			toolbar.setAnimation(toolbarOpenAnimation);
			toolbar.startAnimation(toolbarOpenAnimation);
		}
	}
	
	/**
	 * Slides the open toolbar shut over 250 ms and does nothing if none is open. When the
	 * animation ends, the expand icon is reset and setViewExpanded(null, ...) hides the toolbar
	 * and clears the record. If closeEditor is true and a note is being edited, stopEditingNote
	 * then gets toggleKeyboard as its argument, which decides whether the text is saved and the
	 * keyboard hidden.
	 */
	public void closeToolbar(final boolean closeEditor, final boolean toggleKeyboard){
		if (expandedItem != null && expandedItem.getToolbar() != null){	
			ToolbarCloseAnimation toolbarCloseAnimation = new ToolbarCloseAnimation(expandedItem.getToolbar(), 250);
			toolbarCloseAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Unlike openToolbar, the flag is raised here, when the animation actually
					// begins.
					animating = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
			
					// The record is read again because it may have changed while the animation
					// ran. When a click switches rows, this shorter close animation normally ends
					// before the 500 ms open one, so the old record is cleared before the new one
					// is set.
					if (expandedItem != null){
						if (expandedItem.getToolbar() != null){
							((ImageView)((View)expandedItem.getToolbar().getParent()).findViewById(R.id.expandIcon)).setImageResource(R.drawable.ic_expand);
							setViewExpanded(null, -1, -1);
							if (closeEditor){
								if (editing){
									stopEditingNote(toggleKeyboard);
								}
							}	
							animating = false;
							notifyDataSetChanged();
						}
					}
					animating = false;
				}
			});
			expandedItem.getToolbar().setAnimation(toolbarCloseAnimation);
			expandedItem.getToolbar().startAnimation(toolbarCloseAnimation);	
		}
	}
	
	/**
	 * Shows or hides a toolbar at once. Its layout params are cast to LinearLayout.LayoutParams,
	 * so its parent must be a LinearLayout, and that parent must also hold the expand icon. A
	 * hidden toolbar gets a bottom margin of -58 dp, converted to pixels by ScreenUtil.
	 */
	private void activateToolbar(View toolbar, boolean active){
		ImageView expandIcon = ((ImageView)((View)toolbar.getParent()).findViewById(R.id.expandIcon));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
		if (active){
			toolbar.setVisibility(View.VISIBLE);
			params.bottomMargin = 0;
			expandIcon.setImageResource(R.drawable.ic_collapse);
		} else {
			toolbar.setVisibility(View.GONE);
			params.bottomMargin = ScreenUtil.dpToPx(context.getResources(), -58);
			expandIcon.setImageResource(R.drawable.ic_expand);
		}
	}
	
	/**
	 * Shows the three color buttons that fit the annotation's type, hides the other three, and
	 * gives the button matching the current color its _sel background. Highlights hide the edit
	 * button, while notes show it, and the row is tagged with the type. An annotation of any other
	 * type leaves the toolbar as it was.
	 */
	private void setupToolbarButtons(View convertView, Annotation annotation){
		View toolbar = convertView.findViewById(R.id.annotationToolbar);
		if (toolbar != null){
			if (annotation.getType() == Annotation.ANNOTATION_TYPE_HIGHLIGHT){
				convertView.setTag(Annotation.ANNOTATION_TYPE_HIGHLIGHT);
				toolbar.findViewById(R.id.changeHighlightGreen).setVisibility(View.VISIBLE);
				toolbar.findViewById(R.id.changeHighlightPink).setVisibility(View.VISIBLE);
				toolbar.findViewById(R.id.changeHighlightYellow).setVisibility(View.VISIBLE);

				if (annotation.getHTMLColor().equalsIgnoreCase("rgba(227,255,176,1.0)")){
					toolbar.findViewById(R.id.changeHighlightGreen).setBackgroundResource(R.drawable.toolbar_hl_green_sel);
				} else {
					toolbar.findViewById(R.id.changeHighlightGreen).setBackgroundResource(R.drawable.toolbar_hl_green);
				}
				
				if (annotation.getHTMLColor().equalsIgnoreCase("rgba(254,223,254,1.0)")){
					toolbar.findViewById(R.id.changeHighlightPink).setBackgroundResource(R.drawable.toolbar_hl_pink_sel);
				} else {
					toolbar.findViewById(R.id.changeHighlightPink).setBackgroundResource(R.drawable.toolbar_hl_pink);
				}
				if (annotation.getHTMLColor().equalsIgnoreCase("rgba(254,255,160,1.0)")){
					toolbar.findViewById(R.id.changeHighlightYellow).setBackgroundResource(R.drawable.toolbar_hl_yellow_sel);
				} else {
					toolbar.findViewById(R.id.changeHighlightYellow).setBackgroundResource(R.drawable.toolbar_hl_yellow);
				}
				
				toolbar.findViewById(R.id.changeEdit).setVisibility(View.GONE);
				
				toolbar.findViewById(R.id.changeNoteBlue).setVisibility(View.GONE);
				toolbar.findViewById(R.id.changeNoteGreen).setVisibility(View.GONE);
				toolbar.findViewById(R.id.changeNoteOrange).setVisibility(View.GONE);
			} else if (annotation.getType() == Annotation.ANNOTATION_TYPE_NOTE){
				convertView.setTag(Annotation.ANNOTATION_TYPE_NOTE);
				toolbar.findViewById(R.id.changeEdit).setVisibility(View.VISIBLE);
				
				toolbar.findViewById(R.id.changeNoteBlue).setVisibility(View.VISIBLE);
				toolbar.findViewById(R.id.changeNoteGreen).setVisibility(View.VISIBLE);
				toolbar.findViewById(R.id.changeNoteOrange).setVisibility(View.VISIBLE);

				if (annotation.getHTMLColor().equalsIgnoreCase("rgba(212,241,255,1.0)")){
					toolbar.findViewById(R.id.changeNoteBlue).setBackgroundResource(R.drawable.toolbar_note_blue_sel);
				} else {
					toolbar.findViewById(R.id.changeNoteBlue).setBackgroundResource(R.drawable.toolbar_note_blue);
				}
				if (annotation.getHTMLColor().equalsIgnoreCase("rgba(215,255,143,1.0)")){
					toolbar.findViewById(R.id.changeNoteGreen).setBackgroundResource(R.drawable.toolbar_note_green_sel);
				} else {
					toolbar.findViewById(R.id.changeNoteGreen).setBackgroundResource(R.drawable.toolbar_note_green);
				}
				if (annotation.getHTMLColor().equalsIgnoreCase("rgba(255,230,138,1.0)")){
					toolbar.findViewById(R.id.changeNoteOrange).setBackgroundResource(R.drawable.toolbar_note_orange_sel);
				} else {
					toolbar.findViewById(R.id.changeNoteOrange).setBackgroundResource(R.drawable.toolbar_note_orange);
				}
				
				toolbar.findViewById(R.id.changeHighlightGreen).setVisibility(View.GONE);
				toolbar.findViewById(R.id.changeHighlightPink).setVisibility(View.GONE);
				toolbar.findViewById(R.id.changeHighlightYellow).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The note or highlight call is chosen by the annotation's type, not by the button pressed.
	 * colorTo must be the same rgba text that setupToolbarButtons, getHighlighterTabColor and
	 * getIcon compare against, or the new color will not be recognized there.
	 */
	private void setChangeColorListener(View convertView, int viewId, final Annotation annotation, final String colorTo){
		ImageView imageView = ((ImageView)convertView.findViewById(viewId));
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check if we are editing, if we are, we need to
				// update the content of the note on the book object
				// since we changed out its color we need to make 
				// sure the text edited is saved first
				if (editItem != null){
					editItem.captureText();
					bookViewerFlow.updateNoteContent(editItem.getAnnotation(), editItem.getText());
				}
				if (annotation.getType() == Annotation.ANNOTATION_TYPE_NOTE) {
					bookViewerFlow.changeNoteColor(annotation, colorTo);
				} else {
					bookViewerFlow.changeHighlightColor(annotation, colorTo);
				}
			}
		});
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, ViewGroup parent) {
		final Annotation annotation = (Annotation) getChild(groupPosition, childPosition);
		
		// A recycled row still carries the previous annotation's listeners and visibility until it
		// is rebound below.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.annotation_row,null);
		}
		
		// While a toolbar animates, the row is returned as it is, even if it now stands for
		// another position; the notifyDataSetChanged at the animation's end rebinds it.
		if (animating){
			return convertView;
		}

		// Expanded state, edit state and toolbar buttons are re-applied on every bind, because the
		// view may have shown another position before.
		handleExpandedItem(convertView, groupPosition, childPosition);
		handleEditItem(convertView, annotation, groupPosition, childPosition);
		setupToolbarButtons(convertView, annotation);

		//expand items
		((ImageView)convertView.findViewById(R.id.expandIcon)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any note being edited is saved and closed before the toolbar changes.
				if (editing){
					stopEditingNote(true);
				}
				// When the flow reports editing as locked, the click does nothing further.
				if (!bookViewerFlow.isEditingLocked()){	
					// The icon's grandparent is taken as the whole row, and openToolbar looks up
					// the toolbar inside it.
					View outerParent = (View)v.getParent().getParent();
					if (outerParent != null){
						if (expandedItem != null){
							// the item is already expanded, so we want to close
							// it if its the same one, else open the desired one
							if (expandedItem.getGroup() == groupPosition && expandedItem.getChild() == childPosition){
								closeToolbar(false, true);
							} else {
								// close the current one
								closeToolbar(false, true);
								// expand desired
								openToolbar(outerParent, groupPosition, childPosition, isLastChild, null);		
							}
						} else {
							openToolbar(outerParent, groupPosition, childPosition, isLastChild, null);							
						}						
					}
				}
			}
		});

		final View rowView = convertView;
		// toggle edit
		((ImageView)convertView.findViewById(R.id.changeEdit)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If any note is being edited, even in another row, this saves and stops it
				// instead of starting this one.
				if (!editing){
					startEditingNote(rowView, annotation, groupPosition, childPosition);
				} else {
					stopEditingNote(true);
				}
			}
		});

		//orange
		setChangeColorListener(convertView, R.id.changeNoteOrange, annotation, "rgba(255,230,138,1.0)");
		//blue
		setChangeColorListener(convertView, R.id.changeNoteBlue, annotation, "rgba(212,241,255,1.0)");
		//green
		setChangeColorListener(convertView, R.id.changeNoteGreen, annotation, "rgba(215,255,143,1.0)");

		// yellow
		setChangeColorListener(convertView, R.id.changeHighlightYellow, annotation, "rgba(254,255,160,1.0)");
		//pink
		setChangeColorListener(convertView, R.id.changeHighlightPink, annotation, "rgba(254,223,254,1.0)");
		// green
		setChangeColorListener(convertView, R.id.changeHighlightGreen, annotation, "rgba(227,255,176,1.0)");
		
		// delete
		((ImageView)convertView.findViewById(R.id.changeDelete)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an event is posted; annotationList is not changed here.
				eventBus.post(new DeleteAnnotationEvent(annotation));
			}
		});
		
		// The row background uses the annotation's own rgba color with its alpha, while the side
		// tab uses an opaque, stronger shade chosen from the same color text.
		convertView.findViewById(R.id.annotationBackground).setBackgroundColor(getHighlightColor(annotation));
		((LinearLayout)convertView.findViewById(R.id.annotationColor)).setBackgroundColor(getHighlighterTabColor(annotation));
		((ImageView)convertView.findViewById(R.id.annotationIcon)).setBackgroundResource(getIcon(annotation));
		
		return convertView;
	}
		
	/**
	 * The position decides, not the view. The row at the expanded position shows its toolbar and
	 * becomes the recorded toolbar, so later close animations act on the view now on screen; every
	 * other row has its toolbar hidden.
	 */
	private void handleExpandedItem(View convertView, int groupPosition, int childPosition){
		View toolbar = convertView.findViewById(R.id.annotationToolbar);
		if (expandedItem != null){
			if (expandedItem.getGroup() == groupPosition && expandedItem.getChild() == childPosition){
				setViewExpanded(toolbar, groupPosition, childPosition);
				activateToolbar(toolbar, true);
			} else {
				activateToolbar(toolbar, false);
			}
		} else {
			activateToolbar(toolbar, false);
		}
	}
	
	/**
	 * Only the row at editItem's position shows the EditText; all others show the read-only text.
	 */
	private void handleEditItem(View convertView, Annotation annotation, int groupPosition, int childPosition){
		if (editItem != null){
			if (editItem.getGroup() == groupPosition && editItem.getChild() == childPosition){
				showEditText(convertView, annotation, true);
			} else {
				showEditText(convertView, annotation, false);
			}
		} else {
			showEditText(convertView, annotation, false);
		}
	}

	/**
	 * If the book viewer is editing, its menus are saved and closed first. editItem is created
	 * before showEditText so that the field is filled through it, and the keyboard is then shown
	 * for the EditText.
	 */
	public void startEditingNote(View convertView, Annotation annotation, int group, int child){
		if (bookViewerFlow.bookviewerIsEditing()){
			bookViewerFlow.saveAndCloseMenus();
		}
		this.editing = true;
		this.editItem = new EditItem(convertView, annotation, group, child);
		showEditText(convertView, annotation, true);
		EditText editText = (EditText) editItem.getParent().findViewById(R.id.annotationEditText);

		KeyBoardUtil.showKeyboard(context, editText, true);
	}

	/**
	 * editing is cleared even when no note is open. With updateDatabase true, the EditText's
	 * current text goes to updateNoteContent and the keyboard is hidden; with false, the typed
	 * text is not saved. editItem is cleared either way.
	 */
	public void stopEditingNote(boolean updateDatabase){
		editing = false;
		
		if (editItem != null){
			EditText editText = (EditText) editItem.getParent().findViewById(R.id.annotationEditText);
			
			showEditText(editItem.getParent(), editItem.getAnnotation(), false);
			if (updateDatabase){
				bookViewerFlow.updateNoteContent(editItem.getAnnotation(), editText.getText().toString());

				KeyBoardUtil.showKeyboard(context, editText, false);	
			}	
			editItem = null;
		}
	}
		
	/**
	 * Swaps a row between the read-only TextView and the EditText, and does nothing for a null
	 * view. When the editor is shown, its text is reset to the annotation's stored content (and
	 * editItem's buffer with it), and the cursor is put at the end.
	 */
	private void showEditText(View convertView, Annotation annotation, boolean visible){
		if (convertView != null){
			if (visible){
				((TextView)convertView.findViewById(R.id.annotationContentText)).setVisibility(View.GONE);
				EditText editText = (EditText)convertView.findViewById(R.id.annotationEditText);
				editText.setVisibility(View.VISIBLE);
				
				if (editItem != null){
					editItem.setText(annotation.getContent());	
					editText.setText(editItem.getText());
				} else {
					editText.setText(annotation.getContent());	
				}
			
				editText.requestFocus();
				editText.setSelection(editText.getText().length());
			} else {
				((EditText)convertView.findViewById(R.id.annotationEditText)).setVisibility(View.GONE);
				TextView contentText = (TextView)convertView.findViewById(R.id.annotationContentText);
				contentText.setVisibility(View.VISIBLE);
				contentText.setText(annotation.getContent());
				
			}
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return annotationList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return sectionNameList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return sectionNameList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String sectionName = (String) getGroup(groupPosition);

		if (convertView == null) {
			// Group rows show only the section title.
			convertView = layoutInflater.inflate(R.layout.annotation_section_row, null);
		}

		((TextView)convertView.findViewById(R.id.annotation_section)).setText(sectionName);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Returns the index of the section if it exists, otherwise returns -1
	 */
	public int sectionIsInList(String sectionName){
		int index = -1;
		if (sectionNameList.contains(sectionName)){
			index = sectionNameList.indexOf(sectionName);
		}
		return index;
	}
	
	/**
	 * Maps each of the six known rgba strings to an opaque hex color for the side tab. Example:
	 * "rgba(254,255,160,1.0)" becomes "#FFEE11". The match ignores case but not spacing.
	 */
	private int getHighlighterTabColor(Annotation annotation){
		String color = "";
		if (annotation.getHTMLColor().equalsIgnoreCase("rgba(254,255,160,1.0)")){
			color = "#FFEE11";
		} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(254,223,254,1.0)")){
			color = "#FFBBFF";
		} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(227,255,176,1.0)")){
			color = "#BBFF22";
		} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(212,241,255,1.0)")){
			color = "#22AAEE";
		} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(215,255,143,1.0)")){
			color = "#449911";
		} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(255,230,138,1.0)")){
			color = "#FFAA00";
		}
		return Color.parseColor(color);
	}
	
	// to get a color with opacity we have to do this
	private int getHighlightColor(Annotation annotation){
		// Parses text of the form rgba(r,g,b,a) by splitting on commas. Example:
		// "rgba(254,255,160,1.0)" splits into "rgba(254", "255", "160" and "1.0)". substring(5)
		// drops "rgba(" to give 254, and the alpha part loses its last two characters to become
		// "1.", which parses to 1.0 and gives 255. Integer.parseInt rejects spaces, so the text
		// must have none.
		String[] rgbaParts = annotation.getHTMLColor().split(",");
		int red = Integer.parseInt(rgbaParts[0].substring(5));
		int green = Integer.parseInt(rgbaParts[1]);
		int blue = Integer.parseInt(rgbaParts[2]);
			
		String alpha = rgbaParts[3].substring(0,  rgbaParts[3].length() - 2);
		int alph = (int) (Float.parseFloat(alpha) * 255);
					
		return Color.argb(alph, red, green, blue);
	}
	
	/**
	 * Any type other than highlight is treated as a note here. Returns 0 when the color matches
	 * none of the three for that type.
	 */
	private int getIcon(Annotation annotation){
		int resId = 0;
		if (annotation.getType() == Annotation.ANNOTATION_TYPE_HIGHLIGHT){
			if (annotation.getHTMLColor().equalsIgnoreCase("rgba(254,255,160,1.0)")){
				resId = R.drawable.highlight_yellow;
			} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(254,223,254,1.0)")){
				resId = R.drawable.highlight_pink;
			} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(227,255,176,1.0)")){
				resId = R.drawable.highlight_green;
			}
		} else {
			if (annotation.getHTMLColor().equalsIgnoreCase("rgba(212,241,255,1.0)")){
				resId = R.drawable.edit_note_blue;
			} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(215,255,143,1.0)")){
				resId = R.drawable.edit_note_green;
			} else if (annotation.getHTMLColor().equalsIgnoreCase("rgba(255,230,138,1.0)")){
				resId = R.drawable.edit_note_orange;
			}
		}
		return resId;
	}

	/**
	 * Record of the open toolbar: the toolbar view plus the group and child position of its row.
	 */
	public class ExpandedItem {
		View toolbar;
		int group;
		int child;
		
		public ExpandedItem(View toolbar, int group, int child){
			this.toolbar = toolbar;
			this.group = group;
			this.child = child;
		}

		public View getToolbar() {
			return toolbar;
		}

		public int getGroup() {
			return group;
		}

		public int getChild() {
			return child;
		}
	}
	
	/**
	 * State of the note being edited: the row view, the annotation, its position, and a text
	 * buffer that starts as the annotation's content.
	 */
	public class EditItem {
		private View parent;
		private Annotation annotation;
		private int group;
		private int child;
		private String text;

		public EditItem(View parent, Annotation annotation, int group, int child){
			this.parent = parent;
			this.annotation= annotation;
			this.group = group;
			this.child = child;
			this.text = annotation.getContent();
		}

		public View getParent() {
			return parent;
		}

		public Annotation getAnnotation() {
			return annotation;
		}

		public int getGroup() {
			return group;
		}

		public int getChild() {
			return child;
		}
		
		/**
		 * setChangeColorListener calls this to copy what has been typed into the buffer before a
		 * color change is sent.
		 */
		public void captureText(){
			if (parent != null){
				EditText editText = (EditText) parent.findViewById(R.id.annotationEditText);
				this.text = editText.getText().toString();
			}
		}

		public void setText(String text) {
			this.text = text;
		}
		
		public String getText() {
			return text;
		}
	}
}
