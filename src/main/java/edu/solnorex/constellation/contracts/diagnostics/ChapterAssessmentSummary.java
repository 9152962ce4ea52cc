/*
 * Pairs a chapter's title and image with its pre-test and post-test results. A test counts as
 * taken only when its result exists and its graded date is nonzero; otherwise the percentage
 * getters return -1. For a taken test they return AssessmentResult.getCorrectPercentage cast to
 * int, which keeps the already rounded-up whole value.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import android.graphics.Bitmap;

public class ChapterAssessmentSummary
{
	private String				chapterTitle;
	private Bitmap				chapterImage;
	private AssessmentResult	preTestResult;
	private AssessmentResult	postTestResult;
	
	public String getChapterTitle()
	{
		return chapterTitle;
	}
	
	public void setChapterTitle(String chapterTitle)
	{
		this.chapterTitle = chapterTitle;
	}
	
	public Bitmap getChapterImage()
	{
		return chapterImage;
	}
	
	public void setChapterImage(Bitmap chapterImage)
	{
		this.chapterImage = chapterImage;
	}
	
	public void setPreTestResult(AssessmentResult preTestResult)
	{
		this.preTestResult = preTestResult;
	}
	
	public AssessmentResult getPreTestResult()
	{
		return preTestResult;
	}
	
	public void setPostTestResult(AssessmentResult postTestResult)
	{
		this.postTestResult = postTestResult;
	}
	
	public AssessmentResult getPostTestResult()
	{
		return postTestResult;
	}
	
	/**
	 * A result that is present but has graded date 0 still counts as not taken.
	 */
	public boolean isPreTestTaken()
	{
		if (preTestResult != null && preTestResult.getGradedDate() != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isPostTestTaken()
	{
		if (postTestResult != null && postTestResult.getGradedDate() != 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public int getPreTestPercentage()
	{
		if(isPreTestTaken())
		{
			return (int)preTestResult.getCorrectPercentage();
		}
		else
		{
			return -1;//indicates preTest is not available
		}
	}
	
	public int getPostTestPercentage()
	{
		if(isPostTestTaken())
		{
			return (int)postTestResult.getCorrectPercentage();
		}
		else
		{
			return -1;//indicates postTest is not available
		}
	}
}
