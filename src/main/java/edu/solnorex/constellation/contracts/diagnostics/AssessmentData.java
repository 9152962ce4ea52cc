/*
 * Builds an assessment (title, description, questions with choices) from JSON embedded in page
 * content, tracks whether it has been evaluated, and converts between its checked choices and an
 * AssessmentResult. evaluate and reset cascade to each Question and, through it, to each Choice.
 * populateAnswers restores checks from a stored result. getAssessmentResult goes the other way,
 * grading the checked choices with Question.isCorrectAnswer independently of evaluate.
 */
package edu.solnorex.constellation.contracts.diagnostics;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssessmentData implements Serializable
{
	private static final long	serialVersionUID	= -507759875440086166L;

	private String				description;
	private int					id;
	private List<Question>		questions;
	private String				title;

	private boolean				isEvaluated;
	/**
	 * Null while unevaluated; set to now by evaluate, or to the stored graded time by
	 * populateAnswers.
	 */
	private Date				assessedDate;
	private AssessmentType		assessmentType;

	public AssessmentData()
	{
		questions = new ArrayList<Question>();
	}

	public String getDescription()
	{
		return description;
	}

	@JsonProperty("Description")
	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getId()
	{
		return id;
	}

	@JsonProperty("Id")
	public void setId(int id)
	{
		this.id = id;
	}

	public List<Question> getQuestions()
	{
		return questions;
	}

	@JsonProperty("Questions")
	public void setQuestions(List<Question> questions)
	{
		this.questions = questions;
	}

	public String getTitle()
	{
		return title;
	}

	@JsonProperty("Title")
	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setAssessmentType(AssessmentType assessmentType)
	{
		this.assessmentType = assessmentType;
	}

	public AssessmentType getAssessmentType()
	{
		return assessmentType;
	}

	public static AssessmentData extractFromAssessmentContent(String content)
	{
		// the JSON payload follows "data = " inside the CDATA block
		final String regexPattern = "<\\!\\[CDATA\\[(.*?).data = (.*)\\/\\* ]]>";
		final Pattern pattern = Pattern.compile(regexPattern);

		final Matcher matcher = pattern.matcher(content);

		AssessmentData assessmentData = null;
		if (matcher.find())
		{
			try
			{
				// A parse or mapping failure is logged and leaves the result null, so callers get
				// null both for a missing match and for bad JSON.
				assessmentData = new ObjectMapper().readValue(matcher.group(2), AssessmentData.class);
			}
			catch (JsonParseException e)
			{
				Log.e("AssessmentData", e.getMessage());
				e.printStackTrace();
			}
			catch (JsonMappingException e)
			{
				Log.e("AssessmentData", e.getMessage());
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Log.e("AssessmentData", e.getMessage());
				e.printStackTrace();
			}
		}
		else
		{
			Log.e("AssessmentData", "AssessmentData not found in :" + content);
		}

		return assessmentData;
	}

	public void evaluate()
	{
		assessedDate = new Date();
		isEvaluated = true;

		for (Question question : questions)
		{
			question.evaluate();
		}
	}

	public boolean isEvaluated()
	{
		return isEvaluated;
	}

	public void reset()
	{
		assessedDate = null;
		isEvaluated = false;

		for (Question question : questions)
		{
			question.reset();
		}
	}

	public int getQuestionCount()
	{
		return questions.size();
	}

	public Date getAssessedDate()
	{
		return assessedDate;
	}

	public int getCorrectlyAnsweredCount()
	{
		int correctlyAnsweredCount = 0;
		for (Question question : questions)
		{
			if (question.isCorrectlyAnswered())
			{
				correctlyAnsweredCount++;
			}
		}

		return correctlyAnsweredCount;
	}

	public int getPercentageCorrect()
	{
		// Rounds up: 2 of 3 correct gives 66.67, reported as 67. With no questions, 0/0.0 is NaN,
		// and casting NaN to int yields 0.
		return (int) Math.ceil(((double) getCorrectlyAnsweredCount() * 100) / (double) (questions.size()));
	}

	public void populateAnswers(AssessmentResult result)
	{
		for (Question question : questions)
		{
			if (result.getGradedDate() != 0)
			{
				question.isEvaluated();
			}

			// Stored answers are keyed by the question id as a decimal string. Matching choices
			// are only ever checked here, never unchecked, so earlier checks remain.
			String questionId = String.valueOf(question.getId());

			Hashtable<String, ArrayList<String>> answers = result.getAnswers();

			for (Choice choice : question.getChoices())
			{
				ArrayList<String> ids = answers.get(questionId);

				if (ids != null)
				{
					for (String id : ids)
					{
						// Integer.parseInt throws NumberFormatException for a non-numeric stored
						// id.
						if (Integer.parseInt(id) == choice.getId())
						{
							choice.setChecked(true);
						}
					}
				}
			}
		}

		// A nonzero graded date means graded. evaluate stamps the current time, so the stored
		// seconds, times 1000 for milliseconds, must be written after it to take effect.
		if (result.getGradedDate() != 0)
		{
			this.evaluate();
			this.assessedDate = new Date(result.getGradedDate() * 1000);
		}
	}

	public AssessmentResult getAssessmentResult(String userName)
	{
		AssessmentResult result = new AssessmentResult();
		result.setAssessmentId(this.id);
		result.setTotalQuestions(questions.size());

		for (Question question : questions)
		{
			ArrayList<String> choiceList = new ArrayList<String>();
			
			for (Choice choice : question.getChoices())
			{
				if (choice.isChecked())
				{
					choiceList.add(String.valueOf(choice.getId()));
				}
			}

			// Every question gets an entry, an empty list when nothing is checked; a duplicate
			// question id overwrites the earlier entry.
			result.getAnswers().put(String.valueOf(question.getId()), choiceList);
		}

		populateResult(result, userName);

		return result;
		
	}

	/**
	 * Counts a question as correct when Question.isCorrectAnswer accepts its recorded choice ids.
	 * assessmentType must already be set, since its name is read unconditionally.
	 */
	private AssessmentResult populateResult(AssessmentResult result, String userName)
	{
		result.setTotalQuestions(getQuestions().size());

		if (assessedDate != null)
		{
			// Milliseconds to whole seconds, the inverse of the multiplication in populateAnswers.
			result.setGradedDate((assessedDate.getTime()) / 1000);
		}

		result.setAssessmentType(assessmentType.name());

		// An existing GUID is kept; a fresh result from getAssessmentResult has none, so it always
		// gets a random one.
		if (result.getGuid() == null || result.getGuid().isEmpty())
		{
			UUID guid = UUID.randomUUID();
			result.setGuid(guid.toString());
		}

		result.setUserName(userName);

		int correctQuestions = 0;
		for (Question question : getQuestions())
		{
			Answer answer = result.getAnswerForQuestion(question);
			if (answer != null)
			{
				if (question.isCorrectAnswer(answer))
				{
					correctQuestions++;
				}
			}
		}

		result.setCorrectQuestions(correctQuestions);

		return result;
	}
}
