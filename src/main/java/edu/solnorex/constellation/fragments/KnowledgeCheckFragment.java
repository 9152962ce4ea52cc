/*
 * Shows a dialog listing chapter assessment summaries for one book and turns taps on them into bus
 * events. When the view is created, the book goes to the diagnostics facade, and the facade's
 * summary list feeds the adapter. A listener on the adapter maps each review or retake tap to a
 * ReviewRetakeTestEvent and then dismisses the dialog. The fragment is on the bus only between
 * onResume and onPause, and a back key press on the dialog clears the in-knowledge-check flag on
 * the book viewer flow.
 */
package edu.solnorex.constellation.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.adapters.KnowledgeCheckAdapter;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.BookSection;
import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.eventcapture.EventCaptureSectionNavigationType;
import edu.solnorex.constellation.events.ReviewRetakeTestEvent;
import edu.solnorex.constellation.flows.BookViewerFlow;
import edu.solnorex.constellation.infrastructure.DiagnosticsFacade;
import edu.solnorex.constellation.infrastructure.ui.OnChapterSummaryListener;

import java.util.List;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

// This Fragment class is responsible for the Knowledge Check screen which contains a list of summary log
// information about completed diagnostic knowledge checks.

public class KnowledgeCheckFragment extends RoboDialogFragment {

    @InjectView(R.id.chapterAssessmentSummaryList)
    private ListView chapterAssessmentSummaryList;

    @Inject
    private KnowledgeCheckAdapter chapterAssessmentSummaryAdapter;

    @Inject
    private Bus eventBus;

    @Inject
    private EventCaptureManager eventCaptureManager;

    @Inject
    private DiagnosticsFacade diagnosticsFacade;

    @Inject
    private BookViewerFlow bookViewerFlow;

    /**
     * Both the book and its section list are read from extras under the keys "Book" and
     * "BookSections".
     */
    @InjectExtra("Book")
    private Book book;

    @InjectExtra("BookSections")
    private List<BookSection> bookSections;

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the fragment is registered only while it is
        // resumed.
        eventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        eventBus.unregister(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.knowledge_check_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The book is handed to the facade before the summary list is requested from it further
        // down.
        diagnosticsFacade.setBook(book);

        // Both review callbacks record a KnowledgeCheckReviewResults navigation and post the event
        // with false. The retake callback posts it with true and records nothing. Each callback
        // closes the dialog after posting.
        chapterAssessmentSummaryAdapter.setOnRetakeTestListener(new OnChapterSummaryListener() {

            @Override
            public void onReviewPreTestResultClicked(final String navPointId) {
                eventCaptureManager.trackSectionNavigation(book, EventCaptureSectionNavigationType.KnowledgeCheckReviewResults, null, navPointId, null);
                eventBus.post(new ReviewRetakeTestEvent(navPointId, false));
                dismiss();
            }

            @Override
            public void onRetakePostTestClicked(final String navPointId) {
                eventBus.post(new ReviewRetakeTestEvent(navPointId, true));
                dismiss();
            }

            @Override
            public void onReviewPostTestResultClicked(final String navPointId) {
                eventCaptureManager.trackSectionNavigation(book, EventCaptureSectionNavigationType.KnowledgeCheckReviewResults, null, navPointId, null);
                eventBus.post(new ReviewRetakeTestEvent(navPointId, false));
                dismiss();
            }
        });

        chapterAssessmentSummaryAdapter.setData(diagnosticsFacade.getChapterAssessmentSummaryList());
        chapterAssessmentSummaryList.setAdapter(chapterAssessmentSummaryAdapter);

        // getDialog returns null when this DialogFragment is not being shown as a dialog, so the
        // back key hook is installed only when a dialog exists.
        final Dialog knowledgeCheckDialog = getDialog();

        if (knowledgeCheckDialog != null) {
            knowledgeCheckDialog.setOnKeyListener(new Dialog.OnKeyListener() {

                @Override
                public boolean onKey(final DialogInterface dialog,
                                     final int keyCode,
                                     final KeyEvent event) {
                    // Check to see if the user has pressed the 'Back Button' and if so, then we need to make
                    // sure and remove the 'in knowledge check' state.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // The key action is not checked, so this runs for both the press and the
                        // release of the back key.
                        bookViewerFlow.setInKnowledgeCheck(false);
                    }

                    // Allow the dialog to continue and process the key event.
                    return false;
                }

            });
        }
    }
}
