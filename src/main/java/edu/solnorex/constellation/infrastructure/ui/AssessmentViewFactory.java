/*
 * Builds the page shown for a book section's assessment. It loads AssessmentData for the nav
 * point, and for a post test it first checks the chapter's stored results, returning a prompt view
 * if a pre test there is still ungraded. Otherwise it fills the inflated layout with the header,
 * the title, one row per question and, once evaluated, the score and continue-reading links.
 * Choice widgets write their checked state straight into the Choice objects, Finish evaluates them
 * and stores the result in DiagnosticsDb, and Finish and Retake both ask the pager adapter to
 * refresh.
 */
package edu.solnorex.constellation.infrastructure.ui;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.otto.Bus;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.adapters.BookViewerPagerAdapter;
import edu.solnorex.constellation.contracts.Book;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentData;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentResult;
import edu.solnorex.constellation.contracts.diagnostics.AssessmentType;
import edu.solnorex.constellation.contracts.diagnostics.Choice;
import edu.solnorex.constellation.contracts.diagnostics.LearningObjectiveSection;
import edu.solnorex.constellation.contracts.diagnostics.Question;
import edu.solnorex.constellation.contracts.diagnostics.QuestionType;
import edu.solnorex.constellation.eventcapture.EventCaptureManager;
import edu.solnorex.constellation.eventcapture.EventCaptureSectionNavigationType;
import edu.solnorex.constellation.events.KnowledgeCheckClickedEvent;
import edu.solnorex.constellation.exceptions.BookContentReadingException;
import edu.solnorex.constellation.infrastructure.ApplicationState;
import edu.solnorex.constellation.models.AssessmentFactory;
import edu.solnorex.constellation.models.DiagnosticsDb;

import java.util.ArrayList;

import org.springframework.util.StringUtils;

/**
 * Creates assessment views
 */
public class AssessmentViewFactory {
    private static final String LOG_TAG = "AssessmentViewFactory";

    private Application application;
    private Bus eventBus;
    private Resources resources;
    private AssessmentFactory assessmentFactory;
    /**
     * These three listeners are set through the setters below and invoked with no null check, so a
     * click that happens before the matching setter runs throws a NullPointerException.
     */
    private OnLearningObjectiveListener onLearningObjectiveListener;
    private OnChapterSummaryListener onChapterSummaryListener;
    private ApplicationState applicationState;
    private DiagnosticsDb diagnosticsDb;
    private OnContinueReadingListener onContinueReadingListener;
    private EventCaptureManager eventCaptureManager;

    @Inject
    public AssessmentViewFactory(Application application, Bus eventBus,
            AssessmentFactory assessmentFactory,
            ApplicationState applicationState, DiagnosticsDb diagnosticsDb,
            Resources resources, EventCaptureManager eventCaptureManager) {
        this.application = application;
        this.eventBus = eventBus;
        this.assessmentFactory = assessmentFactory;
        this.applicationState = applicationState;
        this.diagnosticsDb = diagnosticsDb;
        this.resources = resources;
        this.eventCaptureManager = eventCaptureManager;
    }

    public void setOnLearningObjectiveListener(OnLearningObjectiveListener listener) {
        onLearningObjectiveListener = listener;
    }

    public void setOnChapterSummaryListener(OnChapterSummaryListener listener){
        onChapterSummaryListener = listener;
    }
    public void setOnContinueReadingListener(OnContinueReadingListener listener)
    {
        onContinueReadingListener = listener;
    }

