/*
 * Carries one assessment attempt as JSON: the quiz id, user name, GUID, graded time in seconds (0
 * meaning ungraded), and answers mapping question id strings to lists of checked choice id
 * strings. AssessmentData fills it from checked choices and reads it back in populateAnswers.
 * getAnswerForQuestion wraps one entry as an Answer for Question.isCorrectAnswer. The total and
 * correct counts drive getCorrectPercentage.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssessmentResult implements Serializable
{
	private static final long					serialVersionUID	= 5469132038463067466L;

	private int									id;
	private String								guid;
	private int									assessmentId;
	private String								userName;
	private long								gradedDate;
	/**
	 * Starts empty so AssessmentData can put entries directly into getAnswers().
	 */
	private Hashtable<String, ArrayList<String>>	answers				= new Hashtable<String, ArrayList<String>>();
	private int									totalQuestions;
	private int									correctQuestions;
	private String								assessmentType;
	private String								chapterTitle;
	private String								navPointId;

	public int getId()
	{
		return id;
	}

	@JsonProperty("id")
	public void setId(int id)
	{
		this.id = id;
	}

	public String getGuid()
	{
		return guid;
	}

	@JsonProperty("guid")
	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	/**
	 * Annotated on both getter and setter, so the id is written and read under the same "quizId"
	 * key.
	 */
	@JsonProperty("quizId")
	public int getAssessmentId()
	{
		return assessmentId;
	}

	@JsonProperty("quizId")
	public void setAssessmentId(int assessmentId)
	{
		this.assessmentId = assessmentId;
	}

	public long getGradedDate()
	{
		return gradedDate;
	}

	@JsonProperty("gradedDate")
	public void setGradedDate(long gradedDate)
	{
		this.gradedDate = gradedDate;
	}

	public String getUserName()
	{
		return userName;
	}

	@JsonProperty("userName")
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public Hashtable<String, ArrayList<String>> getAnswers()
	{
		return answers;
	}

	/**
	 * Names Hashtable, ArrayList and String as the concrete map, value and key types Jackson
	 * builds.
	 */
	@JsonProperty("answers")
    @JsonDeserialize(as = Hashtable.class, contentAs = ArrayList.class, keyAs = String.class)
    public void setAnswers(Hashtable<String, ArrayList<String>> answers)
	{
		this.answers = answers;
	}

	/**
	 * Returns null when the question's id has no entry; otherwise an Answer carrying the question
	 * id and the stored list of choice id strings.
	 */
	public Answer getAnswerForQuestion(Question question)
	{
		Answer answer = null;
		
		if(this.answers.containsKey(String.valueOf(question.getId())))
		{
			
		
			answer = new Answer();
			answer.setId(question.getId());
			
			answer.setChoices(this.answers.get(String.valueOf(question.getId())));
		}
		
		return answer;
	}

	public int getTotalQuestions()
	{
		return totalQuestions;
	}

	@JsonProperty("totalQuestions")
	public void setTotalQuestions(int totalQuestions)
	{
		this.totalQuestions = totalQuestions;
	}

	public int getCorrectQuestions()
	{
		return correctQuestions;
	}

	@JsonProperty("correctQuestions")
	public void setCorrectQuestions(int correctQuestions)
	{
		this.correctQuestions = correctQuestions;
	}

	/**
	 * The incoming value is discarded; getCorrectPercentage recomputes it from the two counts.
	 */
	@JsonProperty("correctPercentage")
	public void setCorrectPercentage(double correctPercentage) {
	}
	
	public double getCorrectPercentage()
	{
		// Rounds up to a whole number: 7 of 9 gives 77.78, returned as 78.0. With both counts
		// zero, the division yields NaN.
		return Math.ceil((correctQuestions * 100.0) / totalQuestions);
	}

	public String getAssessmentType()
	{
		return assessmentType;
	}

	public AssessmentType getAssessmentTypeEnum()
	{
		// Only the exact string "Pre" maps to Pre; every other stored value maps to Post.
		if (assessmentType.equals(AssessmentType.Pre.name()))
		{
			return AssessmentType.Pre;
		}
		
		return AssessmentType.Post;
	}

	@JsonProperty("type")
	public void setAssessmentType(String assessmentType)
	{
		this.assessmentType = assessmentType;
	}

	public String getChapterTitle()
	{
		return chapterTitle;
	}

	public void setChapterTitle(String chapterTitle)
	{
		this.chapterTitle = chapterTitle;
	}
	
	public String getNavPointId()
	{
		return navPointId;
	}
	
	public void setNavPointId(String navPointId)
	{
		this.navPointId = navPointId;
	}
}
