/*
 * Binds one row per chapter to its pre-test and post-test state. Each test's area is hidden when
 * its result is null, shows a score when the test is taken, and shows a take-test prompt
 * otherwise. The post-test score colour comes from comparing it with the pre-test score. Button
 * clicks go to the OnChapterSummaryListener passed to setOnRetakeTestListener, which must be set
 * before any button is tapped.
 */
package edu.solnorex.constellation.adapters;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import edu.solnorex.constellation.R;
import edu.solnorex.constellation.contracts.diagnostics.ChapterAssessmentSummary;
import edu.solnorex.constellation.infrastructure.ui.OnChapterSummaryListener;

public class KnowledgeCheckAdapter extends BaseAdapter<ChapterAssessmentSummary> {

    private Resources resources;
    private OnChapterSummaryListener onChapterSummaryListener;

    @Inject
    public KnowledgeCheckAdapter(Resources resources) {
        super(R.layout.knowledge_check_row);

        this.resources = resources;
    }

    /**
     * Despite its name, this listener receives review and retake clicks for both tests.
     */
    public void setOnRetakeTestListener(OnChapterSummaryListener onChapterSummaryListener) {
        this.onChapterSummaryListener = onChapterSummaryListener;
    }

    @Override
    public void populateView(View view, final ChapterAssessmentSummary viewData) {
        TextView rowHeading = (TextView) view.findViewById(R.id.knowledgeCheckRowHeading);
        rowHeading.setText(viewData.getChapterTitle());

        View preTestContent = view.findViewById(R.id.knowledgeCheckPreTestContent);

        View postTestContent = view.findViewById(R.id.knowledgeCheckPostTestContent);

        TextView preTestPercent = (TextView) view.findViewById(R.id.knowledgeCheckPreTestScore);

        TextView postTestPercent = (TextView) view.findViewById(R.id.knowledgeCheckPostTestScore);

        ImageView preTestCheckedImage = (ImageView) view.findViewById(R.id.takePreTestImage);

        ImageView postTestCheckedImage = (ImageView) view.findViewById(R.id.takePostTestImage);

        Button postTestOrPreTestRetakeTest = (Button) view.findViewById(R.id.knowledgeCheckPostTestTakeAgain);

        Button postTestOrPreTestReviewResults = (Button) view.findViewById(R.id.knowledgeCheckPostTestReviewResults);

        Button preTestReviewResults = (Button) view.findViewById(R.id.knowledgeCheckPreTestReviewResults);

        // Rows are recycled, so visibilities and the post-test button are reset to their defaults
        // before the branches below adjust them.
        postTestOrPreTestReviewResults.setEnabled(true);
        preTestPercent.setVisibility(View.VISIBLE);
        postTestPercent.setVisibility(View.VISIBLE);
        preTestCheckedImage.setVisibility(View.INVISIBLE);
        postTestCheckedImage.setVisibility(View.INVISIBLE);
        preTestContent.setVisibility(View.VISIBLE);

        View chapterImage = view.findViewById(R.id.knowledgeCheckChapterImage);

        // The image is applied only when the chapter has one and the row layout contains the image
        // view.
        if (viewData.getChapterImage() != null && chapterImage != null) {
            setListViewImage(R.id.knowledgeCheckChapterImage, new BitmapDrawable(resources, viewData.getChapterImage()));
        }

        // This is the default score colour. The post-test score keeps it when it equals the
        // pre-test score.
        int scoreTextColor = resources.getColor(R.color.knowledge_check_pre_test_text);

        if (viewData.getPreTestResult() == null) {
            preTestContent.setVisibility(View.INVISIBLE);
        } else if( viewData.isPreTestTaken()) {
            preTestPercent.setText(viewData.getPreTestPercentage() + "%");
            preTestPercent.setTextColor(scoreTextColor);
            preTestReviewResults.setText(R.string.testReviewResults);

            postTestOrPreTestReviewResults.setEnabled(true);
        } else {
            // Pre-test not taken: a check image replaces the score, the button offers to take the
            // test, and the shared post-test button is disabled.
            preTestPercent.setVisibility(View.INVISIBLE);
            preTestCheckedImage.setVisibility(View.VISIBLE);
            preTestReviewResults.setText(R.string.testTakeTest);
            postTestOrPreTestReviewResults.setEnabled(false);
        }

        // Post-test content visibility is set in every branch because the reset above does not
        // cover it.
        if (viewData.getPostTestResult() == null) {
            postTestContent.setVisibility(View.INVISIBLE);

        } else if (viewData.isPostTestTaken()) {
            postTestContent.setVisibility(View.VISIBLE);

            int preTestPercentage = viewData.getPreTestPercentage();
            int postTestPercentage = viewData.getPostTestPercentage();

            postTestPercent.setText(postTestPercentage + "%");

            // With pre 40 and post 70 the score gets the better colour; with pre 70 and post 40 it
            // gets the worse colour; equal scores keep the default.
            if (preTestPercentage < postTestPercentage) {
                scoreTextColor = resources.getColor(R.color.knowledge_check_post_test_better_text);
            } else if (preTestPercentage > postTestPercentage) {
                scoreTextColor = resources.getColor(R.color.knowledge_check_post_test_worse_text);
            }

            postTestPercent.setTextColor(scoreTextColor);

            postTestOrPreTestReviewResults.setText(R.string.testReviewResults);

            postTestOrPreTestRetakeTest.setText(R.string.testTakeAgain);
            postTestOrPreTestRetakeTest.setVisibility(View.VISIBLE);

        } else {
            // Post-test not taken: the shared button offers to take the test, its check image
            // shows, and both the score and the retake button are hidden.
            postTestContent.setVisibility(View.VISIBLE);

            postTestOrPreTestReviewResults.setText(R.string.testTakeTest);
            postTestOrPreTestRetakeTest.setVisibility(View.INVISIBLE);
            postTestCheckedImage.setVisibility(View.VISIBLE);
            postTestPercent.setVisibility(View.INVISIBLE);
        }

        // Click listeners are rebound on every bind, so a recycled row always acts on its current
        // chapter's nav point ids.
        preTestReviewResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChapterSummaryListener.onReviewPreTestResultClicked(viewData.getPreTestResult().getNavPointId());
            }
        });

        postTestOrPreTestRetakeTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChapterSummaryListener.onRetakePostTestClicked(viewData.getPostTestResult().getNavPointId());
            }
        });

        postTestOrPreTestReviewResults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button postTestOrPreTestReviewResults = (Button) v;
                String postTestOrPreTestReviewResultsText = postTestOrPreTestReviewResults.getText().toString();

                // The shared button's action depends on its label: with the take-test text it
                // starts the post-test, and otherwise it opens the post-test results.
                if (postTestOrPreTestReviewResultsText.equals(resources.getString(R.string.testTakeTest))) {
                    onChapterSummaryListener.onRetakePostTestClicked(viewData.getPostTestResult().getNavPointId());
                } else {
                    onChapterSummaryListener.onReviewPostTestResultClicked(viewData.getPostTestResult().getNavPointId());
                }
            }
        });
    }
}