    /**
     * Returns one of three views: the error layout when the assessment can't be read, the
     * take-pre-test prompt, or the filled assessment layout. All are inflated with no parent, so
     * the caller must attach them.
     */
    public View create(final BookViewerPagerAdapter adapter, final Book book,
            String navPointId) {
        LayoutInflater inflater = LayoutInflater.from(application);
        View assessmentView = inflater.inflate(R.layout.assessment, null);

        View onScreenView = assessmentView
                .findViewById(R.id.assessmentScroll);
        LinearLayout layout = (LinearLayout) onScreenView.findViewById(R.id.assessmentBody);
        final Button knowledgeCheckButton = (Button) layout.findViewById(R.id.knowledgeCheck);
        // Records the click and posts a KnowledgeCheckClickedEvent on the bus; setButtonListeners
        // attaches the same behaviour again when the full view is built.
        knowledgeCheckButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                eventCaptureManager.trackKnowledgeCheckFromQuiz();
                eventBus.post(new KnowledgeCheckClickedEvent());
            }
        });
        try {
            // Everything that needs the data sits inside the try, since buildAssessment can throw
            // BookContentReadingException.
            final AssessmentData data = assessmentFactory.buildAssessment(book, navPointId);

            final LinearLayout questionListLayout = (LinearLayout) layout
                    .findViewById(R.id.assessmentQuestionList);
            final TextView headerTextView = (TextView) layout.findViewById(R.id.assessmentHeader);
            if(data.getAssessmentType() == AssessmentType.Post)
            {
                // is there an unanswered pre-test
                AssessmentResult postTestResult = this.diagnosticsDb.getAssessmentResult(book.getBookCode(), navPointId);
                for (AssessmentResult chapterResult: this.diagnosticsDb.getChapterAssessmentResults(book.getBookCode(), postTestResult.getChapterTitle()))
                {
                    // A gradedDate of zero or less marks a pre test that was never graded, and the
                    // first such one found replaces the whole view. For example, a chapter whose
                    // pre test has gradedDate 0 shows the prompt pointing at that pre test's nav
                    // point.
                    if(chapterResult.getAssessmentTypeEnum() == AssessmentType.Pre &&
                            chapterResult.getGradedDate() <= 0)
                    {
                        return buildTakePreTestFirstView(inflater, chapterResult.getNavPointId());
                    }
                }
                headerTextView.setText(R.string.postTestIntro);
            }
            else
            {
                headerTextView.setText(R.string.preTestIntro);
            }

            final Button finishButton = (Button)layout.findViewById(R.id.assessmentFinish);
            final Button retakeButton = (Button)layout.findViewById(R.id.assessmentRetake);
            // If the data is not yet evaluated, only Finish shows. If it is evaluated,
            // buildEvaluatedView hides Finish, leaves Retake as laid out for post tests and hides
            // it for pre tests.
            if (data.isEvaluated())
            {
                buildEvaluatedView(layout, data, finishButton, retakeButton, knowledgeCheckButton, navPointId);
            }
            else
            {
                finishButton.setVisibility(View.VISIBLE);
                retakeButton.setVisibility(View.GONE);
            }

            // Listeners go on both buttons whatever their visibility; the body layout is passed so
            // the knowledge-check button inside it can be wired.
            setButtonListeners(adapter, book, navPointId, data, finishButton, retakeButton, layout);

            // Rows are added in the order getQuestions returns them.
            for (Question question : data.getQuestions()) {
                View row = buildQuestionRow(question, inflater, book, navPointId);
                questionListLayout.addView(row);
            }

            TextView assessmentTitle = (TextView) layout.findViewById(R.id.assessmentName);
            assessmentTitle.setText(data.getTitle());

        } catch (BookContentReadingException e) {
            Log.e(LOG_TAG, "Could not load assessment", e);
            // The partly filled layout is dropped and the error layout returned instead.
            assessmentView = inflater.inflate(R.layout.assessment_error, null);
        }

        return assessmentView;
    }

    /**
     * Clicking the button hands the ungraded pre test's nav point to the chapter summary listener.
     */
    private View buildTakePreTestFirstView(LayoutInflater inflater, final String preTestNavPointId)
    {
        View pretestFirstLayout = inflater.inflate(R.layout.assessment_take_pre_test, null);
        Button takePreTestButton = (Button) pretestFirstLayout.findViewById(R.id.assessment_take_pre_test_button);
        takePreTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChapterSummaryListener.onReviewPreTestResultClicked(preTestNavPointId);
            }
        });
        return pretestFirstLayout;
    }

    private void setButtonListeners(final BookViewerPagerAdapter adapter, final Book book,
            final String navPointId, final AssessmentData assessmentData,
            final Button finishButton, final Button retakeButton, View assessmentView) {
        // Evaluates the choices recorded by the answer widgets, saves the result under the current
        // username and book code, then notifies the adapter that its data changed.
        finishButton.setOnClickListener(new View.OnClickListener() {
            BookViewerPagerAdapter specificAdapter = adapter;
            AssessmentData specificData = assessmentData;

            @Override
            public void onClick(View v) {
                specificData.evaluate();
                AssessmentResult result = specificData
                        .getAssessmentResult(applicationState.getUsername());
                diagnosticsDb.updateAssessmentResult(book.getBookCode(), result);
                specificAdapter.notifyDataSetChanged();
            }
        });

        // Drops the cached assessment for this book and nav point, then notifies the adapter;
        // removeFromCache does the same reset without notifying.
        retakeButton.setOnClickListener(new View.OnClickListener() {
            BookViewerPagerAdapter specificAdapter = adapter;


            @Override
            public void onClick(View v) {
                assessmentFactory.resetInCache(book, navPointId);
                specificAdapter.notifyDataSetChanged();
            }
        });
        // Here assessmentView is the body layout passed in from create, where the knowledge-check
        // button lives.
        final Button knowledgeBtn = (Button) assessmentView.findViewById(R.id.knowledgeCheck);
        knowledgeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                eventCaptureManager.trackKnowledgeCheckFromQuiz();
                eventBus.post(new KnowledgeCheckClickedEvent());
            }
        });
    }

    /**
     * Called only for evaluated data. Fills the score block, swaps Finish for the knowledge-check
     * button and shows the continue-reading text and arrow, both of which pass navPointId to the
     * continue-reading listener.
     */
    private void buildEvaluatedView(LinearLayout layout,
            final AssessmentData assessmentData, Button finishButton,
            final Button retakeButton, Button knowledgeBtn, final String navPointId) {

        LinearLayout scoreLayout = (LinearLayout) layout
                .findViewById(R.id.assessmentScore);
        TextView date = (TextView) scoreLayout
                .findViewById(R.id.assessmentDate);
        // The format renders the assessed date as a two-digit month and day and a four-digit year;
        // the trailing spaces keep a gap after the text.
        date.setText("Date: "
                + String.format("%1$tm/%1$td/%1$tY",
                        assessmentData.getAssessedDate()) + "         ");
        TextView ratio = (TextView) scoreLayout
                .findViewById(R.id.assessmentRatio);
        // With 7 of 10 correct this reads "Total Score: 7 out of 10", and the summary below reads
        // "You got 7 out of 10 answers correct."
        ratio.setText("Total Score: "
                + assessmentData.getCorrectlyAnsweredCount() + " out of "
                + assessmentData.getQuestionCount() + "         ");
        TextView percent = (TextView) scoreLayout
                .findViewById(R.id.assessmentPercentage);
        percent.setText("Percentage: "
                + assessmentData.getPercentageCorrect() + "%");

        String scoreSummaryText = String.format(
                "You got %s out of %s answers correct.",
                assessmentData.getCorrectlyAnsweredCount(),
                assessmentData.getQuestionCount());
        TextView scoreSummary = (TextView) layout
                .findViewById(R.id.assessmentScoreSummary);
        scoreSummary.setText(scoreSummaryText);
        
        finishButton.setVisibility(View.GONE);
        knowledgeBtn.setVisibility(View.VISIBLE);
        
        TextView resultsForward = (TextView)layout.findViewById(R.id.continueReadingInstruction); 
        ImageView forwardImage =  (ImageView)layout.findViewById(R.id.navigateForward);
        
        resultsForward.setVisibility(View.VISIBLE);
        forwardImage.setVisibility(View.VISIBLE);
        
        if(assessmentData.getAssessmentType() == AssessmentType.Post)
        {
            resultsForward.setText(resources.getString(R.string.postTestContinueReadingInstruction));
        }
        else
        {
            // Pre tests lose the Retake button here, so only a post test can be retaken from this
            // view.
            resultsForward.setText(resources.getString(R.string.preTestContinueReadingInstruction));
            //remove retake
            retakeButton.setVisibility(View.GONE);
        }
        
        resultsForward.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onContinueReadingListener.onContinueReadingClicked(navPointId);
            }
        });
        
        forwardImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onContinueReadingListener.onContinueReadingClicked(navPointId);
            }
        });
    }

    /**
     * Resets the cached assessment without notifying any adapter, leaving the caller to decide
     * when to rebuild.
     */
    public void removeFromCache(Book book, String navPointId) {
        assessmentFactory.resetInCache(book, navPointId);
    }

    /**
     * Builds one question row: the text, an optional link to the learning-objective section, a
     * background coloured by correctness once evaluated, and answer widgets chosen by question
     * type.
     */
    private View buildQuestionRow(Question question, LayoutInflater inflater, final Book book, final String navPointId) {

        LinearLayout questionLayout = (LinearLayout) inflater.inflate(
                R.layout.assessment_question_row, null);
        TextView questionText = (TextView) questionLayout
                .findViewById(R.id.assessmentQuestion);
        questionText.setText(question.getDescription());

        TextView objectiveSectionText = (TextView) questionLayout.findViewById(R.id.assessmentLearningObjective);
        final LearningObjectiveSection learningObjectiveSection = question.getLearningObjectiveSection();
        // The link only appears after evaluation and when the question has a section. Clicking it
        // records a section navigation from this assessment's nav point to the section's nav
        // point, then hands that nav point to the listener.
        if (learningObjectiveSection != null && question.isEvaluated()) {
            objectiveSectionText.setVisibility(View.VISIBLE);
            objectiveSectionText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    eventCaptureManager.trackSectionNavigation(book,
                            EventCaptureSectionNavigationType.KnowledgeCheckReviewContent,
                            navPointId, learningObjectiveSection.getNavPointId(), null);
                    onLearningObjectiveListener.onLearningObjectiveClicked(learningObjectiveSection.getNavPointId());
                }
            });
        }
        else
        {
            objectiveSectionText.setVisibility(View.GONE);
        }

        LinearLayout answerGroupLayout = (LinearLayout) questionLayout
                .findViewById(R.id.assessmentAnswerGroup);

        // Clears any children the inflated answer group already has before the choices are added.
        answerGroupLayout.removeAllViews();

        // This finds the same view as questionText, by the same id.
        TextView questionTextLayout = (TextView) questionLayout.findViewById(R.id.assessmentQuestion);
        // Unevaluated questions keep the layout's background.
        if (question.isEvaluated()) {
            if (question.isCorrectlyAnswered()) {
                questionTextLayout.setBackgroundColor(resources.getColor(R.color.assessment_question_correct));
            } else {
                questionTextLayout.setBackgroundColor(resources.getColor(R.color.assessment_question_wrong));
            }
        }

        // Only MultiChoiceSingleAnswer gets radio buttons; every other question type gets
        // checkboxes.
        if (question.getQuestionType() == QuestionType.MultiChoiceSingleAnswer) {
            buildMultiChoiceSingleAnswer(question, inflater, questionLayout,
                    answerGroupLayout);
        } else {
            buildMultiChoiceMultiAnswer(question, inflater, answerGroupLayout);
        }
        
        return questionLayout;

    }

    /**
     * Adds a checkbox row per choice, each followed by its explanation when attachExplanation
     * allows one.
     */
    private void buildMultiChoiceMultiAnswer(Question question,
            LayoutInflater inflater, LinearLayout answerGroupLayout) {
        for (final Choice choice : question.getChoices()) {
            View rowUI = inflater.inflate(
                    R.layout.assessment_multi_answer_row, null, true);

            CheckBox answerButton = (CheckBox) rowUI
                    .findViewById(R.id.assessmentCheckBox);

            markEvaluatedAnswers(rowUI, choice, answerButton);

            // The listener is attached before the setChecked call below, so that initial call
            // writes the choice's own state back into it; after that, each toggle updates the
            // Choice.
            answerButton
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            choice.setChecked(isChecked);
                        }
                    });

            answerButton.setText(choice.getDescription());
            answerButton.setId(choice.getId());
            answerButton.setChecked(choice.isChecked());

            answerGroupLayout.addView(rowUI);
            attachExplanation(inflater, answerGroupLayout, choice);
        }
    }

    /**
     * The radio buttons sit in separate rows, not in a RadioGroup, so single selection is enforced
     * by setRadioButtonListeners using the list stored as the question row's tag.
     */
    private void buildMultiChoiceSingleAnswer(Question question,
            LayoutInflater inflater, LinearLayout questionLayout,
            LinearLayout answerGroupLayout) {

        ArrayList<RadioButton> allAnswerButtons = new ArrayList<RadioButton>();
        for (final Choice choice : question.getChoices()) {

            View rowUI = inflater.inflate(
                    R.layout.assessment_single_answer_row, null, true);

            RadioButton answerButton = (RadioButton) rowUI
                    .findViewById(R.id.assessmentRadioButton);
            answerButton.setText(choice.getDescription());
            answerButton.setId(choice.getId());

            // This is set before the listeners are attached, so restoring the saved state does not
            // call back into the Choice.
            answerButton.setChecked(choice.isChecked());

            //catch the radio button clicks, they behave funky 
            // and do weird selects when the rest of the answer is clicked
            setRadioButtonListeners(questionLayout, choice, answerButton);

            // Runs after the listeners are set, so evaluated choices end up not clickable.
            markEvaluatedAnswers(rowUI, choice, answerButton);

            allAnswerButtons.add(answerButton);

            answerGroupLayout.addView(rowUI);
            attachExplanation(inflater, answerGroupLayout, choice);
        }

        // 'tag' the row so that we can traverse all the buttons just like 
        // getting them from a RadioGroup
        questionLayout.setTag(allAnswerButtons);
        Log.d(LOG_TAG, "Built single answer group: " + allAnswerButtons.size());
    }

    /**
     * Adds an "Explanation:" line only under a choice that is evaluated, correct and has non-empty
     * metadata; StringUtils.hasLength is false for both null and empty strings.
     */
    private void attachExplanation(LayoutInflater inflater,
            LinearLayout answerGroupLayout, final Choice choice) {
        if (choice.isEvaluated() && choice.isCorrect()
                && StringUtils.hasLength(choice.getMetadata())) {
            TextView reasonText = (TextView) inflater.inflate(
                    R.layout.assessment_answer_explanation, null, true);
            reasonText.setText("Explanation: " + choice.getMetadata());
            answerGroupLayout.addView(reasonText);
        }
    }

    /**
     * Each button writes its checked state into its Choice. A click then unchecks every other
     * button in the row's tag list, and their change listeners write false to their choices, so at
     * most one Choice stays checked.
     */
    private void setRadioButtonListeners(final View row, final Choice choice,
            RadioButton answerButton) {
        answerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                Log.d("AssessmentQuestionAdapter", choice.getDescription()
                        + ":" + isChecked);
                choice.setChecked(isChecked);
            }
        });
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the button is not clickable, ignore it.
                if (v.isClickable() == false) {
                    return;
                }

                // RadioGroup behaves this way, so we do.
                // Since problems have a radio button for each
                // answer, tick at most one.
                @SuppressWarnings("unchecked")
                ArrayList<RadioButton> answerButtons = (ArrayList<RadioButton>) row
                        .getTag();
                // The list was tagged after all of the question's buttons were built, so at click
                // time it holds the whole group.
                for (RadioButton rb : answerButtons) {
                    if (rb != v) {
                        rb.setChecked(false);
                    }
                }
            }
        });
    }

    /**
     * Freezes evaluated choices by making their button neither clickable nor focusable, then sets
     * the tick and cross icons from the choice's mark type.
     */
    private void markEvaluatedAnswers(View rowUI, final Choice choice,
            View answerButton) {
        ImageView correct = (ImageView) rowUI
                .findViewById(R.id.assessmentResultCorrect);
        ImageView incorrect = (ImageView) rowUI
                .findViewById(R.id.assessmentResultIncorrect);

        if (choice.isEvaluated()) {
            answerButton.setClickable(false);
            answerButton.setFocusable(false);
        }

        // visualize correctness/wrongness
        switch (choice.getMarkType()) {
            case Correct:
                correct.setVisibility(View.VISIBLE);
                incorrect.setVisibility(View.GONE);
                break;
            // None keeps the tick INVISIBLE rather than GONE, so it still takes up its space.
            case None:
                correct.setVisibility(View.INVISIBLE);
                incorrect.setVisibility(View.GONE);
                break;
            case Incorrect:
                incorrect.setVisibility(View.VISIBLE);
                correct.setVisibility(View.GONE);
                break;

        }
    }

}
